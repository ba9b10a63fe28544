/*
 * Opens the settings screen for a widget pin success notice, keeps the notice pending, then
 * reports it handled through the callback.
 */
package com.example.calendarapp

import androidx.compose.runtime.MutableState
import com.example.calendarapp.widget.WidgetPinSuccessNotice
import kotlin.Unit

internal fun applyWidgetPinSuccessNotice(
    notice: WidgetPinSuccessNotice?,
    onWidgetPinSuccessHandled: () -> Unit,
    currentScreenDelegate: MutableState<String>,
    pendingWidgetPinSuccessNoticeDelegate: MutableState<WidgetPinSuccessNotice?>,
) {
    // On null, no state changes and the callback is skipped.
    if (notice == null) return
    currentScreenDelegate.value = "settings"
    pendingWidgetPinSuccessNoticeDelegate.value = notice
    onWidgetPinSuccessHandled()
}
