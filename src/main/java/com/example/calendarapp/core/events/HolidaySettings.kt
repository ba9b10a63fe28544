/*
 * Holds serializable holiday preferences: an initialized flag, a birthdays toggle and per-id
 * enabled overrides.
 */
package com.example.calendarapp.core.events

import kotlinx.serialization.Serializable

@Serializable
data class HolidaySettings(
    val initialized: Boolean = false,
    val googleBirthdaysEnabled: Boolean = true,
    val overrides: Map<String, Boolean> = emptyMap(),
)
