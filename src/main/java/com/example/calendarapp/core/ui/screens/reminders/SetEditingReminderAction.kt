/*
 * When invoked, it puts the captured item into editingReminder, replacing any previous value.
 */
package com.example.calendarapp.core.ui.screens.reminders

import androidx.compose.runtime.MutableState

internal class SetEditingReminderAction(
    private val item: DisplayReminder,
    private val editingReminder: MutableState<DisplayReminder?>
): () -> Unit {
    override fun invoke() {
        editingReminder.value = item
    }
}
