package com.example.calendarapp.core.ui.screens.backup

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.data.backup.AutoBackupArchive
import com.example.calendarapp.core.data.backup.BackupArchiveAnalysis
import com.example.calendarapp.core.data.backup.BackupTreeNode
import com.example.calendarapp.core.ui.theme.AppChromeTheme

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
    if (archives.isEmpty()) {
        Text(
                text = emptyText,
                modifier = Modifier.padding(start = 40.dp, top = 4.dp, end = 14.dp, bottom = 10.dp),
                color = colors.secondaryText,
                style = MaterialTheme.typography.bodyMedium
        )
        // With no archives, only the empty text is drawn and no list is built.
        return
    }

    Column {
        archives.forEach { archive ->
            val archiveKey = "$groupId:${archive.name}"
            // The key joins group id and archive name, so archives with the same name in different
            // groups keep separate expanded and selected state.
            val isExpanded = archiveKey in expandedArchiveKeys
            val isSelectedArchive = selectedArchiveKey == archiveKey
            ArchiveFileRow(
                    archive = archive,
                    isExpanded = isExpanded,
                    isSelected = isSelectedArchive,
                    onClick = { onArchiveClick(archive, archiveKey) }
            )
            // Each expanded row animates open or closed on its own, even when it is not the
            // selected archive.
            AnimatedVisibility(
                    visible = isExpanded,
                    enter = expandVertically() + fadeIn(),
                    exit = shrinkVertically() + fadeOut()
            ) {
                Column(modifier = Modifier.padding(start = 18.dp)) {
                    // Order matters: only the selected archive shows content, and while it is
                    // analyzing the indicator wins over any error or earlier analysis. An error or
                    // a missing analysis leaves the expanded area empty.
                    when {
                        !isSelectedArchive -> Unit
                        isAnalyzing -> AnalyzingPanel()
                        errorMessage != null -> Unit
                        analysis == null -> Unit
                        else -> {
                            // Top-level tree nodes start at depth 1 because they sit beneath the
                            // archive row.
                            analysis.tree.forEach { node ->
                                BackupTreeNodeRow(
                                        node = node,
                                        depth = 1,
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
