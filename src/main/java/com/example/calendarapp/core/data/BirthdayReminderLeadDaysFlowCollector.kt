/*
 * Turns each Preferences snapshot into the set of birthday reminder lead days. It parses a
 * comma-separated string and keeps only whole numbers found in BIRTHDAY_REMINDER_LEAD_DAY_OPTIONS.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class BirthdayReminderLeadDaysFlowCollector(
    private val collector: FlowCollector<Set<Int>>
) : FlowCollector<Preferences> {
    /**
     * A missing key becomes "", which splits to one unparseable piece, so the result is an empty
     * set. Duplicates collapse, so "3,x,3" yields {3} when 3 is an allowed option.
     */
    override suspend fun emit(value: Preferences) {
        val preferences = value
        collector.emit(
            (preferences[AppSettingsPrefs.KEY_BIRTHDAY_REMINDER_LEAD_DAYS].orEmpty())
                            .split(',')
                            .mapNotNull { it.toIntOrNull() }
                            .filter { it in BIRTHDAY_REMINDER_LEAD_DAY_OPTIONS }
                            .toSet()
        )
    }
}
