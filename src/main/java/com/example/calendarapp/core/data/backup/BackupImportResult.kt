/*
 * Import outcome: a change summary on success, or an error message.
 */
package com.example.calendarapp.core.data.backup

sealed class BackupImportResult {
    data class Success(val summary: BackupImportSummary) : BackupImportResult()

    data class Failed(val message: String) : BackupImportResult()
}
