/*
 * Sets or clears one schedule's completion mark for a day and saves it, copying the current drafts
 * with the matching draft's customCompletions changed and writing the whole list through
 * SchedulesPrefs.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import android.content.Context

import androidx.compose.runtime.State

import com.example.calendarapp.core.data.SchedulesPrefs
import com.example.calendarapp.core.ui.screens.schedules.UserScheduleDraft

internal suspend fun setScheduleCompletion(
    context: Context,
    schedules: State<List<UserScheduleDraft>>,
    state: DisplayScheduleState,
    checked: Boolean,
    todayKey: String,
    todayKeyAlt: String?,
) {
    schedules.value
        .map { draft ->
            if (draft.id != state.schedule.id) draft
            else {
                val next = if (checked) {
                    // Checking stores only the primary key, and an existing entry is overwritten
                    // with true.
                    draft.customCompletions + (todayKey to true)
                } else {
                    // unchecking also clears the entry stored under the alternative key
                    val minusStrict = draft.customCompletions - todayKey
                    if (todayKeyAlt != null) minusStrict - todayKeyAlt else minusStrict
                }
                draft.copy(customCompletions = next)
            }
        }
        .also { updated ->
            SchedulesPrefs.setSchedules(context, updated)
        }
}
