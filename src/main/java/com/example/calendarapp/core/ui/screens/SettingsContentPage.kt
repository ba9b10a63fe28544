package com.example.calendarapp.core.ui.screens

/**
 * Lists the settings pages, with Main first.
 */
internal enum class SettingsContentPage {
    Main,
    Header,
    CalendarBackground
}
