/*
 * Persists sync data as files in one directory: state.json holds the SyncLocalState,
 * pending-upload.bin holds bytes staged for upload, and before-sync.json keeps a copy taken before
 * apply. Every file goes through atomicWrite, which writes a .tmp sibling, syncs it and moves it
 * over the target, so an interrupted write leaves the old file or the new one. Hashes are
 * lowercase hex SHA-256 strings.
 */
package com.example.calendarapp.core.data.sync

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

class SyncLocalStore(val directory: File) {
    private val json = Json { encodeDefaults = true }

    /**
     * A missing state.json yields a default state; an existing one must have schema 1 and a
     * document that passes SyncDocumentEngine.validate, otherwise reading throws.
     */
    fun read(): SyncLocalState =
        File(directory, "state.json").takeIf(File::exists)?.let {
            json.decodeFromString<SyncLocalState>(it.readText()).also { state ->
                require(state.schema == 1)
                SyncDocumentEngine.validate(state.replica.document)
            }
        } ?: SyncLocalState()

    fun write(state: SyncLocalState) {
        require(state.schema == 1)
        atomicWrite(
            File(directory, "state.json"),
            json.encodeToString(state).toByteArray()
        )
    }

    fun stageUpload(id: String, bytes: ByteArray, documentHash: String): SyncPendingUpload {
        // Accepts only ids of exactly 36 characters made of lowercase hex digits and dashes.
        require(Regex("[a-f0-9-]{36}").matches(id))
        atomicWrite(uploadFile(), bytes)
        return SyncPendingUpload(id, sha256(bytes), documentHash)
    }

    fun uploadFile(): File = File(directory, "pending-upload.bin")

    /**
     * The backup stores the given current values as the materialized replica and drops any pending
     * upload.
     */
    fun backupBeforeApply(state: SyncLocalState, current: Map<String, String>) {
        atomicWrite(
            File(directory, "before-sync.json"),
            json.encodeToString(state.copy(replica = state.replica.copy(materialized = current), pendingUpload = null))
                .toByteArray()
        )
    }

    companion object {
        fun atomicWrite(file: File, bytes: ByteArray) {
            // Creates the parent directory when absent, and the check fails if it cannot be
            // created.
            check(file.parentFile!!.isDirectory || file.parentFile!!.mkdirs())
            // Write to a sibling temp file, flush to disk, then swap it in atomically.
            val temp = File(file.parentFile, "${file.name}.tmp")
            FileOutputStream(temp).use {
                it.write(bytes)
                // Forcing the bytes to disk before the move keeps the renamed file from being
                // empty after a power loss.
                it.fd.sync()
            }
            Files.move(
                temp.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        }

        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it) }

        /**
         * Hashes the canonical form that SyncProjection.canonical produces from the document's
         * JSON, not the raw encoding.
         */
        fun documentHash(document: SyncDocument): String =
            sha256(
                SyncProjection.canonical(
                    Json.encodeToJsonElement(document)
                ).toByteArray()
            )
    }
}
