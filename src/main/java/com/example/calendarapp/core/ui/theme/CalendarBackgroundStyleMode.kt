/*
 * Lists three background styles, each with a stored key and a display label; null or unknown keys
 * map to Gradient.
 */
package com.example.calendarapp.core.ui.theme

enum class CalendarBackgroundStyleMode(
    val storageValue: String,
    val displayName: String
) {
    Solid("color", "Цвет"),
    Gradient("gradient", "Градиент"),
    File("file", "Файл");

    companion object {
        fun fromStorageValue(value: String?): CalendarBackgroundStyleMode {
            return entries.firstOrNull { it.storageValue == value } ?: Gradient
        }
    }
}
