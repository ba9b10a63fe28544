package com.example.calendarapp.core.ui.screens.backup

import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.backup.BackupTreeNode

/**
 * Wraps toggleNode as a function object that updates the shared checked-id set.
 */
internal class ToggleNodeHandler(
    private val checkedIds: MutableState<Set<String>>
) : (BackupTreeNode, Boolean) -> Unit {
    override fun invoke(
        node: BackupTreeNode,
        checked: Boolean
    ) {
        checkedIds.toggleNode(
            node = node,
            checked = checked
        )
    }
}
