/*
 * Stores the statistics charts UI state as one JSON string under a single key in a preferences
 * DataStore. uiStateFlow decodes that string on each emission. If the key is absent or the JSON
 * cannot be decoded, it emits a default state. Every setter goes through updateState, which reads,
 * transforms and re-encodes the whole state inside one DataStore edit. DataStore runs edits one at
 * a time, so two setters called close together both keep their changes.
 */
package com.example.calendarapp.core.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

object StatisticsChartsPrefs {
    /**
     * This one key holds the whole state, so renaming it leaves the stored JSON unread and every
     * reader gets defaults.
     */
    private val KEY_UI_STATE = stringPreferencesKey("ui_state")

    /**
     * A decoding failure never reaches collectors; they receive a default StatisticsChartsUiState
     * instead.
     */
    fun uiStateFlow(context: Context): Flow<StatisticsChartsUiState> =
        context.statisticsChartsDataStore.data.map { prefs ->
            prefs[KEY_UI_STATE]?.let(::decodeState) ?: StatisticsChartsUiState()
        }

    suspend fun setWorkSelectedMonth(context: Context, calendarId: String, month: Int?) {
        updateState(context) { current ->
            current.copy(
                workSelectedMonthByCalendarId = current.workSelectedMonthByCalendarId.toMutableMap().apply {
                    // A null month is written as 0, so setWorkSelectedMonth(ctx, "a", null) stores
                    // "a" -> 0. Readers cannot tell a cleared month from an explicit 0.
                    this[calendarId] = month ?: 0
                }
            )
        }
    }

    suspend fun setHideEmptyOffDays(context: Context, calendarId: String, enabled: Boolean) {
        updateState(context) { current ->
            current.copy(
                hideEmptyOffDaysByCalendarId = current.hideEmptyOffDaysByCalendarId.toMutableMap().apply {
                    this[calendarId] = enabled
                }
            )
        }
    }

    suspend fun setCookingSelectedMonth(context: Context, calendarId: String, month: Int?) {
        updateState(context) { current ->
            current.copy(
                cookingSelectedMonthByCalendarId = current.cookingSelectedMonthByCalendarId.toMutableMap().apply {
                    this[calendarId] = month ?: 0
                }
            )
        }
    }

    suspend fun setIntimateSelectedMonth(context: Context, calendarId: String, month: Int?) {
        updateState(context) { current ->
            current.copy(
                intimateSelectedMonthByCalendarId = current.intimateSelectedMonthByCalendarId.toMutableMap().apply {
                    this[calendarId] = month ?: 0
                }
            )
        }
    }

    suspend fun setFateSelectedMonth(context: Context, calendarId: String, month: Int?) {
        updateState(context) { current ->
            current.copy(
                fateSelectedMonthByCalendarId = current.fateSelectedMonthByCalendarId.toMutableMap().apply {
                    this[calendarId] = month ?: 0
                }
            )
        }
    }

    /**
     * The mode string is stored exactly as given, with no check against known modes.
     */
    suspend fun setChartVisualMode(context: Context, chartKey: String, mode: String) {
        updateState(context) { current ->
            current.copy(
                chartVisualModes = current.chartVisualModes.toMutableMap().apply {
                    this[chartKey] = mode
                }
            )
        }
    }

    suspend fun setEnabledSeriesNames(context: Context, chartKey: String, enabledSeriesNames: List<String>) {
        updateState(context) { current ->
            current.copy(
                enabledSeriesNames = current.enabledSeriesNames.toMutableMap().apply {
                    // This replaces the whole list for the key. An empty list is stored as empty,
                    // and the key is not removed.
                    this[chartKey] = enabledSeriesNames
                }
            )
        }
    }

    suspend fun setStatisticsScreenMode(context: Context, mode: String) {
        updateState(context) { current ->
            current.copy(statisticsScreenMode = mode)
        }
    }

    private suspend fun updateState(
        context: Context,
        transform: (StatisticsChartsUiState) -> StatisticsChartsUiState
    ) {
        // The current value is read inside the edit rather than from uiStateFlow, so transform
        // sees the latest committed state.
        context.statisticsChartsDataStore.edit { preferences ->
            val current = preferences[KEY_UI_STATE]?.let(::decodeState) ?: StatisticsChartsUiState()
            preferences[KEY_UI_STATE] = statsChartsPrefsJson.encodeToString(
                StatisticsChartsUiState.serializer(),
                transform(current)
            )
        }
    }

    /**
     * Corrupt JSON turns into the default state. The next update then overwrites it with the
     * defaults plus that one change.
     */
    private fun decodeState(raw: String): StatisticsChartsUiState =
        runCatching {
            statsChartsPrefsJson.decodeFromString(StatisticsChartsUiState.serializer(), raw)
        }.getOrDefault(StatisticsChartsUiState())
}

/**
 * Хранилище настроек графиков статистики.
 */
internal val Context.statisticsChartsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "statistics_charts_prefs",
)

/**
 * Stored JSON with fields that StatisticsChartsUiState does not declare still decodes, instead of
 * falling back to the default.
 */
internal val statsChartsPrefsJson = Json { ignoreUnknownKeys = true }
