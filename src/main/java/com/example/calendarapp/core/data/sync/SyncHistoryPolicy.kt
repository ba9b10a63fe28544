package com.example.calendarapp.core.data.sync

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Which copies become daily archives and which old ones are removed. */
object SyncHistoryPolicy {
    const val ACTIVE_KEPT = 20
    const val ARCHIVES_KEPT = 10

    fun previousDate(now: Long, zoneId: ZoneId): LocalDate =
        Instant.ofEpochMilli(now).atZone(zoneId).toLocalDate().minusDays(1)

    /** The newest copy written before today began, i.e. the state at the end of a previous day. */
    fun archiveSource(files: List<SyncRemoteFile>, now: Long, zoneId: ZoneId): SyncRemoteFile? {
        val today = previousDate(now, zoneId).plusDays(1).atStartOfDay(zoneId).toInstant().toEpochMilli()
        return files.filter { it.modifiedAt < today }.maxWithOrNull(compareBy({ it.modifiedAt }, { it.id }))
    }

    /** Active copies beyond the newest ACTIVE_KEPT. */
    fun activeToDelete(files: List<SyncRemoteFile>): List<SyncRemoteFile> =
        files.sortedWith(compareByDescending<SyncRemoteFile> { it.modifiedAt }.thenByDescending { it.id }).drop(ACTIVE_KEPT)

    fun archivesToDelete(dates: Set<LocalDate>): List<LocalDate> = dates.sortedDescending().drop(ARCHIVES_KEPT)
}
