/*
 * Stores the task FAB enabled flag as a plain boolean preference.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setTaskFabEnabled(enabled: Boolean) {
    this[AppSettingsPrefs.KEY_TASK_FAB_ENABLED] = enabled
}
