package com.example.calendarapp.core.data.sync

import java.time.LocalDate

/** A decoded daily copy; hash pins the exact bytes the user looked at. */
data class SyncHistoryPreview(
    val date: LocalDate,
    val hash: String,
    val packet: SyncPacket,
    val group: String
)
