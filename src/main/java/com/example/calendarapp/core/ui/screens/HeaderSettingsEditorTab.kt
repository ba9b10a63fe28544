/*
 * Four header editor tabs with Russian titles; declaration order fixes each ordinal.
 */
package com.example.calendarapp.core.ui.screens

enum class HeaderSettingsEditorTab(val title: String) {
    GradientHeader("Градиент шапки"),
    SolidHeader("Цвет шапки"),
    FileHeader("Файл шапки"),
    SymbolColors("Цвет символов")
}
