/*
 * Sends a drag step's target index on as a reorder request that names this item by id, not by
 * position.
 */
package com.example.calendarapp.core.ui.screens.tasks

internal class ReorderAction(
    private val onReorderItem: (String, Int) -> Unit,
    private val item: EditableTaskItem,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        onReorderItem(item.id, index)
    }
}
