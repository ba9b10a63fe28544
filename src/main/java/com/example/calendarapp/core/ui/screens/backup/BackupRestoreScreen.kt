package com.example.calendarapp.core.ui.screens.backup

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import com.example.calendarapp.core.data.backup.BackupArchiveExporter
import com.example.calendarapp.core.data.backup.BackupVersionStatus
import com.example.calendarapp.core.ui.bars.AppTopBar
import com.example.calendarapp.core.ui.components.AppAlertDialog
import com.example.calendarapp.core.ui.components.AppDialogTone
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.io.File
import java.util.UUID
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.data.backup.BackupArchiveAnalysisResult
import com.example.calendarapp.core.data.backup.BackupArchiveAnalyzer
import com.example.calendarapp.core.data.backup.BackupTreeNode
import com.example.calendarapp.core.data.backup.RollingBackupManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.RowScope
import com.example.calendarapp.core.data.backup.BackupArchiveImporter
import com.example.calendarapp.core.data.backup.BackupImportResult
import com.example.calendarapp.core.ui.theme.AppChromeColors
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.example.calendarapp.core.ui.overlays.day_actions.CenteredActionCard
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import com.example.calendarapp.core.data.backup.BackupImportSummary
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Screen for restoring data from a backup archive: lists known archives, analyzes a chosen
 * archive and imports the selected entries after confirmation.
 */
@Composable
fun BackupRestoreScreen(
    onBack: () -> Unit,
    onRestore: () -> Unit = {},
    restoreSource: Uri? = null
) {
    val context = LocalContext.current
    // rememberCoroutineScope is cancelled when the screen leaves composition, so every analysis
    // and import launched on this scope ends with the screen.
    val scope = rememberCoroutineScope()
    // The random UUID in the name gives each screen instance its own cache path, and remember
    // keeps the same File across recompositions; building a File object creates nothing on disk.
    // Every analysis on this screen passes this file to RollingBackupManager.prepareRestoreUri.
    val rollingRestoreFile = remember {
        File(context.cacheDir, "rolling-restore-${UUID.randomUUID()}.calendarbackup")
    }
    // The key is a remembered value that does not change, so this effect is set up once; the
    // DisposableEffectResult returned by RollingRestoreFileDisposer is what runs when the screen
    // leaves composition.
    DisposableEffect(rollingRestoreFile) {
        RollingRestoreFileDisposer(rollingRestoreFile)
    }
    val colors = AppChromeTheme.colors

    // Values are kept as separate MutableState holders, not only as delegated vars, because the
    // helpers below receive the holders themselves and write into them from coroutines; the
    // by-delegates only give this composable convenient reads.
    val isAnalyzingState = remember { mutableStateOf(false) }
    val isAnalyzing by isAnalyzingState
    val analysisState = remember { mutableStateOf<BackupArchiveAnalysis?>(null) }
    val analysis by analysisState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    // This is the URI that import uses. It starts as the picked or listed archive, and
    // analyzeArchive overwrites it with the URI returned by prepareRestoreUri, so after
    // preparation it is no longer the URI the user chose.
    val selectedArchiveUriState = remember { mutableStateOf<Uri?>(null) }
    var selectedArchiveUri by selectedArchiveUriState
    // Key of the selected row in the known lists, in the form group:name, e.g.
    // auto:x.calendarbackup. Null means the archive came from a file, and restoreContent then
    // shows its tree in a separate section.
    val selectedKnownArchiveKeyState = remember { mutableStateOf<String?>(null) }
    var selectedKnownArchiveKey by selectedKnownArchiveKeyState
    // Ids of the tree nodes to import. analyzeArchive clears this set and then fills it with every
    // enabled id, so each fresh analysis starts fully checked.
    val checkedIdsState = remember { mutableStateOf<Set<String>>(emptySet()) }
    val checkedIds by checkedIdsState
    // Starting expansion of restoreContent's trees, read once when it first composes: the
    // "settings" and "calendars" data groups and both archive groups ("auto" and "manual") start
    // expanded. The option ids are empty, so they expand nothing more.
    val initialExpandedCategoriesState = remember { mutableStateOf(setOf("settings", "calendars")) }
    val initialExpandedArchiveGroupsState = remember { mutableStateOf(setOf("auto", "manual")) }
    val initialExpandedOptionIdsState = remember { mutableStateOf<Set<String>>(emptySet()) }

    val autoArchivesState = remember { mutableStateOf<List<AutoBackupArchive>>(emptyList()) }
    var autoArchives by autoArchivesState
    val manualArchivesState = remember { mutableStateOf<List<AutoBackupArchive>>(emptyList()) }
    var manualArchives by manualArchivesState
    // Starts true so the known-archive panel shows its searching row until the first
    // LaunchedEffect below has read both lists.
    val isLoadingKnownArchivesState = remember { mutableStateOf(true) }
    var isLoadingKnownArchives by isLoadingKnownArchivesState
    // Password for the current archive. It is set from the dialog or from the saved
    // automatic-backup password, and the importer receives it later. passwordInput only holds the
    // typed text until Save copies it here.
    val archivePasswordState = remember { mutableStateOf("") }
    var archivePassword by archivePasswordState
    val passwordInputState = remember { mutableStateOf("") }
    var passwordInput by passwordInputState
    val showPasswordDialogState = remember { mutableStateOf(false) }
    var showPasswordDialog by showPasswordDialogState
    // Only this flag stays a plain delegated var, because no helper outside this composable writes
    // it.
    var showConfirmDialog by remember { mutableStateOf(false) }
    val isImportingState = remember { mutableStateOf(false) }
    val isImporting by isImportingState
    val importMessageState = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so this runs once when the screen enters composition. The automatic list is
    // read before the manual one, and loading is cleared only after both calls have returned.
    LaunchedEffect(Unit) {
        autoArchives = AutoBackupManager.listBackups(context)
        manualArchives = AutoBackupManager.listManualBackups(context)
        isLoadingKnownArchives = false
    }

    // Keyed on restoreSource, so this reruns only when a different archive is passed in. A
    // null value leaves the current selection untouched.
    LaunchedEffect(restoreSource) {
        val uri = restoreSource ?: return@LaunchedEffect
        selectedArchiveUri = uri
        selectedKnownArchiveKey = null
        // Password and dialog state belong to the previous archive and are cleared before the new
        // analysis; otherwise an archive that needs no password would later be imported with the
        // old password.
        archivePassword = ""
        passwordInput = ""
        showPasswordDialog = false
        // notifySuccess = true ends a readable, supported archive with a short confirmation toast.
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
            notifySuccess = true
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
            notifySuccess = true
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
                // For example, an archive still waiting for its password has an analysis with an
                // empty tree and so an empty checked set, which keeps the button disabled.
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
                    // canRestore is false during an import, so this spinner is drawn inside a
                    // disabled button.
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
            autoArchivesState, manualArchivesState, isLoadingKnownArchivesState, initialExpandedArchiveGroupsState,
            initialExpandedOptionIdsState, selectedKnownArchiveKeyState, analysisState, errorMessageState,
            isAnalyzingState, checkedIdsState, initialExpandedCategoriesState, selectedArchiveUriState,
            archivePasswordState, passwordInputState, showPasswordDialogState, importMessageState,
            padding
        )
    }

    // analyzeArchive opens this dialog when an archive needs a password. Dismissing it only hides
    // it and leaves the password-required analysis on screen.
    if (showPasswordDialog) {
        Dialog(onDismissRequest = { showPasswordDialog = false }) {
            restoreDialogContent(
                scope, context, rollingRestoreFile,
                showPasswordDialogState, selectedArchiveUriState, passwordInputState, archivePasswordState,
                selectedKnownArchiveKeyState, isAnalyzingState, errorMessageState, analysisState,
                importMessageState, checkedIdsState
            )
        }
    }

    // The dialog is visible only after the restore button was pressed. Confirming closes it first
    // and then starts the import on the screen's scope.
    AppAlertDialog(
        visible = showConfirmDialog,
        title = "Восстановить данные?",
        text = "Выбранные данные будут объединены с текущими. " +
            "Настройки совпадающих календарей могут быть заменены значениями из архива.",
        confirmText = "Восстановить",
        dismissText = "Отмена",
        tone = AppDialogTone.Destructive,
        onConfirm = {
            showConfirmDialog = false
            scope.importSelected(
                selectedArchiveUriState, isImportingState, checkedIdsState, importMessageState,
                context, onRestore, archivePasswordState
            )
        },
        onDismiss = { showConfirmDialog = false }
    )
}

/**
 * Body of the restore screen: the file picker, the known archives with the content tree of the
 * selected one, the tree of an archive opened from a file, and the status of the last step.
 */
@Composable
private fun restoreContent(
    context: Context,
    scope: CoroutineScope,
    rollingRestoreFile: File,
    colors: AppChromeColors,
    restoreLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    autoArchivesState: MutableState<List<AutoBackupArchive>>,
    manualArchivesState: MutableState<List<AutoBackupArchive>>,
    isLoadingKnownArchivesState: MutableState<Boolean>,
    initialExpandedArchiveGroupsState: MutableState<Set<String>>,
    initialExpandedOptionIdsState: MutableState<Set<String>>,
    selectedKnownArchiveKeyState: MutableState<String?>,
    analysisState: MutableState<BackupArchiveAnalysis?>,
    errorMessageState: MutableState<String?>,
    isAnalyzingState: MutableState<Boolean>,
    checkedIdsState: MutableState<Set<String>>,
    initialExpandedCategoriesState: MutableState<Set<String>>,
    selectedArchiveUriState: MutableState<Uri?>,
    archivePasswordState: MutableState<String>,
    passwordInputState: MutableState<String>,
    showPasswordDialogState: MutableState<Boolean>,
    importMessageState: MutableState<String?>,
    padding: PaddingValues
) {
    // These three sets are seeded once from the initial-expansion holders; remember has no keys,
    // so later writes to those holders do not reach this composable. Expansion of groups, archive
    // rows and tree nodes lives here, not in the screen.
    val expandedGroups = remember { mutableStateOf(initialExpandedArchiveGroupsState.value) }
    val expandedArchiveKeys = remember { mutableStateOf<Set<String>>(emptySet()) }
    val expandedIds = remember { mutableStateOf(initialExpandedCategoriesState.value + initialExpandedOptionIdsState.value) }
    // The key is a holder the screen remembers, so the same handler instance is reused across
    // recompositions.
    val onCheckedChange = remember(checkedIdsState) { ToggleNodeHandler(checkedIdsState) }
    // Toggles one id in a single expandedIds set shared by the known-archive trees and the file
    // tree, so a node id expanded in one appears expanded in the other.
    val onToggleExpanded: (String) -> Unit = { id ->
        expandedIds.value = if (id in expandedIds.value) expandedIds.value - id else expandedIds.value + id
    }
    Column(
        modifier = Modifier
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        OutlinedButton(
            onClick = { restoreLauncher.launch(arrayOf("*/*")) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp)
        ) {
            Text("Выбрать файл архива", color = colors.primaryText)
        }
        KnownArchivesPanel(
            autoArchives = autoArchivesState.value,
            manualArchives = manualArchivesState.value,
            isLoading = isLoadingKnownArchivesState.value,
            expandedGroups = expandedGroups.value,
            expandedArchiveKeys = expandedArchiveKeys.value,
            selectedArchiveKey = selectedKnownArchiveKeyState.value,
            analysis = analysisState.value,
            errorMessage = errorMessageState.value,
            isAnalyzing = isAnalyzingState.value,
            checkedIds = checkedIdsState.value,
            expandedIds = expandedIds.value,
            onToggleGroup = { id ->
                expandedGroups.value = if (id in expandedGroups.value) expandedGroups.value - id else expandedGroups.value + id
            },
            onArchiveClick = SelectKnownArchiveHandler(
                context, expandedArchiveKeys, selectedKnownArchiveKeyState, selectedArchiveUriState,
                archivePasswordState, passwordInputState, showPasswordDialogState, scope, isAnalyzingState,
                errorMessageState, analysisState, importMessageState, checkedIdsState, rollingRestoreFile
            ),
            onToggleContentExpanded = onToggleExpanded,
            onCheckedChange = onCheckedChange
        )
        // An archive opened from a file has no row in the known lists, so its tree is shown here.
        val analysis = analysisState.value
        // When a known archive is selected, ArchiveListRows draws its tree inside the expanded
        // row, so this section stays empty and the tree is not drawn twice.
        if (selectedKnownArchiveKeyState.value == null) {
            when {
                // A file archive has no row that could show progress, so the analyzing panel is
                // drawn here instead.
                isAnalyzingState.value -> AnalyzingPanel()
                analysis != null -> Column {
                    Text(analysis.manifest.archiveName, color = colors.primaryText, fontWeight = FontWeight.SemiBold)
                    // Top-level nodes start at level 0 here, one level shallower than the same
                    // tree inside a known-archive row.
                    analysis.tree.forEach { node ->
                        BackupTreeNodeRow(
                            node = node,
                            level = 0,
                            checkedIds = checkedIdsState.value,
                            expandedIds = expandedIds.value,
                            onToggleExpanded = onToggleExpanded,
                            onCheckedChange = onCheckedChange
                        )
                    }
                }
            }
        }
        // The version panel appears for any analysis, whether from a file or a known archive, and
        // is styled as an error only for Unsupported; the error and import messages follow in this
        // fixed order.
        analysis?.let { StatusPanel("Версия архива", it.versionStatus.message, it.versionStatus is BackupVersionStatus.Unsupported) }
        errorMessageState.value?.let { StatusPanel("Ошибка", it, true) }
        importMessageState.value?.let { StatusPanel("Восстановление", it, false) }
    }
}

/**
 * The synchronous part clears the previous analysis, error, import message and checked ids and
 * raises isAnalyzing before the coroutine starts. The coroutine prepares a local restore URI and
 * stores it as the selected URI. It then runs BackupArchiveAnalyzer and, depending on the result,
 * retries with the saved password, opens the password dialog, warns about an unsupported version
 * or reports success. isAnalyzing returns to false on each handled branch except the retry, which
 * leaves the flag to the nested call.
 */
internal fun analyzeArchive(
    scope: CoroutineScope,
    isAnalyzing: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    analysis: MutableState<BackupArchiveAnalysis?>,
    importMessage: MutableState<String?>,
    checkedIds: MutableState<Set<String>>,
    context: Context,
    rollingRestoreFile: File,
    selectedArchiveUri: MutableState<Uri?>,
    archivePassword: MutableState<String>,
    showPasswordDialog: MutableState<Boolean>,
    uri: Uri,
    password: String? = null,
    notifySuccess: Boolean = false
) {
    isAnalyzing.value = true
    errorMessage.value = null
    analysis.value = null
    importMessage.value = null
    checkedIds.value = emptySet()
    scope.launch {
        // Every later step uses the URI returned here instead of the one passed in: the stored
        // selectedArchiveUri, and therefore the import too.
        val restoreUri = try {
            RollingBackupManager.prepareRestoreUri(context, uri, rollingRestoreFile)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A preparation failure leaves analysis null and the checked set empty, so restore
            // stays disabled; a fixed text is used when the exception has no message.
            errorMessage.value = e.message ?: "Не удалось открыть локальную копию."
            isAnalyzing.value = false
            return@launch
        }
        // Stored before analysis, because the password dialog's Save reads this holder and so
        // reanalyzes the prepared URI.
        selectedArchiveUri.value = restoreUri
        when (val result = BackupArchiveAnalyzer.analyze(context, restoreUri, password)) {
            is BackupArchiveAnalysisResult.Success -> {
                // An encrypted automatic backup opened without a password is retried with the saved one
                if (password.isNullOrBlank() &&
                    result.analysis.manifest.backupKind == BackupArchiveExporter.BACKUP_KIND_AUTOMATIC &&
                    result.analysis.versionStatus is BackupVersionStatus.PasswordRequired &&
                    result.analysis.tree.isEmpty()
                ) {
                    // The saved password is also written to archivePassword so that the import
                    // uses it later. The nested call gets restoreUri as its uri and starts its own
                    // coroutine; when the saved value is not blank, this branch is not taken
                    // again, and a result that is still locked falls through to the dialog.
                    val savedPassword = AppSettingsPrefs.getAutoBackupPassword(context)
                    archivePassword.value = savedPassword
                    analyzeArchive(
                        scope, isAnalyzing, errorMessage, analysis, importMessage, checkedIds,
                        context, rollingRestoreFile, selectedArchiveUri, archivePassword,
                        showPasswordDialog, restoreUri, savedPassword, notifySuccess
                    )
                    return@launch
                }
                // Checked ids become every enabled id of every top-level node; an empty tree gives
                // an empty set.
                analysis.value = result.analysis
                checkedIds.value = result.analysis.tree.flatMap { it.enabledNodeIds() }.toSet()
                // A locked archive comes back as PasswordRequired with an empty tree, and only
                // that pair opens the dialog. PasswordRequired with a non-empty tree continues
                // like a normal result.
                if (result.analysis.versionStatus is BackupVersionStatus.PasswordRequired &&
                    result.analysis.tree.isEmpty()
                ) {
                    showPasswordDialog.value = true
                } else if (result.analysis.versionStatus is BackupVersionStatus.Unsupported) {
                    // An Unsupported analysis is still kept in analysis, so the version panel can
                    // show it while canRestore stays false.
                    Toast.makeText(
                        context,
                        result.analysis.versionStatus.message,
                        Toast.LENGTH_LONG
                    ).show()
                } else if (notifySuccess) {
                    // Only callers that pass notifySuccess get this toast: the picker,
                    // restoreSource, and the password dialog when no error was showing. Selecting
                    // a known archive never does.
                    Toast.makeText(context, "Архив прочитан.", Toast.LENGTH_SHORT).show()
                }
                isAnalyzing.value = false
            }
            is BackupArchiveAnalysisResult.Failed -> {
                // Failed leaves analysis null and the checked set empty from the reset at the top,
                // and its message goes both to the error panel and to a toast.
                errorMessage.value = result.message
                Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
                isAnalyzing.value = false
            }
        }
    }
}

/**
 * Toggles the row's expansion and, unless the click only collapses the already selected row,
 * selects that archive and analyzes it. Example: with auto:a expanded and selected, clicking
 * auto:a collapses it and returns. Clicking auto:b then expands and selects auto:b and starts its
 * analysis; auto:a stays expanded but shows no tree, because it is no longer selected.
 */
internal fun selectKnownArchive(
    context: Context,
    expandedArchiveKeys: MutableState<Set<String>>,
    selectedArchiveKey: MutableState<String?>,
    selectedArchiveUri: MutableState<Uri?>,
    archivePassword: MutableState<String>,
    passwordInput: MutableState<String>,
    showPasswordDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    isAnalyzing: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    analysis: MutableState<BackupArchiveAnalysis?>,
    importMessage: MutableState<String?>,
    checkedIds: MutableState<Set<String>>,
    rollingRestoreFile: File,
    archive: AutoBackupArchive,
    key: String
) {
    val uri = archive.uri
    // An archive without a URI only produces a toast; its expansion is not toggled.
    if (uri == null) {
        Toast.makeText(context, "Не удалось открыть файл архива.", Toast.LENGTH_LONG).show()
        return
    }
    // Another archive is being copied into the same local file; wait until that analysis ends.
    if (isAnalyzing.value) {
        return
    }
    val wasExpanded = key in expandedArchiveKeys.value
    expandedArchiveKeys.value =
        if (wasExpanded) expandedArchiveKeys.value - key else expandedArchiveKeys.value + key
    // Collapsing the archive that is already selected needs no new analysis
    if (wasExpanded && selectedArchiveKey.value == key) {
        return
    }
    // Reached when a row is expanded, and also when an expanded but unselected row is collapsed;
    // in the second case the archive is selected and analyzed while its row is closed.
    selectedArchiveKey.value = key
    selectedArchiveUri.value = uri
    archivePassword.value = ""
    passwordInput.value = ""
    showPasswordDialog.value = false
    // Called without password or notifySuccess, so known archives get no success toast; an
    // automatic backup can still be reopened with the saved password inside analyzeArchive.
    analyzeArchive(
        scope, isAnalyzing, errorMessage, analysis, importMessage, checkedIds,
        context, rollingRestoreFile, selectedArchiveUri, archivePassword,
        showPasswordDialog, uri
    )
}

/**
 * Checks or unchecks all enabled ids of node at once, as a set union or difference. With value {a,
 * b} and node ids {b, c}, checking gives {a, b, c} and unchecking gives {a}, so an id that node
 * shares with another checked node is removed as well.
 */
internal fun MutableState<Set<String>>.toggleNode(node: BackupTreeNode, checked: Boolean) {
    val ids = node.enabledNodeIds().toSet()
    value = if (checked) value + ids else value - ids
}

// Starts importing the checked sections of the selected archive unless an import is already running.
private fun CoroutineScope.importSelected(
    selectedUriState: MutableState<Uri?>,
    isImportingState: MutableState<Boolean>,
    checkedSectionIdsState: MutableState<Set<String>>,
    importMessageState: MutableState<String?>,
    context: Context,
    onRestoreApplied: () -> Unit,
    importPasswordState: MutableState<String>
) {
    // The second guard repeats two canRestore conditions, so a confirmation while an import runs,
    // or one with nothing checked, starts nothing.
    val sourceUri = selectedUriState.value ?: return
    if (isImportingState.value || checkedSectionIdsState.value.isEmpty()) return

    // Set before launching, so canRestore turns false at once and the button cannot start a second
    // import while this one runs.
    isImportingState.value = true
    importMessageState.value = null

    launch {
        // The URI was captured before launch, while the checked ids and the password are read when
        // the coroutine runs. The URI is the one analyzeArchive stored after preparation. The
        // password is the one the analysis used, or empty for an archive that needed none.
        val result = BackupArchiveImporter.importSelected(
            context = context,
            uri = sourceUri,
            selectedIds = checkedSectionIdsState.value,
            password = importPasswordState.value
        )

        importMessageState.value = when (result) {
            is BackupImportResult.Failed -> result.message
            is BackupImportResult.Success -> {
                // onRestoreApplied runs only when the summary reports a change, so a restore that
                // merged nothing does not trigger it.
                if (result.summary.changed) onRestoreApplied()
                if (result.summary.changed) {
                    buildImportSummary(result.summary)
                } else {
                    "Новых данных для импорта не найдено. Совпадения пропущены."
                }
            }
        }

        // The flag is cleared before the toast, and the toast repeats the message the import
        // status panel now shows.
        isImportingState.value = false
        Toast.makeText(context, importMessageState.value.orEmpty(), Toast.LENGTH_LONG).show()
    }
}

@Composable
private fun RowScope.restoreButtonContent(
    colors: AppChromeColors,
    isImportingState: MutableState<Boolean>
) {
    if (isImportingState.value) {
        CircularProgressIndicator(
            modifier = Modifier.padding(end = 8.dp),
            color = colors.primaryText,
            strokeWidth = 2.dp
        )
    }
    Text(text = "Восстановить выбранное")
}

/**
 * Wraps the known archive lists in a rounded surface and passes every value and callback on
 * unchanged; it keeps no state of its own.
 */
@Composable
private fun KnownArchivesPanel(
    autoArchives: List<AutoBackupArchive>,
    manualArchives: List<AutoBackupArchive>,
    isLoading: Boolean,
    expandedGroups: Set<String>,
    expandedArchiveKeys: Set<String>,
    selectedArchiveKey: String?,
    analysis: BackupArchiveAnalysis?,
    errorMessage: String?,
    isAnalyzing: Boolean,
    checkedIds: Set<String>,
    expandedIds: Set<String>,
    onToggleGroup: (String) -> Unit,
    onArchiveClick: (AutoBackupArchive, String) -> Unit,
    onToggleContentExpanded: (String) -> Unit,
    onCheckedChange: (BackupTreeNode, Boolean) -> Unit
) {
    val chrome = AppChromeTheme.colors
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = chrome.surface
    ) {
        knownArchivesPanelContent(
            chrome = chrome,
            isLoading = isLoading,
            autoArchives = autoArchives,
            expandedGroups = expandedGroups,
            onToggleGroup = onToggleGroup,
            manualArchives = manualArchives,
            expandedArchiveKeys = expandedArchiveKeys,
            selectedArchiveKey = selectedArchiveKey,
            analysis = analysis,
            errorMessage = errorMessage,
            isAnalyzing = isAnalyzing,
            checkedIds = checkedIds,
            expandedIds = expandedIds,
            onArchiveClick = onArchiveClick,
            onToggleContentExpanded = onToggleContentExpanded,
            onCheckedChange = onCheckedChange
        )
    }
}

/**
 * Password prompt shown inside the screen's Dialog. Close only hides it. Save copies the typed
 * text into archivePasswordState, hides the dialog and reanalyzes the selected URI with that
 * password.
 */
@Composable
private fun restoreDialogContent(
    scope: CoroutineScope,
    context: Context,
    rollingRestoreFile: File,
    passwordDialogVisibleState: MutableState<Boolean>,
    selectedArchiveUriState: MutableState<Uri?>,
    passwordInputState: MutableState<String>,
    archivePasswordState: MutableState<String>,
    selectedKnownArchiveKeyState: MutableState<String?>,
    isAnalyzingState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
    analysisState: MutableState<BackupArchiveAnalysis?>,
    importMessageState: MutableState<String?>,
    checkedIdsState: MutableState<Set<String>>
) {
    // onSave reads the URI stored by the previous analysis, so the archive is analyzed again from
    // that prepared URI. The error holder is read before analyzeArchive clears it, so a success
    // toast is requested only when no error was showing. Save stays disabled without a URI, for a
    // blank password and while an analysis runs.
    CenteredActionCard(
        onClose = { passwordDialogVisibleState.value = false },
        onSave = {
            val uri = selectedArchiveUriState.value ?: return@CenteredActionCard
            archivePasswordState.value = passwordInputState.value
            passwordDialogVisibleState.value = false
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
                showPasswordDialog = passwordDialogVisibleState,
                uri = uri,
                password = passwordInputState.value,
                notifySuccess = errorMessageState.value == null
            )
        },
        saveEnabled = selectedArchiveUriState.value != null &&
            passwordInputState.value.isNotBlank() &&
            !isAnalyzingState.value
    ) {
        Text("Пароль архива")
        Spacer(Modifier.height(14.dp))
        val passwordText = passwordInputState.value
        // No keyboardActions are set, so the typed password is submitted only through the Save
        // button.
        OutlinedTextField(
            value = passwordText,
            onValueChange = { value -> passwordInputState.value = value },
            label = { Text("Пароль") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done
            ),
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

// Draws the archive panel header, a loading row while archives are searched,
// and the automatic and manual archive groups with their expandable lists.
@Composable
private fun knownArchivesPanelContent(
    chrome: AppChromeColors,
    isLoading: Boolean,
    autoArchives: List<AutoBackupArchive>,
    expandedGroups: Set<String>,
    onToggleGroup: (String) -> Unit,
    manualArchives: List<AutoBackupArchive>,
    expandedArchiveKeys: Set<String>,
    selectedArchiveKey: String?,
    analysis: BackupArchiveAnalysis?,
    errorMessage: String?,
    isAnalyzing: Boolean,
    checkedIds: Set<String>,
    expandedIds: Set<String>,
    onArchiveClick: (AutoBackupArchive, String) -> Unit,
    onToggleContentExpanded: (String) -> Unit,
    onCheckedChange: (BackupTreeNode, Boolean) -> Unit
) {
    val colors = chrome
    val isSearching = isLoading
    Surface(color = colors.surface) {
        Column(modifier = Modifier.padding(vertical = 6.dp)) {

            Text(

                text

    = "Архивы Календаря заметок",
                modifier

    = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                color

    = colors.primaryText,
                fontWeight

    = FontWeight.Bold,
                style

    = MaterialTheme.typography.titleMedium
            )

            // While loading, neither group is drawn. After loading, an empty group still shows its
            // header with a count of 0 and its empty text.
            if (isSearching) {
                Row(

                    modifier

                =

                    Modifier

                        .padding(horizontal

                               =

                                   14.dp,

                               vertical

                               =

                                   10.dp),

                    horizontalArrangement

                =

                    Arrangement

                        .spacedBy(10.dp),

                    verticalAlignment

                =

                    Alignment

                        .CenterVertically

                ) {

                    CircularProgressIndicator(
                        modifier

                    =

                        Modifier

                            .size(20.dp),

                        color

                    =

                        colors

                            .primaryText,

                        strokeWidth

                    =

                        2.dp

                    )
                    Text(
                        text

                    =

                        "Ищу архивы в стандартных папках...",
                        color

                    =

                        colors

                            .secondaryText,

                        style

                    =

                        MaterialTheme

                            .typography

                            .bodyMedium

                    )
                }
            } else {

                // The click lambda is remembered per onToggleGroup instance. The id passed here
                // must match the "auto" and "manual" ids that the screen seeds as expanded, or the
                // group would start collapsed.
                ArchiveGroupRow(
                    id

                    =

                        "auto",
                    title

                    =

                        "Автосохранения",
                    count

                    =

                        autoArchives

                            .size,
                    expanded

                    =

                        "auto"

                            in

                        expandedGroups,
                    onClick

                    =

                        remember(

                            onToggleGroup

                        ) { { onToggleGroup("auto") } }

                )
                // Expanding and collapsing animate height and opacity together; the content leaves
                // composition once the exit animation has finished.
                AnimatedVisibility(
                    visible

                    =

                        "auto"

                            in

                        expandedGroups,
                    enter

                    =

                        expandVertically()

                            +

                        fadeIn(),
                    exit

                    =

                        shrinkVertically()

                            +

                        fadeOut()

                ) {

                    // The group id becomes part of every row key, which keeps archives with the
                    // same file name in the automatic and manual groups apart.
                    ArchiveListRows(
                        "auto",
                        autoArchives,
                        "Автосохранения пока не найдены.",
                        expandedArchiveKeys,
                        selectedArchiveKey,
                        analysis,
                        errorMessage,
                        isAnalyzing,
                        checkedIds,
                        expandedIds,
                        onArchiveClick,
                        onToggleContentExpanded,
                        onCheckedChange
                    )

                }

                // Same structure as the automatic group, keyed by "manual" for both the expanded
                // check and the row keys.
                ArchiveGroupRow(
                    id

                    =

                        "manual",
                    title

                    =

                        "Ручные",
                    count

                    =

                        manualArchives

                            .size,
                    expanded

                    =

                        "manual"

                            in

                        expandedGroups,
                    onClick

                    =

                        remember(

                            onToggleGroup

                        ) { { onToggleGroup("manual") } }

                )
                AnimatedVisibility(
                    visible

                    =

                        "manual"

                            in

                        expandedGroups,
                    enter

                    =

                        expandVertically()

                            +

                        fadeIn(),
                    exit

                    =

                        shrinkVertically()

                            +

                        fadeOut()

                ) {

                    ArchiveListRows(
                        "manual",
                        manualArchives,
                        "Ручные резервные копии пока не найдены.",
                        expandedArchiveKeys,
                        selectedArchiveKey,
                        analysis,
                        errorMessage,
                        isAnalyzing,
                        checkedIds,
                        expandedIds,
                        onArchiveClick,
                        onToggleContentExpanded,
                        onCheckedChange
                    )

                }
            }
        }
    }
}

// Clickable header row of an archive group: an arrow that rotates when expanded,
// followed by the group title with its count.
@Composable
private fun ArchiveGroupRow(
    id: String,
    title: String,
    count: Int,
    expanded: Boolean,
    onClick: () -> Unit
) {
    val chromeColors = AppChromeTheme.colors
    // The arrow animates from 0 to 90 degrees on expand and back on collapse; the id only makes
    // the animation label distinct per group.
    val rotation by animateFloatAsState(
        targetValue = if (expanded) 90f else 0f,
        label = "restoreArchiveGroupArrow_$id"
    )

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {

        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier
                .size(28.dp)
                .rotate(rotation),
            tint = chromeColors.iconTint
        )


        // The count is the full list size, e.g. a title with three archives reads "Title (3)", and
        // the text takes the remaining row width.
        Text(
            text = "$title ($count)",
            modifier = Modifier
                .weight(1f)
                .padding(start = 4.dp),
            color = chromeColors.primaryText,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyLarge
        )

    }
}

// Lists the archives of one group, or shows emptyText when there are none.
// An expanded row shows, for the selected archive only, either the analyzing
// indicator or the content tree of its analysis.
@Composable
private fun ArchiveListRows(
        groupId: String,
        archives: List<AutoBackupArchive>,
        emptyText: String,
        expandedArchiveKeys: Set<String>,
        selectedArchiveKey: String?,
        analysis: BackupArchiveAnalysis?,
        errorMessage: String?,
        isAnalyzing: Boolean,
        checkedIds: Set<String>,
        expandedIds: Set<String>,
        onArchiveClick: (AutoBackupArchive, String) -> Unit,
        onToggleContentExpanded: (String) -> Unit,
        onCheckedChange: (BackupTreeNode, Boolean) -> Unit
) {
    val colors = AppChromeTheme.colors
    // An empty group shows only its text and returns early, so no Column is emitted.
    if (archives.isEmpty()) {
        Text(
                text = emptyText,
                modifier = Modifier.padding(start = 40.dp, top = 4.dp, end = 14.dp, bottom = 10.dp),
                color = colors.secondaryText,
                style = MaterialTheme.typography.bodyMedium
        )
        return
    }

    Column {
        // Each row key is group plus file name, e.g. auto:backup-1.calendarbackup.
        // selectKnownArchive stores the same string, so comparing it with selectedArchiveKey finds
        // the selected row.
        archives.forEach { archive ->
            val archiveKey = "$groupId:${archive.name}"
            val isExpanded = archiveKey in expandedArchiveKeys
            val isSelectedArchive = selectedArchiveKey == archiveKey
            ArchiveFileRow(
                    archive = archive,
                    expanded = isExpanded,
                    selected = isSelectedArchive,
                    onClick = { onArchiveClick(archive, archiveKey) }
            )
            AnimatedVisibility(
                    visible = isExpanded,
                    enter = expandVertically() + fadeIn(),
                    exit = shrinkVertically() + fadeOut()
            ) {
                Column(modifier = Modifier.padding(start = 18.dp)) {
                    // Only the selected archive shows content: the analyzing panel while its
                    // analysis runs, nothing after an error (the error panel below the lists shows
                    // it), and otherwise its tree one level in. Other expanded rows stay empty.
                    when {
                        !isSelectedArchive -> Unit
                        isAnalyzing -> AnalyzingPanel()
                        errorMessage != null -> Unit
                        analysis == null -> Unit
                        else -> {
                            analysis.tree.forEach { node ->
                                BackupTreeNodeRow(
                                        node = node,
                                        level = 1,
                                        checkedIds = checkedIds,
                                        expandedIds = expandedIds,
                                        onToggleExpanded = onToggleContentExpanded,
                                        onCheckedChange = onCheckedChange
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// One archive file in the restore list; the arrow turns when the row is expanded.
@Composable
private fun ArchiveFileRow(
    archive: AutoBackupArchive,
    expanded: Boolean,
    selected: Boolean,
    onClick: () -> Unit
) {
    val colors = AppChromeTheme.colors
    // The archive name goes into the label, so each row's arrow animation is labelled separately.
    val arrowRotation by animateFloatAsState(
        targetValue = if (expanded) 90f else 0f,
        label = "restoreArchiveFileArrow_${archive.name}"
    )
    // The selected row gets a surfaceVariant background and a semibold name; other rows keep a
    // transparent background.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) colors.surfaceVariant else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(start = 28.dp, top = 7.dp, end = 10.dp, bottom = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = colors.iconTint,
            modifier = Modifier
                .size(26.dp)
                .rotate(arrowRotation)
        )
        Column(modifier = Modifier.weight(1f).padding(start = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                archive.displayNameWithoutExtension(),
                color = colors.primaryText,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                style = MaterialTheme.typography.bodyLarge
            )
            Text(
                "Сохранён: ${formatArchiveSavedAt(archive.createdAtMillis)}",
                color = colors.secondaryText,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Fixed progress row, used both for an archive from a file and inside the selected known-archive
 * row.
 */
@Composable
private fun AnalyzingPanel() {
    val colors = AppChromeTheme.colors
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = colors.surface) {
        Row(
            Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = colors.primaryText,
                strokeWidth = 2.dp
            )
            Text("Анализирую архив...", color = colors.primaryText, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Titled message card. isError swaps in fixed background and title colors, while the body text
 * keeps the theme color in both cases.
 */
@Composable
private fun StatusPanel(
    title: String,
    message: String,
    isError: Boolean
) {
    val colors = AppChromeTheme.colors

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = if (isError) Color(0xFFFFEDEC) else colors.surface
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = if (isError) Color(0xFF9F1D16) else colors.primaryText
            )
            Text(
                text = message,
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodyMedium,
                color = colors.primaryText
            )
        }
    }
}

/**
 * removeSuffix strips the extension only when the name ends with it exactly:
 * "weekly.calendarbackup" becomes "weekly", and "weekly.zip" stays as it is.
 */
private fun AutoBackupArchive.displayNameWithoutExtension(): String =
    name.removeSuffix(".calendarbackup")

/**
 * Formats the creation time in the device's default zone, with month names from the default
 * locale. For example, 0 ms in a UTC zone with an English locale gives "1 January 1970, 00:00".
 * Any exception while formatting gives the fixed fallback text.
 */
private fun formatArchiveSavedAt(createdAtEpochMillis: Long): String =
    runCatching {
        val formatter = DateTimeFormatter.ofPattern("d MMMM yyyy, HH:mm")
        val resolvedInstant = Instant.ofEpochMilli(createdAtEpochMillis)
        resolvedInstant
            .atZone(ZoneId.systemDefault())
            .format(formatter)
    }.getOrDefault("дата неизвестна")

/**
 * Lists the changed sections in a fixed order inside a fixed sentence. With calendarsChanged and
 * tasksChanged set, the middle part is the two section names joined by ", ". It is called only
 * when summary.changed is true; if none of the six flags is set, nothing appears between the colon
 * and the period.
 */
private fun buildImportSummary(summary: BackupImportSummary): String {
    val sections = mutableListOf<String>()
    if (summary.calendarsChanged) sections += "календари"
    if (summary.calendarDataChanged) sections += "данные календарей"
    if (summary.tasksChanged) sections += "задачи"
    if (summary.schedulesChanged) sections += "расписания"
    if (summary.appSettingsChanged) sections += "настройки приложения"
    if (summary.eventSettingsChanged) sections += "настройки событий"

    return buildString {
        append("Восстановление завершено. Обновлено: ")
        append(sections.joinToString(", "))
        append(". Совпавшие разделы были обновлены или слиты.")
    }
}
