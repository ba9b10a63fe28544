/*
 * Finds and removes schedule references in a serialized payload's data object, where they sit in
 * the scheduleIds array and as keys of scheduleWeekStarts.
 */
package com.example.calendarapp.core.data.sync

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object SyncScheduleReferences {
    fun ids(value: String?): Set<String> {
        if (value == null) return emptySet()
        // A non-object payload or a missing data object yields an empty set, while malformed JSON
        // still throws.
        val data = (Json.parseToJsonElement(value) as? JsonObject)?.get("data") as? JsonObject ?: return emptySet()
        val assigned = (data["scheduleIds"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }
        // For example, scheduleIds ["a"] with scheduleWeekStarts {"b": …} gives {"a", "b"}.
        return assigned.toSet() + (data["scheduleWeekStarts"] as? JsonObject).orEmpty().keys
    }

    /**
     * Fields that are absent or of another type are left unchanged, and the rebuilt payload is
     * passed through SyncProjection.canonical.
     */
    fun detach(value: String, id: String): String {
        val payload = Json.parseToJsonElement(value).jsonObject
        val data = payload.getValue("data").jsonObject.toMutableMap()
        (data["scheduleIds"] as? JsonArray)
            ?.filter { it.jsonPrimitive.content != id }
            ?.let { data["scheduleIds"] = JsonArray(it) }
        (data["scheduleWeekStarts"] as? JsonObject)?.let {
            data["scheduleWeekStarts"] = JsonObject(it - id)
        }
        return SyncProjection.canonical(JsonObject(payload + ("data" to JsonObject(data))))
    }
}
