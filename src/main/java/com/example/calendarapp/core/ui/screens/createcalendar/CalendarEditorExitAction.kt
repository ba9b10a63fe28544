/*
 * File-private enum with exactly one constant, Back.
 */
package com.example.calendarapp.core.ui.screens.createcalendar

private enum class CalendarEditorExitAction {
    Back
}
