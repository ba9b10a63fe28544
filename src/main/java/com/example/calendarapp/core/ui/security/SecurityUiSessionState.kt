/*
 * Tracks whether the app and protected calendars are unlocked in this session, backed by Compose
 * state so composables reading them recompose on change. Only unlockApp, unlockCalendar and reset
 * change the flags, since both setters are private.
 */
package com.example.calendarapp.core.ui.security

import androidx.compose.runtime.mutableStateOf

class SecurityUiSessionState {
    private val appUnlockedState = mutableStateOf(false)
    private val protectedCalendarsUnlockedState = mutableStateOf(false)

    var appUnlocked: Boolean
        get() = appUnlockedState.value
        private set(value) {
            appUnlockedState.value = value
        }

    var protectedCalendarsUnlocked: Boolean
        get() = protectedCalendarsUnlockedState.value
        private set(value) {
            protectedCalendarsUnlockedState.value = value
        }

    fun unlockApp() {
        appUnlocked = true
    }

    // A single flag covers all protected calendars for the session.
    fun unlockCalendar(calendarId: String) {
        protectedCalendarsUnlocked = true
    }

    fun isCalendarUnlocked(calendarId: String): Boolean {
        return protectedCalendarsUnlocked
    }

    /**
     * Clears both flags together, so each must be unlocked again.
     */
    fun reset() {
        appUnlocked = false
        protectedCalendarsUnlocked = false
    }
}
