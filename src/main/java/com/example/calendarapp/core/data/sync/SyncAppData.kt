/*
 * A serializable record that bundles six separate string payloads: calendars, calendar data,
 * tasks, schedules, settings and holidays.
 */
package com.example.calendarapp.core.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class SyncAppData(
    val calendars: String,
    val calendarData: String,
    val tasks: String,
    val schedules: String,
    val settings: String,
    val holidays: String
)
