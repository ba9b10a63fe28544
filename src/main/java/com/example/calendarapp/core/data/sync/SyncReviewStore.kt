/*
 * Persists one review draft as review.json in the given directory. read returns null when the file
 * is missing or holds JSON null, write replaces it through atomicWrite, and clear removes it.
 */
package com.example.calendarapp.core.data.sync

import java.io.File
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class SyncReviewStore(directory: File) {
    private val file = File(directory, "review.json")

    fun read(): SyncReviewDraft? = file.takeIf(File::isFile)?.let {
        Json.decodeFromString(SyncReviewDraft.serializer().nullable, it.readText())
    }

    fun write(draft: SyncReviewDraft) {
        SyncLocalStore.atomicWrite(file, Json.encodeToString(draft).toByteArray())
    }

    fun clear() {
        check(!file.exists() || file.delete())
    }
}
