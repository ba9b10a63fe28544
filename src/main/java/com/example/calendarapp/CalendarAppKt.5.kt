package com.example.calendarapp

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each drawer handler keeps the same order: start closing the drawer, then set the route.
 */
private fun drawerAbout(
    scope: CoroutineScope,
    drawerState: DrawerState,
    route: MutableState<String>,
) {
    // close() suspends while the drawer animates, so it runs in its own coroutine. launch returns
    // at once, so the route below is set without waiting for the drawer to finish closing.
    scope.launch {
        drawerState.close()
    }
    setRoute(route, "about")
}

private fun drawerSettings(
    scope: CoroutineScope,
    drawerState: DrawerState,
    route: MutableState<String>,
) {
    scope.launch {
        drawerState.close()
    }
    setRoute(route, "settings")
}

private fun drawerCalendars(
    scope: CoroutineScope,
    drawerState: DrawerState,
    route: MutableState<String>,
) {
    scope.launch {
        drawerState.close()
    }
    setRoute(route, "calendars")
}

private fun drawerEvents(
    scope: CoroutineScope,
    drawerState: DrawerState,
    route: MutableState<String>,
) {
    scope.launch {
        drawerState.close()
    }
    setRoute(route, "events")
}

private fun drawerReminders(
    scope: CoroutineScope,
    drawerState: DrawerState,
    route: MutableState<String>,
) {
    scope.launch {
        drawerState.close()
    }
    setRoute(route, "reminders")
}

private fun drawerSchedules(
    scope: CoroutineScope,
    drawerState: DrawerState,
    route: MutableState<String>,
) {
    scope.launch {
        drawerState.close()
    }
    setRoute(route, "schedules")
}

private fun drawerNotes(
    scope: CoroutineScope,
    drawerState: DrawerState,
    notesGroup: MutableState<String>,
    route: MutableState<String>,
) {
    scope.launch {
        drawerState.close()
    }
    // The group is given "base" before the route changes, whatever group was chosen on an earlier
    // visit.
    setNotesGroup(notesGroup, "base")
    setRoute(route, "notes")
}

private fun drawerCooking(
    scope: CoroutineScope,
    drawerState: DrawerState,
    route: MutableState<String>,
) {
    scope.launch {
        drawerState.close()
    }
    setRoute(route, "cooking")
}

private fun drawerStats(
    scope: CoroutineScope,
    drawerState: DrawerState,
    statsGroup: MutableState<String>,
    route: MutableState<String>,
) {
    scope.launch {
        drawerState.close()
    }
    // As with notes, the stats group is set to "base" before the route switches.
    setStatsGroup(statsGroup, "base")
    setRoute(route, "stats")
}

private fun drawerSubscription(
    scope: CoroutineScope,
    drawerState: DrawerState,
    route: MutableState<String>,
) {
    scope.launch {
        drawerState.close()
    }
    setRoute(route, "subscription")
}

private fun drawerWhatsNew(
    scope: CoroutineScope,
    drawerState: DrawerState,
    route: MutableState<String>,
) {
    scope.launch {
        drawerState.close()
    }
    setRoute(route, "whats_new")
}
