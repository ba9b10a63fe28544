/*
 * Turns the shared checked-id state into a callback that takes a node and a checked flag. Each
 * call passes both to toggleNode on that state. The state is held as a MutableState, so each call
 * writes to the live set.
 */
package com.example.calendarapp.core.ui.screens.backup

import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.backup.BackupTreeNode

internal class NestedToggleNodeHandler(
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
