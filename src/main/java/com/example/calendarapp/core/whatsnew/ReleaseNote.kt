package com.example.calendarapp.core.whatsnew

/**
 * The id is not read by the screen shown; cards are listed without a key.
 */
data class ReleaseNote(
    val id: Long,
    val versionName: String,      // Читаемая версия
    val date: String,             // Дата выхода
    val items: List<String>       // Список изменений
)
