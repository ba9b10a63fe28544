/*
 * Stores the selected calendar id in a Preferences DataStore named "calendar_prefs" and reads it
 * back as a flow that emits null until an id is saved.
 */
package com.example.calendarapp.core.ui.screens

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one DataStore for this name, whichever Context reads it.
 */
private val Context.calendarPrefsDataStore: DataStore<Preferences> by preferencesDataStore(name = "calendar_prefs")

/** The calendar picked in the calendar list (its check mark). */
internal object CalendarPrefs {
    private val KEY_SELECTED_CALENDAR_ID = stringPreferencesKey("selected_calendar_id")

    // Emits again after every change to the store.
    fun selectedCalendarIdFlow(context: Context): Flow<String?> =
        context.calendarPrefsDataStore.data.map { it[KEY_SELECTED_CALENDAR_ID] }

    // Suspends until the edit is written.
    suspend fun setSelectedCalendarId(context: Context, id: String) {
        context.calendarPrefsDataStore.edit { it[KEY_SELECTED_CALENDAR_ID] = id }
    }
}
