/*
 * Maps a widget open request onto screen state, picking the tasks or main screen by its target.
 */
package com.example.calendarapp

import androidx.compose.runtime.MutableState
import com.example.calendarapp.widget.WidgetOpenRequest
import com.example.calendarapp.widget.WidgetOpenTarget

internal fun applyWidgetOpenRequest(
    request: WidgetOpenRequest?,
    currentScreenDelegate: MutableState<String>,
    pendingWidgetOpenRequestDelegate: MutableState<WidgetOpenRequest?>,
    yearDelegate: MutableState<Int>,
) {
    if (request == null) return
    // A tasks target clears the pending request; any other target sets the year from the request's
    // month and keeps the request pending.
    if (request.target == WidgetOpenTarget.TASKS) {
        currentScreenDelegate.value = "tasks"
        pendingWidgetOpenRequestDelegate.value = null
    } else {
        yearDelegate.value = request.month.year
        currentScreenDelegate.value = "main"
        pendingWidgetOpenRequestDelegate.value = request
    }
}
