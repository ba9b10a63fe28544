/*
 * Outcome of a backup export: a manifest on success, otherwise a failure message.
 */
package com.example.calendarapp.core.data.backup

sealed class BackupExportResult {
    data class Success(val manifest: BackupManifest) : BackupExportResult()
    data class Failed(val message: String) : BackupExportResult()
}
