/*
 * Declares the suspending operations on remote storage: files keyed by string id and archives
 * keyed by calendar date.
 */
package com.example.calendarapp.core.data.sync

import java.time.LocalDate

interface SyncRemote {
    suspend fun account(): String
    suspend fun list(): List<SyncRemoteFile>
    suspend fun get(id: String): ByteArray?
    suspend fun put(id: String, bytes: ByteArray)
    suspend fun delete(id: String)
    /**
     * Returns a set, so each archive date appears at most once.
     */
    suspend fun archiveDates(): Set<LocalDate>
    suspend fun getArchive(date: LocalDate): ByteArray?
    suspend fun putArchive(date: LocalDate, bytes: ByteArray): ByteArray
    suspend fun deleteArchive(date: LocalDate)
}
