package com.example.calendarapp.core.ui.screens.tasks

internal class ItemContentTypeProvider(
    private val items: List<EditableTaskItem>,
) : (Int) -> Any? {
    /**
     * Returning null puts every row in one content type, so any row can be reused for any item.
     */
    override fun invoke(index: Int): Any? {
        // All items share the default content type
        items[index]
        return null
    }
}
