/*
 * Merges imported JSON arrays into existing ones without duplicating entries. An object's identity
 * is its values for the given keys, normalized and joined with "|". Imported objects whose
 * identity is already present are dropped, so existing entries win.
 */
package com.example.calendarapp.core.data.backup

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Locale

object BackupJsonMerge {
    fun mergeJsonArrayByIdentity(
        currentRaw: String?,
        importedRaw: String,
        identityKeys: List<String>
    ): String {
        // A null or unparsable current value starts from an empty array, so the imported items are
        // still added.
        val merged = runCatching {
            JsonParser.parseString(currentRaw ?: "[]").asJsonArray
        }.getOrElse { JsonArray() }
        val imported = runCatching {
            JsonParser.parseString(importedRaw).asJsonArray
        }.getOrElse { JsonArray() }

        val knownIds = merged.mapNotNull { element ->
            element.asJsonObjectOrNull()?.identity(identityKeys)
        }.toMutableSet()

        imported.forEach { element ->
            val item = element.asJsonObjectOrNull() ?: return@forEach
            val id = item.identity(identityKeys)
            // add returns false for a known identity, so duplicates within the import are also
            // skipped and the first one is kept.
            if (knownIds.add(id)) {
                merged.add(item)
            }
        }

        return merged.toString()
    }

    fun normalizeIdentity(raw: String): String = raw
        .trim()
        .lowercase(Locale.ROOT)
        .replace(Regex("\\s+"), " ")

    private fun JsonElement.asJsonObjectOrNull(): JsonObject? = runCatching {
        if (isJsonObject) asJsonObject else null
    }.getOrNull()

    /**
     * Missing or null keys become empty parts; for example, keys name,date on {"name":" Work
     * Plan"} give "work plan|".
     */
    private fun JsonObject.identity(keys: List<String>): String = keys.joinToString(
        separator = "|",
        transform = { key ->
            get(key)
                ?.takeIf { !it.isJsonNull }
                ?.asString
                ?.let(::normalizeIdentity)
                .orEmpty()
        }
    )
}
