/*
 * Records the result of the calendar permission request: a denial turns off the Google birthdays
 * setting, and either result sets the session flag and marks the onboarding step done.
 */
package com.example.calendarapp

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun handleCalendarPermission(
    granted:                      Boolean,
    context:                      Context,
    handledCalendarPermissionThisSession: MutableState<Boolean>
) {
    // A grant leaves the birthdays setting as it was.
    if (!granted) {
        com.example.calendarapp.core.events.HolidaySettingsRepository.setGoogleBirthdaysEnabled(
            context.applicationContext,
            false
        )
    }
    setHandledCalendarPermission(handledCalendarPermissionThisSession, true)
    com.example.calendarapp.core.data.OnboardingPrefs.markCalendarPermissionStepCompleted(context.applicationContext)
}
