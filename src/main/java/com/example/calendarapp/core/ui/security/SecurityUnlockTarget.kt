/*
 * An unlock target: the whole app, or one calendar by id and title.
 */
package com.example.calendarapp.core.ui.security

sealed interface SecurityUnlockTarget {
    data object App : SecurityUnlockTarget
    data class Calendar(
        val calendarId: String,
        val calendarTitle: String
    ) : SecurityUnlockTarget
}
