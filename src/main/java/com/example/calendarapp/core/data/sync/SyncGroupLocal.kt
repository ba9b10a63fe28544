/*
 * Keeps this device's sync-group state as files under the app's no-backup directory: the active
 * group id, each group's folder, and one staged group creation. Every id is checked against the
 * S-number pattern before it is used in a path. Group S1 is the default and lives at the root. A
 * staged creation pairs a text metadata file with a binary payload; stageCreation writes both,
 * pendingCreation reads them back, and clearPendingCreation removes them.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context
import java.io.File
import java.io.FileNotFoundException
import kotlin.text.Regex

object SyncGroupLocal {
    /**
     * Matches "S12" but not "S0" or "S01", because there are no leading zeros after S.
     */
    private val groupPattern = Regex("S[1-9][0-9]*")

    fun validate(id: String) {
        require(groupPattern.matches(id)) { "Некорректный номер синхронизации." }
    }

    private fun root(context: Context) = File(context.noBackupFilesDir, "cloud-sync")

    fun activeId(context: Context): String {
        val file = File(root(context), "active-group.txt")
        // With no selection saved yet, the default group is used.
        if (!file.exists()) return "S1"
        return file.readText().also(::validate)
    }

    fun directory(context: Context, id: String = activeId(context)): File {
        validate(id)
        // S1 maps to cloud-sync itself; for example, S3 maps to cloud-sync/groups/S3.
        return if (id == "S1") root(context) else File(root(context), "groups/$id")
    }

    fun select(context: Context, id: String) {
        validate(id)
        SyncLocalStore.atomicWrite(File(root(context), "active-group.txt"), id.toByteArray(Charsets.UTF_8))
    }

    @Throws(FileNotFoundException::class)
    fun pendingCreation(context: Context): PendingGroupCreation? {
        val metaFile = File(root(context), "pending-group.txt")
        if (!metaFile.exists()) return null
        val lines = metaFile.readLines()
        // A 2-line file gives an empty name and passwordProtected true; stageCreation always
        // writes 4 lines.
        require(lines.size == 2 || lines.size == 4)
        validate(lines[0])
        // Accepts 36 characters of lowercase hex and hyphens, the usual text form of a UUID.
        require(lines[1].matches(Regex("[a-f0-9-]{36}")))
        return PendingGroupCreation(
            group = lines[0],
            packetId = lines[1],
            bytes = File(root(context), "pending-group.bin").readBytes(),
            name = lines.getOrElse(2) { "" },
            passwordProtected = lines.getOrElse(3) { "true" }.toBooleanStrict()
        )
    }

    fun stageCreation(
        context: Context,
        group: String,
        packetId: String,
        bytes: ByteArray,
        name: String,
        passwordProtected: Boolean
    ) {
        validate(group)
        require(packetId.matches(Regex("[a-f0-9-]{36}")))
        require(name.length <= 60 && name.none { it == '\n' || it == '\r' })
        // The payload is written before the metadata, so once the metadata file exists, its
        // payload has already been written.
        SyncLocalStore.atomicWrite(File(root(context), "pending-group.bin"), bytes)
        SyncLocalStore.atomicWrite(
            File(root(context), "pending-group.txt"),
            "$group\n$packetId\n$name\n$passwordProtected".toByteArray(Charsets.UTF_8)
        )
    }

    fun clearPendingCreation(context: Context) {
        File(root(context), "pending-group.txt").delete()
        File(root(context), "pending-group.bin").delete()
    }

}
