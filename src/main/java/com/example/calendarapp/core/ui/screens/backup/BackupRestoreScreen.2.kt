package com.example.calendarapp.core.ui.screens.backup

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.data.backup.AutoBackupArchive
import com.example.calendarapp.core.data.backup.BackupArchiveAnalysis
import com.example.calendarapp.core.data.backup.BackupArchiveAnalysisResult
import com.example.calendarapp.core.data.backup.BackupArchiveAnalyzer
import com.example.calendarapp.core.data.backup.BackupTreeNode
import com.example.calendarapp.core.data.backup.BackupVersionStatus
import com.example.calendarapp.core.data.backup.RollingBackupManager
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Resets the screen state, copies the archive to a local file and analyzes it, retrying an
 * encrypted automatic backup with the saved password.
 */
private fun analyzeArchive(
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
    // Earlier results are cleared before launching so nothing from a previously selected archive
    // stays visible during analysis.
    isAnalyzing.value = true
    errorMessage.value = null
    analysis.value = null
    importMessage.value = null
    checkedIds.value = emptySet()
    scope.launch {
        val restoreUri = try {
            RollingBackupManager.prepareRestoreUri(context, uri, rollingRestoreFile)
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the scope stops the coroutine instead of being shown as
            // an open error.
            throw e
        } catch (e: Exception) {
            errorMessage.value = e.message ?: "Не удалось открыть локальную копию."
            isAnalyzing.value = false
            return@launch
        }
        // From here on the selected URI points at the local copy, replacing the one set by the
        // caller.
        selectedArchiveUri.value = restoreUri
        when (val result = BackupArchiveAnalyzer.analyze(context, restoreUri, password)) {
            is BackupArchiveAnalysisResult.Success -> {
                // An encrypted automatic backup opened without a password is retried with the saved one
                if (password.isNullOrBlank() &&
                    result.analysis.manifest.backupKind == "automatic" &&
                    result.analysis.versionStatus is BackupVersionStatus.PasswordRequired &&
                    result.analysis.tree.isEmpty()
                ) {
                    val savedPassword = AppSettingsPrefs.getAutoBackupPassword(context)
                    archivePassword.value = savedPassword
                    // The nested call re-enters with a non-blank password unless the saved one is
                    // blank; isAnalyzing stays true until that call finishes.
                    analyzeArchive(
                        scope, isAnalyzing, errorMessage, analysis, importMessage, checkedIds,
                        context, rollingRestoreFile, selectedArchiveUri, archivePassword,
                        showPasswordDialog, restoreUri, savedPassword, notifySuccess
                    )
                    return@launch
                }
                analysis.value = result.analysis
                // Every id that enabledNodeIds yields for any top-level node starts out checked.
                checkedIds.value = result.analysis.tree.flatMap { enabledNodeIds(it) }.toSet()
                // The dialog opens only when nothing could be read without a password; a partly
                // readable tree is shown as is.
                if (result.analysis.versionStatus is BackupVersionStatus.PasswordRequired &&
                    result.analysis.tree.isEmpty()
                ) {
                    showPasswordDialog.value = true
                } else if (result.analysis.versionStatus is BackupVersionStatus.Unsupported) {
                    Toast.makeText(
                        context,
                        (result.analysis.versionStatus as BackupVersionStatus.Unsupported).message,
                        Toast.LENGTH_LONG
                    ).show()
                } else if (notifySuccess) {
                    Toast.makeText(context, "Архив прочитан.", Toast.LENGTH_SHORT).show()
                }
                isAnalyzing.value = false
            }
            is BackupArchiveAnalysisResult.Failed -> {
                errorMessage.value = result.message
                Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
                isAnalyzing.value = false
            }
        }
    }
}

private fun selectKnownArchive(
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
    if (uri == null) {
        Toast.makeText(context, "Не удалось открыть файл архива.", Toast.LENGTH_LONG).show()
        return
    }
    // Selecting an archive also toggles its expanded state.
    val wasExpanded = key in expandedArchiveKeys.value
    expandedArchiveKeys.value =
        if (wasExpanded) expandedArchiveKeys.value - key else expandedArchiveKeys.value + key
    // Collapsing the archive that is already selected needs no new analysis
    if (wasExpanded && selectedArchiveKey.value == key) {
        return
    }
    selectedArchiveKey.value = key
    selectedArchiveUri.value = uri
    // The new archive must not reuse a password entered for a previous one.
    archivePassword.value = ""
    passwordInput.value = ""
    showPasswordDialog.value = false
    analyzeArchive(
        scope, isAnalyzing, errorMessage, analysis, importMessage, checkedIds,
        context, rollingRestoreFile, selectedArchiveUri, archivePassword,
        showPasswordDialog, uri
    )
}

/**
 * Checks or unchecks every id that enabledNodeIds returns for the node together.
 */
private fun toggleNode(checkedIds: MutableState<Set<String>>, node: BackupTreeNode, checked: Boolean) {
    val ids = enabledNodeIds(node).toSet()
    checkedIds.value = if (checked) checkedIds.value + ids else checkedIds.value - ids
}
