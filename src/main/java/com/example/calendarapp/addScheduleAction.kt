/*
 * Appends one draft to the schedules currently held in the passed Compose state, then hands the
 * combined list to SchedulesPrefs.setSchedules.
 */
package com.example.calendarapp

import android.content.Context

import androidx.compose.runtime.State

import com.example.calendarapp.core.data.SchedulesPrefs
import com.example.calendarapp.core.ui.screens.schedules.UserScheduleDraft

suspend fun addScheduleAction(
    context: Context,
    draft: UserScheduleDraft,
    userSchedules: State<List<UserScheduleDraft>>
) {
    // List plus builds a new list and leaves the state untouched; a duplicate draft is appended
    // again rather than merged.
    val updated = userSchedules.value + draft
    SchedulesPrefs.setSchedules(context, updated)
}
