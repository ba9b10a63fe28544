/*
 * Loads a selected date's factual-day cluster into overlay state: its bounds come from the already
 * loaded factual days, then the stored period state for that range sets the irritability, pain and
 * flow ratings.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.BaseCalendar
import java.time.LocalDate

private suspend fun loadClusterState(
    selectedDate: LocalDate,
    context: Context,
    calendar: BaseCalendar,
    factualDays: MutableState<Set<LocalDate>>,
        clusterStart: MutableState<LocalDate?>,
    clusterEnd: MutableState<LocalDate?>,
    irritability: MutableState<Int>,
    pain: MutableState<Int>,
    flow: MutableState<Int>
) {
    val cluster = findClusterBounds(readFactualDays(factualDays), selectedDate)
    // With no cluster, both bounds are cleared and the three ratings keep their previous values.
    if (cluster == null) {
        setClusterStart(clusterStart, null)
        setClusterEnd(clusterEnd, null)
        return
    }

    setClusterStart(clusterStart, cluster.first)
    setClusterEnd(clusterEnd, cluster.second)
    // A missing saved state falls back to a default one, so the ratings are still written for a
    // new cluster.
    val state = CalendarDataStorage.getFemaleFactualPeriodState(
        context,
        calendar.id,
        cluster.first,
        cluster.second
    ) ?: CalendarDataStorage.FemaleFactualPeriodState()

    // The stored mood value drives the irritability rating
    setIrritability(irritability, normalizeValueTo1to5(state.mood, 1))
    setPain(pain, normalizeValueTo1to5(state.pain, 1))
    setFlow(flow, normalizeValueTo1to5(state.flow, 1))
}
