/*
 * Outcome of analysing a backup archive: either the analysis or a failure message.
 */
package com.example.calendarapp.core.data.backup

sealed class BackupArchiveAnalysisResult {
    data class Success(val analysis: BackupArchiveAnalysis) : BackupArchiveAnalysisResult()
    data class Failed(val message: String) : BackupArchiveAnalysisResult()
}
