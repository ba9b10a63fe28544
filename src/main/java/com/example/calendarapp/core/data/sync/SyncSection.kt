package com.example.calendarapp.core.data.sync

import kotlinx.serialization.Serializable

/** Parts of the data a user can include in or exclude from sync. */
@Serializable
enum class SyncSection(val title: String) {
    Calendars("Календари и заметки"),
    Tasks("Задачи"),
    Appearance("Оформление"),
    Settings("Настройки")
}
