/*
 * Turns a reminder open request into screen state: the main screen, the request's year, and the
 * request kept pending.
 */
package com.example.calendarapp

import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.notifications.ReminderOpenRequest

internal fun applyReminderOpenRequest(
    request: ReminderOpenRequest?,
    yearDelegate: MutableState<Int>,
    currentScreenDelegate: MutableState<String>,
    pendingReminderOpenRequestDelegate: MutableState<ReminderOpenRequest?>,
) {
    // A null request leaves all three states unchanged.
    if (request == null) return
    yearDelegate.value = request.date.year
    currentScreenDelegate.value = "main"
    pendingReminderOpenRequestDelegate.value = request
}
