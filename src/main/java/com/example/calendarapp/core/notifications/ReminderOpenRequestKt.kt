/*
 * Converts a ReminderOpenRequest to and from Intent extras, one extra per field, with the date
 * split into year, month and day ints. Reading trims and checks the ids, then rebuilds the date,
 * and it returns null when any of these parts is unusable.
 */
@file:JvmName("ReminderOpenRequestKt")

package com.example.calendarapp.core.notifications

import android.content.Intent
import android.os.SystemClock
import java.time.YearMonth

// Stores the reminder open request as intent extras
fun Intent.putReminderOpenRequest(request: ReminderOpenRequest): Intent {
    // Changes and returns the receiver itself, so the call can be chained.
    val intent = this
    intent.putExtra(EXTRA_REMINDER_OPEN_REQUEST_ID, request.requestId)
    intent.putExtra(EXTRA_REMINDER_OPEN_CALENDAR_ID, request.calendarId)
    intent.putExtra(EXTRA_REMINDER_OPEN_REMINDER_ID, request.reminderId)
    intent.putExtra(EXTRA_REMINDER_OPEN_YEAR, request.date.year)
    intent.putExtra(EXTRA_REMINDER_OPEN_MONTH, request.date.monthValue)
    intent.putExtra(EXTRA_REMINDER_OPEN_DAY, request.date.dayOfMonth)
    return intent
}

fun Intent.toReminderOpenRequestOrNull(): ReminderOpenRequest? {
    val intent = this
    // Absent or whitespace-only ids become empty after trimming and are rejected below.
    val calendarId = intent.getStringExtra(EXTRA_REMINDER_OPEN_CALENDAR_ID)?.trim().orEmpty()
    val reminderId = intent.getStringExtra(EXTRA_REMINDER_OPEN_REMINDER_ID)?.trim().orEmpty()
    // Int.MIN_VALUE marks a missing part, and YearMonth.of rejects it, so an absent extra ends as
    // null.
    val year = intent.getIntExtra(EXTRA_REMINDER_OPEN_YEAR, Int.MIN_VALUE)
    val month = intent.getIntExtra(EXTRA_REMINDER_OPEN_MONTH, Int.MIN_VALUE)
    val day = intent.getIntExtra(EXTRA_REMINDER_OPEN_DAY, Int.MIN_VALUE)
    
    if (calendarId.isBlank() || reminderId.isBlank()) return null
    // Bad values such as month 13, or day 31 in a 30-day month via atDay, throw DateTimeException,
    // which turns into null here.
    val yearMonth = runCatching { YearMonth.of(year, month) }.getOrNull() ?: return null
    val localDate = runCatching { yearMonth.atDay(day) }.getOrNull() ?: return null
    
    // A missing request id falls back to a fresh unique value
    val requestIdFromIntent = intent
        .getLongExtra(EXTRA_REMINDER_OPEN_REQUEST_ID, 0L)
        .takeIf { it != 0L }
        ?: SystemClock.elapsedRealtimeNanos()
    
    // The stored requestId is used unless it is 0, which counts as missing, so a stored 0 is also
    // replaced by the elapsedRealtimeNanos value.
    return ReminderOpenRequest(
        requestId = requestIdFromIntent,
        calendarId = calendarId,
        reminderId = reminderId,
        date = localDate
    )
}

/**
 * These keys are private, so only the two functions above read or write these extras.
 */
private const val EXTRA_REMINDER_OPEN_REQUEST_ID = "reminder_open_request_id"
private const val EXTRA_REMINDER_OPEN_CALENDAR_ID = "reminder_open_calendar_id"
private const val EXTRA_REMINDER_OPEN_REMINDER_ID = "reminder_open_reminder_id"
private const val EXTRA_REMINDER_OPEN_YEAR = "reminder_open_year"
private const val EXTRA_REMINDER_OPEN_MONTH = "reminder_open_month"
private const val EXTRA_REMINDER_OPEN_DAY = "reminder_open_day"
