/*
 * When invoked, it puts the captured item into pendingDelete, replacing any previous value.
 */
package com.example.calendarapp.core.ui.screens.reminders

import androidx.compose.runtime.MutableState

internal class SetPendingDeleteAction(
    private val item: DisplayReminder,
    private val pendingDelete: MutableState<DisplayReminder?>,
): () -> Unit {
    override fun invoke() {
        pendingDelete.value = item
    }

}
