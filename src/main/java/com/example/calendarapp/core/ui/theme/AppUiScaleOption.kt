/*
 * UI scale choice saved as its storageValue string; Mini and Medium have scaleFactor values below
 * Normal's 1, and fromStorageValue falls back to Normal for null or unknown input.
 */
package com.example.calendarapp.core.ui.theme

enum class AppUiScaleOption(
    val storageValue: String,
    val displayName: String,
    val scaleFactor: Float
) {
    Mini("mini", "Мини", 0.84f),
    Medium("medium", "Средний", 0.92f),
    Normal("normal", "Обычный", 1f);

    companion object {
        fun fromStorageValue(value: String?): AppUiScaleOption {
            return entries.firstOrNull { it.storageValue == value } ?: Normal
        }
    }
}
