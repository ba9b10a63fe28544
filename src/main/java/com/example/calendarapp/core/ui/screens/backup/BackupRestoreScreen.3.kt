package com.example.calendarapp.core.ui.screens.backup

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.data.backup.BackupArchiveImporter
import com.example.calendarapp.core.data.backup.BackupImportResult
import com.example.calendarapp.core.ui.theme.AppChromeColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    val sourceUri = selectedUriState.value ?: return
    if (isImportingState.value || checkedSectionIdsState.value.isEmpty()) return

    // Set before launching so a second tap while the coroutine is pending fails the check above
    // instead of starting a parallel import.
    isImportingState.value = true
    importMessageState.value = null

    launch {
        // Sections and password are read when the coroutine body runs, while sourceUri was
        // captured before launch.
        val result = BackupArchiveImporter.importSelected(
            context = context,
            sourceUri = sourceUri,
            selectedSectionIds = checkedSectionIdsState.value,
            sessionPassword = importPasswordState.value
        )

        importMessageState.value = when (result) {
            is BackupImportResult.Failed -> result.message
            is BackupImportResult.Success -> {
                // The caller is notified only when something was actually restored; an import
                // where every item matched existing data leaves it untouched.
                if (result.summary.changed) onRestoreApplied()
                if (result.summary.changed) {
                    buildImportSummary(result.summary)
                } else {
                    "Новых данных для импорта не найдено. Совпадения пропущены."
                }
            }
        }

        isImportingState.value = false
        // The toast repeats the stored message; orEmpty only satisfies the nullable type, since
        // both branches above yield text.
        Toast.makeText(context, importMessageState.value.orEmpty(), Toast.LENGTH_LONG).show()
    }
}

@Composable
private fun RowScope.restoreButtonContent(
    colors: AppChromeColors,
    isImportingState: MutableState<Boolean>
) {
    // The spinner sits beside the label rather than replacing it, so the button keeps its text
    // while busy.
    if (isImportingState.value) {
        CircularProgressIndicator(
            modifier = Modifier.padding(end = 8.dp),
            color = colors.primaryText,
            strokeWidth = 2.dp
        )
    }
    Text(text = "Восстановить выбранное")
}
