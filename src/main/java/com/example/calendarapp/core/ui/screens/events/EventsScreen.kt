package com.example.calendarapp.core.ui.screens.events

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import com.example.calendarapp.core.events.HolidaySettings
import com.example.calendarapp.core.events.HolidaySettingsRepository
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun EventsScreen(
    onBack: () -> Unit
) {
    val colors = AppChromeTheme.colors

    BackHandler { onBack() }

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Fixed at first composition and not refreshed after midnight.
    val today = remember { LocalDate.now() }

    val events = remember { mutableStateOf(listOf<CalendarEvent>()) }
    val isLoading = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val jumpToPrevious = remember { mutableStateOf<Any?>(null) }
    val jumpToNext = remember { mutableStateOf<Any?>(null) }
    val jumpToToday = remember { mutableStateOf<Any?>(null) }
    val jumpToDate = remember { mutableStateOf<Any?>(null) }
    // Until stored settings arrive, HolidaySettings(true) is used.
    val holidaySettings = HolidaySettingsRepository.settingsFlow(context)
        .collectAsState(initial = HolidaySettings(true))
    val hasPermission = remember { mutableStateOf(hasReadCalendarPermission(context)) }
    // Without calendar permission the device calendars are switched off.
    val safeSettings =
        if (hasPermission.value) holidaySettings.value else holidaySettings.value.copy(deviceCalendarsEnabled = false)

    // Keyed on the settings flag, so permission is checked again each time settings opens or
    // closes and a grant made meanwhile takes effect.
    LaunchedEffect(showSettings.value) {
        hasPermission.value = hasReadCalendarPermission(context)
    }

    if (showSettings.value) {
        EventsSettingsScreen(
            settings = safeSettings,
            onBack = { showSettings.value = false },
            onToggleEnabled = { enabled ->
                scope.launch {
                    // Permission is checked again before enabling, so safeSettings does not keep
                    // device calendars switched off after a grant.
                    if (enabled && !hasPermission.value) {
                        hasPermission.value = hasReadCalendarPermission(context)
                    }
                    HolidaySettingsRepository.setEnabled(context, enabled)
                }
            },
            onToggleSource = { source, enabled ->
                scope.launch {
                    HolidaySettingsRepository.setSourceEnabled(context, source, enabled)
                }
            },
            onToggleCategory = { source, category, enabled ->
                scope.launch {
                    HolidaySettingsRepository.setCategoryEnabled(context, source, category, enabled)
                }
            },
            onToggleCalendar = { calendarId, enabled ->
                scope.launch {
                    HolidaySettingsRepository.setCalendarEnabled(context, calendarId, enabled)
                }
            }
        )
        // State remembered below leaves composition while settings shows. The type filter, search
        // text and scroll position start over on return, and the reload effect runs again.
        return
    }

    val selectedType = remember { mutableStateOf<EventType?>(null) }
    val searchQuery = rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()
    val imeVisible = imeVisibleCompat()

    // Recomputed only when events, type or query change.
    val baseRows = remember(events.value, selectedType.value, searchQuery.value) {
        val filteredByType = if (selectedType.value != null) {
            events.value.filter { it.type == selectedType.value }
        } else {
            events.value
        }
        val query = searchQuery.value.trim()
        if (query.isBlank()) {
            filteredByType
        } else {
            // Both sides are lowercased with the same locale, so matching ignores case.
            val needle = query.lowercase(Locale.getDefault())
            filteredByType.filter { event ->
                event.title.lowercase(Locale.getDefault()).contains(needle)
            }
        }
    }

    // Reloads whenever the effective settings change, including a permission change.
    LaunchedEffect(safeSettings) {
        reloadEvents(scope, context, safeSettings, today, events)
    }

    LaunchedEffect(events.value) {
        if (events.value.isEmpty()) return@LaunchedEffect
        // Finds the first event whose date, moved into this year, is today or later. If every
        // event is earlier, it uses 0.
        val targetIndex = events.value.indexOfFirst {
            !toThisYear(it, today).isBefore(today)
        }.takeIf { it != -1 } ?: 0
        // Keeps up to three earlier rows above the target. Index 10 scrolls to 7, and index 2
        // scrolls to 0.
        listState.scrollToItem((targetIndex - 3).coerceAtLeast(0))
    }

    Scaffold(
        topBar = {
            EventsTopBar(onBack, showDeleteConfirm, colors, showSettings, jumpToPrevious, isLoading)
        },
        bottomBar = {
            EventsBottomBar(imeVisible, colors, isLoading)
        },
        content = { paddingValues ->
            EventsContent(
                colors, events, searchQuery, baseRows, listState, today,
                selectedType, jumpToNext, jumpToDate, jumpToPrevious, isLoading,
                scope, context, jumpToToday, safeSettings, paddingValues
            )
        }
    )
}
