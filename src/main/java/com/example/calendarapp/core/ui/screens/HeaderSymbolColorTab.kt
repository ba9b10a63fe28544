package com.example.calendarapp.core.ui.screens

/**
 * Private to this file; titles are shown as Russian tab labels.
 */
private enum class HeaderSymbolColorTab(val title: String) {
    HeaderText("Цвет текста шапки"),
    HeaderButtons("Цвет кнопок")
}
