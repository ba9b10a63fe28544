/*
 * Pairs a help deck's type label with its list of integer pages.
 */
package com.example.calendarapp.core.ui.onboarding

internal data class CalendarHelpDeck(
    val typeLabel: String,
    val pages: List<Int>,
)
