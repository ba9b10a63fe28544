/*
 * Builds a lazy-list key by passing both the position and the item at that position to the given
 * key function.
 */
package com.example.calendarapp.core.ui.screens.tasks

internal class ItemKeyProvider(
    private val key: (Int, EditableTaskItem) -> Any,
    private val items: List<EditableTaskItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
