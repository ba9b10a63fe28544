/*
 * Holds which calendar reminder to open, and on which date.
 */
package com.example.calendarapp.core.notifications

import java.time.LocalDate

data class ReminderOpenRequest(
    val requestId: Long,
    val calendarId: String,
    val reminderId: String,
    val date: LocalDate
)
