/*
 * Hands a complete schedule list to SchedulesPrefs.setSchedules unchanged; unlike the append
 * action, it reads no current state first.
 */
package com.example.calendarapp

import android.content.Context

import com.example.calendarapp.core.data.SchedulesPrefs
import com.example.calendarapp.core.ui.screens.schedules.UserScheduleDraft

suspend fun replaceSchedulesAction(
    context: Context,
    updatedSchedules: List<UserScheduleDraft>
) {
    SchedulesPrefs.setSchedules(context, updatedSchedules)
}
