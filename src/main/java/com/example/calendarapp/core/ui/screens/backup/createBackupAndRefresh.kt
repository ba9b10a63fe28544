/*
 * Creates an auto backup and waits for it to finish. It then clears the busy flag, reloads the
 * archive list, and shows the result in a long toast.
 */
package com.example.calendarapp.core.ui.screens.backup

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.backup.AutoBackupArchive
import com.example.calendarapp.core.data.backup.AutoBackupManager
import com.example.calendarapp.core.data.backup.BackupExportResult
import kotlinx.coroutines.CoroutineScope

private suspend fun createBackupAndRefresh(
    context: Context,
    isCreatingNow: MutableState<Boolean>,
    refreshScope: CoroutineScope,
    archives: MutableState<List<AutoBackupArchive>>
) {
    val result = AutoBackupManager.createAutoBackup(context)

    // This is cleared after createAutoBackup returns, on both Success and Failed.
    isCreatingNow.value = false
    // The list is reloaded after the backup call, so an archive it just wrote can appear.
    refreshArchives(refreshScope, context, archives)

    // Success shows a fixed message and Failed shows the result's own message. The when gives the
    // toast text, so it must cover every result type.
    Toast.makeText(
        context,
        when (result) {
            is BackupExportResult.Success ->
                "Автосохранение создано."

            is BackupExportResult.Failed ->
                result.message
        },
        Toast.LENGTH_LONG
    ).show()
}
