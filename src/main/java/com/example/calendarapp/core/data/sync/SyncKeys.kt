/*
 * Builds and checks sync record keys, which are JSON arrays of strings whose first element names a
 * section.
 */
package com.example.calendarapp.core.data.sync

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object SyncKeys {
    fun key(vararg parts: String): String =
        Json.encodeToString(parts.toList())

    fun parts(key: String): List<String> =
        Json.decodeFromString(key)

    /**
     * The second part is reused as the parent id, so key("task","L1","T9") has parent
     * key("taskList","L1"); any other section returns null.
     */
    fun parent(key: String): String? {
        val parts = parts(key)
        // first() throws on a key that decodes to an empty array.
        return when (parts.first()) {
            "task" -> key("taskList", parts[1])
            "note", "extra" -> key("calendar", parts[1])
            else -> null
        }
    }

    fun validate(key: String) {
        val parts = parts(key)
        val count = when (parts.firstOrNull()) {
            "schedule", "taskList", "calendar", "holiday", "setting" -> 2
            "task", "note", "extra" -> 3
            else -> error("Неизвестный раздел синхронизации.")
        }
        // Re-encoding the parts and comparing rejects keys that decode correctly but are spelled
        // differently, such as with extra spaces, so each record has exactly one textual key.
        require(parts.size == count && parts.all { it.isNotBlank() } && key(*parts.toTypedArray()) == key)
    }
}
