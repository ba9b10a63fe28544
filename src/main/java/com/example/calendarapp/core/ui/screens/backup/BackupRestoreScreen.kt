package com.example.calendarapp.core.ui.screens.backup

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.calendarapp.core.data.backup.AutoBackupArchive
import com.example.calendarapp.core.data.backup.AutoBackupManager
import com.example.calendarapp.core.data.backup.BackupArchiveAnalysis
import com.example.calendarapp.core.data.backup.BackupVersionStatus
import com.example.calendarapp.core.ui.bars.AppTopBar
import com.example.calendarapp.core.ui.components.AppAlertDialog
import com.example.calendarapp.core.ui.components.AppDialogTone
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.io.File
import java.util.UUID

/**
 * Screen for restoring data from a backup archive: lists known archives, analyzes a chosen
 * archive and imports the selected entries after confirmation.
 */
@Composable
fun BackupRestoreScreen(
    onBack: () -> Unit,
    onRestoreSuccess: () -> Unit = {},
    initialArchiveUri: Uri? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A random UUID in the name gives each screen instance its own cache file, so two open restore
    // screens never write to the same rolling copy. remember keeps the name stable across
    // recompositions.
    val rollingRestoreFile = remember {
        File(context.cacheDir, "rolling-restore-${UUID.randomUUID()}.calendarbackup")
    }
    // Keyed on the file, so the cleanup runs once when the screen leaves composition, even if an
    // analysis or import is still using the copy.
    DisposableEffect(rollingRestoreFile) {
        onDispose { cleanupRollingRestore(rollingRestoreFile) }
    }
    val colors = AppChromeTheme.colors

    // The MutableState holders are kept as well as the delegated values because analyzeArchive,
    // restoreContent, restoreDialogContent and importSelected receive the holders and write to
    // them outside this composable.
    val isAnalyzingState = remember { mutableStateOf(false) }
    val isAnalyzing by isAnalyzingState
    val analysisState = remember { mutableStateOf<BackupArchiveAnalysis?>(null) }
    val analysis by analysisState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    val selectedArchiveUriState = remember { mutableStateOf<Uri?>(null) }
    var selectedArchiveUri by selectedArchiveUriState
    val selectedKnownArchiveKeyState = remember { mutableStateOf<String?>(null) }
    var selectedKnownArchiveKey by selectedKnownArchiveKeyState
    val checkedIdsState = remember { mutableStateOf<Set<String>>(emptySet()) }
    val checkedIds by checkedIdsState
    // By default both categories and both archive kinds are selected, so every known archive and
    // every data group shows until the user narrows the filter.
    val selectedCategoriesState = remember { mutableStateOf(setOf("settings", "calendars")) }
    val selectedKindsState = remember { mutableStateOf(setOf("auto", "manual")) }
    val restoreOptionsState = remember { mutableStateOf<Set<String>>(emptySet()) }

    val autoArchivesState = remember { mutableStateOf<List<AutoBackupArchive>>(emptyList()) }
    var autoArchives by autoArchivesState
    val manualArchivesState = remember { mutableStateOf<List<AutoBackupArchive>>(emptyList()) }
    var manualArchives by manualArchivesState
    // Starts true so the known-archive list shows a loading state until the first LaunchedEffect
    // has read both lists.
    val isLoadingKnownArchivesState = remember { mutableStateOf(true) }
    var isLoadingKnownArchives by isLoadingKnownArchivesState
    val archivePasswordState = remember { mutableStateOf("") }
    var archivePassword by archivePasswordState
    val passwordInputState = remember { mutableStateOf("") }
    var passwordInput by passwordInputState
    val showPasswordDialogState = remember { mutableStateOf(false) }
    var showPasswordDialog by showPasswordDialogState
    var showConfirmDialog by remember { mutableStateOf(false) }
    val isImportingState = remember { mutableStateOf(false) }
    val isImporting by isImportingState
    val importMessageState = remember { mutableStateOf<String?>(null) }

    // Runs once per entry into composition. The manual list is read only after the auto list has
    // loaded.
    LaunchedEffect(Unit) {
        autoArchives = AutoBackupManager.listBackups(context)
        manualArchives = AutoBackupManager.listManualBackups(context)
        isLoadingKnownArchives = false
    }

    // Keyed on initialArchiveUri, so this reruns only when a different archive is passed in. A
    // null value leaves the current selection untouched.
    LaunchedEffect(initialArchiveUri) {
        val uri = initialArchiveUri ?: return@LaunchedEffect
        // The known-archive key, the stored password and the password dialog are reset before
        // analysis, so a password entered for an earlier archive is not sent with this one.
        selectedArchiveUri = uri
        selectedKnownArchiveKey = null
        archivePassword = ""
        passwordInput = ""
        showPasswordDialog = false
        analyzeArchive(
            scope = scope,
            isAnalyzing = isAnalyzingState,
            errorMessage = errorMessageState,
            analysis = analysisState,
            importMessage = importMessageState,
            checkedIds = checkedIdsState,
            context = context,
            rollingRestoreFile = rollingRestoreFile,
            selectedArchiveUri = selectedArchiveUriState,
            archivePassword = archivePasswordState,
            showPasswordDialog = showPasswordDialogState,
            uri = uri,
            manageAttempts = true
        )
    }

    val restoreLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri ->
        selectedArchiveUri = uri ?: return@rememberLauncherForActivityResult
        selectedKnownArchiveKey = null
        archivePassword = ""
        passwordInput = ""
        showPasswordDialog = false
        analyzeArchive(
            scope = scope,
            isAnalyzing = isAnalyzingState,
            errorMessage = errorMessageState,
            analysis = analysisState,
            importMessage = importMessageState,
            checkedIds = checkedIdsState,
            context = context,
            rollingRestoreFile = rollingRestoreFile,
            selectedArchiveUri = selectedArchiveUriState,
            archivePassword = archivePasswordState,
            showPasswordDialog = showPasswordDialogState,
            uri = uri,
            manageAttempts = true
        )
    }

    Scaffold(
        topBar = {
            AppTopBar(
                title = "Восстановление",
                onBack = onBack
            )
        },
        bottomBar = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.bottomBarSurface)
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.Top
            ) {
                HorizontalDivider(color = colors.divider)
                // Restore needs a finished analysis whose version is not Unsupported, at least one
                // checked entry, and no analysis or import in progress. That last rule keeps a
                // second import from starting while one runs.
                val canRestore = analysis != null &&
                        analysis?.versionStatus !is BackupVersionStatus.Unsupported &&
                        checkedIds.isNotEmpty() &&
                        !isAnalyzing &&
                        !isImporting
                OutlinedButton(
                    onClick = { showConfirmDialog = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    enabled = canRestore,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = colors.surface,
                        contentColor = colors.primaryText,
                        disabledContainerColor = colors.surfaceVariant,
                        disabledContentColor = colors.secondaryText
                    )
                ) {
                    // While importing, the spinner replaces the label. The button is also disabled
                    // then, because canRestore is false.
                    if (isImporting) {
                        CircularProgressIndicator(
                            strokeWidth = 2.dp,
                            modifier = Modifier.size(16.dp)
                        )
                    } else {
                        Text("Восстановить")
                    }
                }
            }
        },
        containerColor = colors.screenBackground
    ) { padding ->
        restoreContent(
            context, scope, rollingRestoreFile, colors, restoreLauncher,
            autoArchivesState, manualArchivesState, isLoadingKnownArchivesState, selectedKindsState,
            restoreOptionsState, selectedKnownArchiveKeyState, analysisState, errorMessageState,
            isAnalyzingState, checkedIdsState, selectedCategoriesState, selectedArchiveUriState,
            archivePasswordState, passwordInputState, showPasswordDialogState, importMessageState,
            padding
        )
    }

    if (showPasswordDialog) {
        // Dismissing only hides the dialog. The typed input and the selected archive stay as they
        // are.
        Dialog(onDismissRequest = { showPasswordDialog = false }) {
            restoreDialogContent(
                scope, context, rollingRestoreFile,
                showPasswordDialogState, selectedArchiveUriState, passwordInputState, archivePasswordState,
                selectedKnownArchiveKeyState, isAnalyzingState, errorMessageState, analysisState,
                importMessageState, checkedIdsState
            )
        }
    }

    AppAlertDialog(
        visible = showConfirmDialog,
        title = "Восстановить данные?",
        message = "Выбранные данные будут объединены с текущими. " +
            "Настройки совпадающих календарей могут быть заменены значениями из архива.",
        confirmText = "Восстановить",
        dismissText = "Отмена",
        tone = AppDialogTone.Destructive,
        onConfirm = {
            showConfirmDialog = false
            importSelected(
                scope = scope,
                selectedArchiveUri = selectedArchiveUriState,
                isImporting = isImportingState,
                checkedIds = checkedIdsState,
                importMessage = importMessageState,
                context = context,
                onRestoreSuccess = onRestoreSuccess,
                archivePassword = archivePasswordState
            )
        },
        onDismiss = { showConfirmDialog = false }
    )
}
