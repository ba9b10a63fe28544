package com.example.calendarapp.core.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.serialization.json.Json

/**
 * Хранилище настроек графиков статистики.
 */
internal val Context.statisticsChartsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "statistics_charts_prefs",
)

/**
 * Unknown JSON keys are skipped rather than raising an error, so stored data with extra fields
 * still decodes.
 */
internal val statsChartsPrefsJson = Json { ignoreUnknownKeys = true }
