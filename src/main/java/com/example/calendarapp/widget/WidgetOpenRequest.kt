package com.example.calendarapp.widget

import android.content.Intent
import android.os.SystemClock
import java.time.LocalDate
import java.time.YearMonth

/**
 * A request from a widget to open the app on a calendar's month or day; requestId tells repeated
 * identical taps apart.
 */
data class WidgetOpenRequest(
    val requestId: Long,
    val calendarId: String,
    val month: YearMonth,
    val selectedDate: LocalDate?,
    val target: WidgetOpenTarget
)

/**
 * This writes every field as a primitive extra, and toWidgetOpenRequestOrNull reads the same keys
 * back.
 */
fun Intent.putWidgetOpenRequest(request: WidgetOpenRequest): Intent {
    putExtra(EXTRA_WIDGET_OPEN_REQUEST_ID, request.requestId)
    putExtra(EXTRA_WIDGET_OPEN_CALENDAR_ID, request.calendarId)
    /**
     * The target is stored by enum name, so renaming an entry stops intents built before the
     * rename from parsing.
     */
    putExtra(EXTRA_WIDGET_OPEN_TARGET, request.target.name)
    putExtra(EXTRA_WIDGET_OPEN_YEAR, request.month.year)
    putExtra(EXTRA_WIDGET_OPEN_MONTH, request.month.monthValue)
    // 0 marks "no day selected"; the reader turns it back into null.
    putExtra(EXTRA_WIDGET_OPEN_DAY, request.selectedDate?.dayOfMonth ?: 0)
    return this
}

/**
 * Returns null instead of throwing when a required extra is missing or out of range.
 */
fun Intent.toWidgetOpenRequestOrNull(): WidgetOpenRequest? {
    val target = getStringExtra(EXTRA_WIDGET_OPEN_TARGET)
        ?.let { name -> WidgetOpenTarget.entries.firstOrNull { it.name == name } }
        ?: return null
    val calendarId = getStringExtra(EXTRA_WIDGET_OPEN_CALENDAR_ID)?.trim().orEmpty()
    // Only the tasks screen can be opened without a calendar.
    if (calendarId.isBlank() && target != WidgetOpenTarget.TASKS) return null
    // A missing year or month reads as Int.MIN_VALUE, which YearMonth.of rejects, so the request
    // is dropped.
    val month = runCatching {
        YearMonth.of(
            getIntExtra(EXTRA_WIDGET_OPEN_YEAR, Int.MIN_VALUE),
            getIntExtra(EXTRA_WIDGET_OPEN_MONTH, Int.MIN_VALUE)
        )
    }.getOrNull() ?: return null
    val day = getIntExtra(EXTRA_WIDGET_OPEN_DAY, 0)
    // A day past the month's end, such as 31 in April, gives a null date here rather than an
    // exception.
    val selectedDate = if (day == 0) null else runCatching { month.atDay(day) }.getOrNull()
    // A day target needs a valid day of the month.
    if (target == WidgetOpenTarget.DAY && selectedDate == null) return null
    // A missing or zero id is replaced with a clock reading, so each such intent still counts as a
    // new request.
    val requestId = getLongExtra(EXTRA_WIDGET_OPEN_REQUEST_ID, 0L)
        .takeIf { it != 0L }
        ?: SystemClock.elapsedRealtimeNanos()
    return WidgetOpenRequest(
        requestId = requestId,
        calendarId = calendarId,
        month = month,
        selectedDate = selectedDate,
        target = target
    )
}

private const val EXTRA_WIDGET_OPEN_REQUEST_ID = "widget_open_request_id"
private const val EXTRA_WIDGET_OPEN_CALENDAR_ID = "widget_open_calendar_id"
private const val EXTRA_WIDGET_OPEN_TARGET = "widget_open_target"
private const val EXTRA_WIDGET_OPEN_YEAR = "widget_open_year"
private const val EXTRA_WIDGET_OPEN_MONTH = "widget_open_month"
private const val EXTRA_WIDGET_OPEN_DAY = "widget_open_day"
