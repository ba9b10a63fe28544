/*
 * Checks that a backup archive round-trips a known snapshot and provides the stable forms used for
 * comparison. verifySnapshotArchive reads the outer zip and checks the manifest's revision. It
 * then takes the content entries either from the decrypted inner zip or from the outer zip, and
 * requires them to match the expected map byte for byte. snapshotContentHash and
 * stableTaskSnapshotJson give order-independent or blank-free views of snapshot data.
 */
package com.example.calendarapp.core.data.backup

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

private val verificationJson = Json { ignoreUnknownKeys = true }

fun snapshotContentHash(entries: Map<String, ByteArray>): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // Sorting the paths makes the hash independent of the map's iteration order.
    for ((path, content) in entries.toSortedMap()) {
        // JSON bodies are hashed in canonical form, so reordered object keys give the same hash.
        val canonical = if (path.endsWith(".json")) {
            canonicalJson(Json.parseToJsonElement(content.decodeToString())).toString()
                .toByteArray()
        } else {
            content
        }
        val pathBytes = path.toByteArray()
        // Each path and body gets a 4-byte big-endian length prefix, so path "a" with body "bc"
        // cannot collide with path "ab" with body "c".
        digest.update(ByteBuffer.allocate(4).putInt(pathBytes.size).array())
        digest.update(pathBytes)
        digest.update(ByteBuffer.allocate(4).putInt(canonical.size).array())
        digest.update(canonical)
    }
    // 32 digest bytes become 64 lowercase hex characters.
    return digest.digest().joinToString(separator = "") { byte ->
        "%02x".format(byte)
    }
}

/**
 * Object keys are sorted at every depth, while array element order is kept.
 */
private fun canonicalJson(value: JsonElement): JsonElement = when (value) {
    is JsonObject -> JsonObject(value.toSortedMap().mapValues { canonicalJson(it.value) })
    is JsonArray -> JsonArray(value.map(::canonicalJson))
    else -> value
}

fun verifySnapshotArchive(
    archive: File,
    password: String,
    expected: Map<String, ByteArray>,
    revision: Long
) {
    val outer = archive.inputStream().use(::readZipEntries)
    val manifest = verificationJson.decodeFromString(
        BackupManifest.serializer(),
        requireNotNull(outer["manifest.json"]).decodeToString()
    )
    // The revision is checked before any decryption, so a stale archive fails without using the
    // password.
    check(manifest.localDataRevision == revision) { "Версия данных архива не совпадает с исходной копией." }
    val content = if (manifest.encrypted) {
        val payload = requireNotNull(outer["encrypted/payload.bin"])
        ByteArrayInputStream(
            BackupArchiveCrypto.decrypt(
                payload,
                requireNotNull(manifest.encryption),
                password
            )
        ).use(::readZipEntries)
    } else {
        // Unencrypted archives hold the content next to the manifest, so only the manifest is
        // dropped.
        outer - "manifest.json"
    }
    // Equal key sets reject both missing and extra entries, and contentEquals compares the bytes
    // rather than the array references.
    check(content.keys == expected.keys && expected.all { (path, bytes) ->
        content.getValue(path).contentEquals(bytes)
    }) { "Проверка содержимого локальной копии не пройдена." }
}

/**
 * Directory entries are skipped, and each file entry is read fully into memory.
 */
private fun readZipEntries(input: InputStream): Map<String, ByteArray> =
    ZipInputStream(if (input is BufferedInputStream) input else BufferedInputStream(input))
        .use { zip ->
            buildMap {
                while (true) {
                    val entryDescriptor = zip.nextEntry ?: break
                    if (!entryDescriptor.isDirectory) {
                        // A repeated name fails the read instead of letting the later entry
                        // overwrite the earlier one.
                        check(!containsKey(entryDescriptor.name)) {
                            "Повторяющаяся запись в архиве."
                        }
                        put(entryDescriptor.name, zip.readBytes())
                    }
                    zip.closeEntry()
                }
            }
        }

/**
 * Items whose text is missing or blank are dropped. Input without a "lists" array comes back as
 * the same string, not re-serialized. A non-object root or list throws a ClassCastException.
 */
fun stableTaskSnapshotJson(raw: String): String {
    val root = Json.parseToJsonElement(raw) as JsonObject
    val lists = root["lists"] as? JsonArray ?: return raw
    val stableLists = lists.map { listJson ->
        val obj = listJson as JsonObject
        val items = obj["items"] as? JsonArray ?: return@map obj
        val stableItems = items.filter { item ->
            (item as JsonObject)["text"]?.jsonPrimitive?.content?.isNotBlank() == true
        }
        // Adding the pair replaces the existing "items" value and keeps the other keys.
        JsonObject(obj + ("items" to JsonArray(stableItems)))
    }
    return JsonObject(root + ("lists" to JsonArray(stableLists))).toString()
}
