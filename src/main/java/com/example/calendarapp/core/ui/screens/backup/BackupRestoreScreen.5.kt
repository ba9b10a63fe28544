package com.example.calendarapp.core.ui.screens.backup

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.data.backup.BackupArchiveAnalysis
import com.example.calendarapp.core.ui.theme.AppChromeColors

// Draws the archive panel header, a loading row while archives are searched,
// and the automatic and manual archive groups with their expandable lists.
@Composable
private fun KnownArchivesPanel(
    colors: AppChromeColors,
    isSearching: Boolean,
    autoArchives: List<BackupArchiveInfo>,
    expandedGroups: Set<String>,
    onToggleGroup: (String) -> Unit,
    manualArchives: List<BackupArchiveInfo>,
    expandedArchives: Set<String>,
    analyzingKey: String?,
    analysis: BackupArchiveAnalysis?,
    analysisTitle: String,
    isRestoring: Boolean,
    selectedArchives: Set<String>,
    pendingDeletes: Set<String>,
    onArchiveSelectionChange: (String, Boolean) -> Unit,
    onAnalyze: (BackupArchiveInfo) -> Unit,
    onArchiveAction: (BackupArchiveInfo, String) -> Unit
) {
    Surface {
        Column(modifier = Modifier.padding(vertical = 6.dp)) {

            Text(

                text

    = "Архивы Календаря заметок",
                modifier

    = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                color

    = colors.primaryText,
                fontWeight

    = FontWeight.Bold,
                style

    = MaterialTheme.typography.titleMedium
            )

            // While searching, the loading row replaces both groups entirely. Expansion state in
            // expandedGroups is not changed here, so groups reopen as they were once the search
            // ends.
            if (isSearching) {
                Row(

                    modifier

                =

                    Modifier

                        .padding(horizontal

                               =

                                   14.dp,

                               vertical

                               =

                                   10.dp),

                    horizontalArrangement

                =

                    Arrangement

                        .spacedBy(10.dp),

                    verticalAlignment

                =

                    Alignment

                        .CenterVertically

                ) {

                    CircularProgressIndicator(
                        modifier

                    =

                        Modifier

                            .size(20.dp),

                        color

                    =

                        colors

                            .primaryText,

                        strokeWidth

                    =

                        2.dp

                    )
                    Text(
                        text

                    =

                        "Ищу архивы в стандартных папках...",
                        color

                    =

                        colors

                            .secondaryText,

                        style

                    =

                        MaterialTheme

                            .typography

                            .bodyMedium

                    )
                }
            } else {

                // "auto" must match the key tested in expandedGroups below and the key given to
                // ArchiveListRows. Renaming one copy breaks expansion for this group.
                ArchiveGroupRow(
                    key

                    =

                        "auto",
                    title

                    =

                        "Автосохранения",
                    count

                    =

                        autoArchives

                            .size,
                    expanded

                    =

                        "auto"

                            in

                        expandedGroups,
                    onClick

                    =

                        remember(

                            onToggleGroup

                        ) { { onToggleGroup("auto") } }

                )
                // Visibility reads the same set membership as the header's expanded flag, so the
                // row state and the list stay in step. On collapse the list stays composed until
                // the shrink and fade exit finishes.
                AnimatedVisibility(
                    visible

                    =

                        "auto"

                            in

                        expandedGroups,
                    enter

                    =

                        expandVertically()

                            +

                        fadeIn(),
                    exit

                    =

                        shrinkVertically()

                            +

                        fadeOut()

                ) {

                    // Arguments are positional and must follow ArchiveListRows' parameter order.
                    // Both groups share the same expanded, selection and pending-delete sets and
                    // callbacks, so only the key, the list and the message differ.
                    ArchiveListRows(
                        "auto",
                        autoArchives,
                        "Автосохранения пока не найдены.",
                        expandedArchives,
                        analyzingKey,
                        analysis,
                        analysisTitle,
                        isRestoring,
                        selectedArchives,
                        pendingDeletes,
                        onArchiveSelectionChange,
                        onAnalyze,
                        onArchiveAction
                    )

                }

                // remember keyed on onToggleGroup keeps one onClick instance across recompositions
                // until the callback itself changes. A fresh lambda on every pass would give
                // ArchiveGroupRow a new parameter each time. A count of 0 still shows the header,
                // and the group can still be expanded.
                ArchiveGroupRow(
                    key

                    =

                        "manual",
                    title

                    =

                        "Ручные",
                    count

                    =

                        manualArchives

                            .size,
                    expanded

                    =

                        "manual"

                            in

                        expandedGroups,
                    onClick

                    =

                        remember(

                            onToggleGroup

                        ) { { onToggleGroup("manual") } }

                )
                // This mirrors the automatic group with the "manual" key. Keep both blocks' enter
                // and exit transitions alike so the groups animate the same way.
                AnimatedVisibility(
                    visible

                    =

                        "manual"

                            in

                        expandedGroups,
                    enter

                    =

                        expandVertically()

                            +

                        fadeIn(),
                    exit

                    =

                        shrinkVertically()

                            +

                        fadeOut()

                ) {

                    // This is called with the same positional order as the automatic list. Only
                    // the group key, the manual list and its message change.
                    ArchiveListRows(
                        "manual",
                        manualArchives,
                        "Ручные резервные копии пока не найдены.",
                        expandedArchives,
                        analyzingKey,
                        analysis,
                        analysisTitle,
                        isRestoring,
                        selectedArchives,
                        pendingDeletes,
                        onArchiveSelectionChange,
                        onAnalyze,
                        onArchiveAction
                    )

                }
            }
        }
    }
}
