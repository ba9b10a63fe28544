/*
 * Keeps a JSON archive of alternative string values for each sync key in a file inside the given
 * directory. The class reads, merges, prunes and exports that archive. Both import and export join
 * the stored lists with another source key by key and drop duplicates. Every change reads the
 * whole map, edits it, and writes it back in one atomic write.
 */
package com.example.calendarapp.core.data.sync

import com.example.calendarapp.core.data.backup.FullBackupOptions
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class SyncArchivedVariants(
    private val directory: File
) {
    private val file = File(directory, "restored-variants.json")

    fun read(): Map<String, List<String?>> {
        // A missing file means there are no stored variants, not an error.
        if (!file.isFile) return emptyMap()
        return decode(file.readText())
    }

    fun import(raw: String) {
        val local = read()
        val imported = decode(raw)
        // Keys from both sides are kept. For example, local ["a"] merged with imported ["a","b"]
        // gives ["a","b"]. If any merged list exceeds 128 entries, the import throws before
        // anything is written.
        val merged = (local.keys + imported.keys).associateWith { key ->
            ((local[key] ?: emptyList()) + (imported[key] ?: emptyList())).distinct()
        }.also { data -> require(data.values.none { it.size > 128 }) {
            "Слишком много вариантов одной записи."
        } }
        write(merged)
    }

    fun remove(key: String) {
        write(read() - key)
    }

    fun export(document: SyncDocument, options: FullBackupOptions): String? {
        // Takes the document's current conflict values for each key, without duplicates.
        val current = SyncDocumentEngine.conflicts(document).mapValues { (_, values) ->
            values.map { it.value }.distinct()
        }
        val local = read()
        val selected = (local.keys + current.keys).filter { key ->
            val parts = SyncKeys.parts(key)
            // parts[0] names the record kind and parts[1] its calendar or setting group. Any
            // unknown kind is excluded.
            val included = when (parts[0]) {
                "schedule" -> options.includeSchedules
                "taskList" -> options.includeTasks
                "calendar" -> options.shouldIncludeCalendarDefinition(parts[1])
                "note" -> options.shouldIncludeCalendarNotes(parts[1])
                "task" -> options.includeTasks
                "extra" -> options.shouldIncludeCalendarExtra(parts[1])
                "holiday" -> options.includeEventSettings
                "setting" -> if (parts[1] == "appearance") {
                    options.includeAppearanceSettings
                } else {
                    options.includeCommonSettings
                }
                else -> false
            }
            // Calendar-bound entries are additionally limited to the selected calendars.
            included && (parts[0] !in setOf("calendar", "note", "extra") ||
                options.calendarIds.isEmpty() || parts[1] in options.calendarIds)
        }
        val result = selected.associateWith { key ->
            ((local[key] ?: emptyList()) + (current[key] ?: emptyList())).distinct()
        }
        // No archive string is produced when no key passes the filters.
        if (result.isEmpty()) return null
        return Json.encodeToString(SyncVariantsArchive(values = result))
    }

    fun decode(raw: String): Map<String, List<String?>> {
        val archive = Json.decodeFromString<SyncVariantsArchive>(raw)
        // Only schema 1 is accepted. Any failed require throws IllegalArgumentException, so a bad
        // archive never reaches the caller.
        require(archive.schema == 1)
        archive.values.forEach { (key, values) ->
            SyncKeys.validate(key)
            require(values.isNotEmpty() && values.size <= 128)
            values.filterNotNull().forEach {
                // Each non-null value must already equal its canonical re-serialization, so
                // distinct() can compare values as plain strings.
                require(SyncProjection.canonical(Json.parseToJsonElement(it)) == it)
            }
        }
        return archive.values
    }

    private fun write(values: Map<String, List<String?>>) {
        SyncLocalStore.atomicWrite(file, Json.encodeToString(SyncVariantsArchive(values = values)).encodeToByteArray())
    }

    companion object {
        const val PATH: String = "data/sync_variants.json"
    }
}
