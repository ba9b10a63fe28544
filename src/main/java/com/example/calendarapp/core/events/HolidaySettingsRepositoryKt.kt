@file:JvmName("HolidaySettingsRepositoryKt")

package com.example.calendarapp.core.events

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Gives each Context a Preferences DataStore stored under the name holiday_settings; the
 * preferencesDataStore delegate creates it once and reuses it.
 */
val Context.holidaySettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "holiday_settings")
