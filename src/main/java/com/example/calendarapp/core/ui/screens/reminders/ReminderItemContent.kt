/*
 * Renders the reminder at index as a ReminderRow whose callbacks only write caller-owned states:
 * the reminder being edited, the reminder pending deletion and the active calendar filter id.
 */
package com.example.calendarapp.core.ui.screens.reminders

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ReminderItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<DisplayReminder>,
    activeCalendarFilterIdDelegate: MutableState<String?>,
    editingReminderDelegate: MutableState<DisplayReminder?>,
    pendingDeleteDelegate: MutableState<DisplayReminder?>
) {
    with(scope) {
        val reminder = items[index]
        // A null filter also matches reminders whose calendarId is null, since null == null is
        // true.
        val isFilterActive = activeCalendarFilterIdDelegate.value == reminder.calendarId
        // Keyed on reminder so the lambda is rebuilt when this index shows a different reminder,
        // instead of keeping a stale one.
        val onEdit = remember(reminder) { { editingReminderDelegate.value = reminder } }
        val onDelete = remember(reminder) { { pendingDeleteDelegate.value = reminder } }
        val onFilter = remember(activeCalendarFilterIdDelegate) {
            { calendarId: String? -> activeCalendarFilterIdDelegate.value = calendarId }
        }

        ReminderRow(
            reminder = reminder,
            isCalendarSelected = isFilterActive,
            onClick = onEdit,
            onDelete = onDelete,
            onCalendarClick = onFilter
        )
    }
}
