/*
 * Snoozes the reminder named by an open request for the given number of minutes, then dismisses
 * the reminder overlay and clears the selected date.
 */
package com.example.calendarapp.core.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.notifications.ReminderOpenRequest
import com.example.calendarapp.core.notifications.ReminderScheduler
import java.time.LocalDate

internal suspend fun snoozeReminderAndClose(context: Context, request: ReminderOpenRequest, minutes: Long, reminderOverlayRequest: MutableState<ReminderOpenRequest?>, selectedDate: MutableState<LocalDate?>) {
    ReminderScheduler.snoozeReminder(context = context, calendarId = request.calendarId, reminderId = request.reminderId, minutes = minutes)
    // Both states are cleared only after the snooze call returns.
    reminderOverlayRequest.value = null
    selectedDate.value = null
}
