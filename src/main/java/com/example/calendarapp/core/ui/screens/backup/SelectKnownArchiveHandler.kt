/*
 * Gathers the backup screen's Compose state holders, its coroutine scope and the rolling restore
 * file into one callback that takes an archive and its key. Each call passes all of them, with the
 * archive and key, to selectKnownArchive. It keeps the MutableState holders, not their values, so
 * every call reads and writes the screen's current state. The holders must be the same instances
 * the screen reads, or what selectKnownArchive writes will not reach the UI.
 */
package com.example.calendarapp.core.ui.screens.backup

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.backup.AutoBackupArchive
import com.example.calendarapp.core.data.backup.BackupArchiveAnalysis
import kotlinx.coroutines.CoroutineScope
import java.io.File

internal class SelectKnownArchiveHandler(
    private val context: Context,
    private val expandedArchiveKeys: MutableState<Set<String>>,
    private val selectedKnownArchiveKey: MutableState<String?>,
    private val selectedArchiveUri: MutableState<Uri?>,
    private val archivePassword: MutableState<String>,
    private val passwordInput: MutableState<String>,
    private val showPasswordDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val isAnalyzing: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val analysis: MutableState<BackupArchiveAnalysis?>,
    private val importMessage: MutableState<String?>,
    private val checkedIds: MutableState<Set<String>>,
    private val rollingRestoreFile: File
) : (AutoBackupArchive, String) -> Unit {
    override fun invoke(
        archive: AutoBackupArchive,
        archiveKey: String
    ) {
        // Some names differ at this call: selectedKnownArchiveKey goes in as selectedArchiveKey
        // and archiveKey goes in as key. Match arguments by name when editing.
        selectKnownArchive(
            context = context,
            expandedArchiveKeys = expandedArchiveKeys,
            selectedArchiveKey = selectedKnownArchiveKey,
            selectedArchiveUri = selectedArchiveUri,
            archivePassword = archivePassword,
            passwordInput = passwordInput,
            showPasswordDialog = showPasswordDialog,
            scope = scope,
            isAnalyzing = isAnalyzing,
            errorMessage = errorMessage,
            analysis = analysis,
            importMessage = importMessage,
            checkedIds = checkedIds,
            rollingRestoreFile = rollingRestoreFile,
            archive = archive,
            key = archiveKey
        )
    }
}
