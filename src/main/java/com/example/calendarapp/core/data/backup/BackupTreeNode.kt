/*
 * A node of a backup tree with a count, an optional disabled reason and child nodes.
 */
package com.example.calendarapp.core.data.backup

data class BackupTreeNode(
    val id: String,
    val title: String,
    val subtitle: String? = null,
    val count: Int = 0,
    val enabled: Boolean = true,
    val disabledReason: String? = null,
    val children: List<BackupTreeNode> = emptyList()
)
