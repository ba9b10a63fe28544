/*
 * Declares the app settings DataStore and the offered birthday reminder lead days.
 */
@file:JvmName("AppSettingsPrefsKt")

package com.example.calendarapp.core.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate gives one shared store per process for this file name.
 */
val Context.appSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "app_settings")

val BIRTHDAY_REMINDER_LEAD_DAY_OPTIONS: List<Int> = listOf(1, 3, 10)
