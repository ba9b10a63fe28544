/*
 * Header background modes with persisted keys and labels; a null or unknown stored key falls back
 * to Gradient, matching the settings defaults.
 */
package com.example.calendarapp.core.ui.theme

enum class HeaderStyleMode(
    val storageValue: String,
    val displayName: String
) {
    Pattern("pattern", "Паттерн"),
    Solid("color", "Цвет"),
    Gradient("gradient", "Градиент"),
    File("file", "Файл");

    companion object {
        fun fromStorageValue(value: String?): HeaderStyleMode = entries.firstOrNull { it.storageValue == value } ?: Gradient
    }
}
