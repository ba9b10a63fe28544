/*
 * Deletes the schedule with the given id through SchedulesPrefs.deleteSchedule, suspending until
 * it returns.
 */
package com.example.calendarapp

import android.content.Context

import com.example.calendarapp.core.data.SchedulesPrefs

suspend fun deleteScheduleAction1(
    context: Context,
    scheduleId: String
) {
    SchedulesPrefs.deleteSchedule(context, scheduleId)
}
