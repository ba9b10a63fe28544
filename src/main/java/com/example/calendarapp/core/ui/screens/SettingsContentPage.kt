package com.example.calendarapp.core.ui.screens

/**
 * Private to this file; lists the settings pages, with Main first.
 */
private enum class SettingsContentPage {
    Main,
    Header,
    CalendarBackground
}
