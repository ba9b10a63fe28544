/*
 * Names four background editor tabs, each carrying a Russian title string.
 */
package com.example.calendarapp.core.ui.screens

enum class CalendarBackgroundEditorTab(val title: String) {
    Gradient("Градиент"),
    Solid("Цвет"),
    File("Файл"),
    Transparency("Прозрачность")
}
