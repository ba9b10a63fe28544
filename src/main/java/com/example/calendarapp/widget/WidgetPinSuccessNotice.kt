package com.example.calendarapp.widget

import android.content.Intent

/**
 * Shown in settings after the launcher reports a widget pinned; requestId tells notices apart.
 */
data class WidgetPinSuccessNotice(
    val requestId: Long
)

/**
 * A value of 0 means no notice, so a request id of 0 can never be shown.
 */
fun Intent.toWidgetPinSuccessNoticeOrNull(): WidgetPinSuccessNotice? {
    val requestId = getLongExtra(EXTRA_WIDGET_PIN_SUCCESS_ID, 0L)
    return if (requestId == 0L) null else WidgetPinSuccessNotice(requestId)
}

internal const val EXTRA_WIDGET_PIN_SUCCESS_ID = "widget_pin_success_id"
