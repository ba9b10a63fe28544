/*
 * One holiday and its date rule; enabled by default unless stated.
 */
package com.example.calendarapp.core.events

data class HolidayDefinition(
    val id: String,
    val title: String,
    val defaultEnabled: Boolean = true,
    val rule: HolidayRule
)
