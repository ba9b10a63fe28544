package com.example.calendarapp.core.ui.screens.backup

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.data.backup.AutoBackupArchive
import com.example.calendarapp.core.data.backup.BackupArchiveAnalysis
import com.example.calendarapp.core.data.backup.BackupTreeNode
import com.example.calendarapp.core.ui.overlays.day_actions.CenteredActionCard
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Stateless wrapper: all expansion, selection and check state is hoisted and changed only through
 * the callbacks.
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
    // Read once so the surface and its content use the same palette.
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
 * Owns no state of its own; every value is read from or written to the MutableState holders passed
 * in by the caller. The caller decides when to show it by way of passwordDialogVisibleState.
 */
@Composable
private fun passwordDialog(
    scope: CoroutineScope,
    context: Context,
    file: File,
    passwordDialogVisibleState: MutableState<Boolean>,
    passwordSelectedUriState: MutableState<Uri?>,
    passwordInputState: MutableState<String>,
    confirmedPasswordState: MutableState<String>,
    passwordErrorState: MutableState<String?>,
    isAnalyzingState: MutableState<Boolean>,
    analysisState: MutableState<BackupArchiveAnalysis?>,
    selectedExternalUriState: MutableState<String?>,
    knownArchiveExpandedKeysState: MutableState<Set<String>>,
    checkedIdsState: MutableState<Set<String>>
) {
    // Confirm is enabled only with a selected URI, a non-blank password and no analysis running,
    // which blocks a second analysis from starting while one is in flight. The password is not
    // trimmed, so surrounding spaces are kept, but a whitespace-only entry cannot be confirmed.
    // The early return still guards the case where the URI state is cleared between rendering and
    // the click.
    CenteredActionCard(
        onDismiss = { setDialogVisible(passwordDialogVisibleState, false) },
        onConfirm = {
            val uri = selectedUri(passwordSelectedUriState) ?: return@CenteredActionCard
            setConfirmedPassword(confirmedPasswordState, password(passwordInputState))
            setDialogVisible(passwordDialogVisibleState, false)
            analyzeArchive(
                scope = scope,
                isAnalyzingState = isAnalyzingState,
                analysisState = analysisState,
                selectedExternalUriState = selectedExternalUriState,
                knownArchiveExpandedKeysState = knownArchiveExpandedKeysState,
                checkedIdsState = checkedIdsState,
                context = context,
                file = file,
                selectedUriState = passwordSelectedUriState,
                confirmedPasswordState = confirmedPasswordState,
                passwordDialogVisibleState = passwordDialogVisibleState,
                uri = uri,
                password = password(passwordInputState),
                autoOpenAfterAnalysis = errorMessage(passwordErrorState) == null
            )
        },
        isConfirmEnabled = selectedUri(passwordSelectedUriState) != null &&
            password(passwordInputState).isNotBlank() &&
            !isAnalyzing(isAnalyzingState)
    ) {
        Text("Пароль архива")
        Spacer(Modifier.height(14.dp))
        // Read once per composition, so the field shows the same value that the confirm check
        // tested.
        val passwordText = password(passwordInputState)
        // Single-line with ImeAction.Done and a password keyboard. PasswordVisualTransformation
        // masks only the display, while passwordInputState keeps the plain text.
        OutlinedTextField(
            value = passwordText,
            onValueChange = { value -> setPassword(passwordInputState, value) },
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
