/*
 * Theme choice saved as its storageValue string; fromStorageValue restores it and falls back to
 * Light for null or unknown input.
 */
package com.example.calendarapp.core.ui.theme

enum class AppThemeMode(
    val storageValue: String,
    val displayName: String
) {
    Light("light", "Светлая"),
    Dark("dark", "Тёмная"),
    System("system", "Системная");

    companion object {
        fun fromStorageValue(value: String?): AppThemeMode {
            return entries.firstOrNull { it.storageValue == value } ?: Light
        }
    }
}
