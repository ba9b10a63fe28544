package com.example.calendarapp.core.ui.screens

/**
 * Titles are shown as Russian tab labels.
 */
internal enum class HeaderSymbolColorTab(val title: String) {
    HeaderText("Цвет текста шапки"),
    HeaderButtons("Цвет кнопок")
}
