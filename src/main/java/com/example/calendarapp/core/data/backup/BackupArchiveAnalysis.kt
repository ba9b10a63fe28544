/*
 * Holds what inspecting a backup archive yields: manifest, version status, entry names, tree.
 */
package com.example.calendarapp.core.data.backup

data class BackupArchiveAnalysis(
    val manifest: BackupManifest,
    val versionStatus: BackupVersionStatus,
    val presentEntries: Set<String>,
    val tree: List<BackupTreeNode>
)
