/*
 * Keeps backup archives in one directory, with a JSON index that names at most two of them.
 * publish writes and verifies a new archive under a random name, renames it into place, then
 * atomically replaces the index so it lists the new archive plus the previous good one. After that
 * it deletes other archive and index files. latest returns the first index entry whose archive
 * still matches its stored hash.
 */
package com.example.calendarapp.core.data.backup

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.serialization.json.Json

class RollingBackupStore(
    private val directory: File
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val indexFile get() = File(directory, "latest.json")

    /**
     * The newest entry wins; if its archive is missing or its hash differs, the previous entry is
     * used; null when neither matches or the index cannot be read.
     */
    fun latest(): RollingBackupGeneration? = readIndex()
        ?.let { index -> listOfNotNull(index.latest, index.previous).firstOrNull(::isVerified) }

    fun file(generation: RollingBackupGeneration): File {
        // Only names of the form publish creates pass, and they contain no slash, so an index
        // entry cannot point outside the directory; any other name throws
        // IllegalArgumentException.
        require(generation.fileName.matches(Regex("""latest-[a-f0-9-]+\.calendarbackup""")))
        return File(directory, generation.fileName)
    }

    fun publish(
        dataRevision: Long,
        contentHash: String,
        createdAt: Long,
        write: (File) -> Unit,
        verify: (File) -> Unit,
    ): RollingBackupGeneration {
        check(directory.isDirectory || directory.mkdirs()) { "Не удалось создать папку локальной копии." }
        val suffix = UUID.randomUUID().toString()
        val temporary = File(directory, "latest-$suffix.tmp")
        val target = File(directory, "latest-$suffix.calendarbackup")
        val indexTemporary = File(directory, "index-$suffix.tmp")
        try {
            write(temporary)
            verify(temporary)
            val generation = RollingBackupGeneration(
                fileName = target.name,
                dataRevision = dataRevision,
                contentHash = contentHash,
                archiveHash = sha256(temporary),
                createdAt = createdAt,
            )
            // Read before the new index is written, so the last verified generation becomes the
            // fallback entry beside the new one.
            val previous = latest()
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
            val index = RollingBackupIndex(generation, previous)
            val encoded = json.encodeToString(RollingBackupIndex.serializer(), index).toByteArray(Charsets.UTF_8)
            FileOutputStream(indexTemporary).use {
                it.write(encoded)
                // Syncs the bytes to disk before the rename so the renamed index holds the full
                // content.
                it.fd.sync()
            }
            Files.move(indexTemporary.toPath(), indexFile.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            // Remove stale archives and index files that are no longer referenced by the index.
            val keep = setOfNotNull(generation.fileName, previous?.fileName, indexFile.name)
            directory.listFiles()?.filter { it.name !in keep && (it.name.startsWith("latest-") || it.name.startsWith("index-")) }?.forEach { runCatching { it.delete() } }
            return generation
        } finally {
            // After a successful publish both files have already been moved, so these deletes do
            // nothing; after a failure they remove leftovers.
            temporary.delete()
            indexTemporary.delete()
        }
    }

    /**
     * Any exception, including a rejected file name, counts as not verified.
     */
    private fun isVerified(generation: RollingBackupGeneration): Boolean = runCatching {
        val archive = file(generation)
        archive.isFile && sha256(archive) == generation.archiveHash
    }.getOrDefault(false)

    private fun readIndex(): RollingBackupIndex? = runCatching {
        if (!indexFile.isFile) return null
        json.decodeFromString(RollingBackupIndex.serializer(), indexFile.readText())
    }.getOrNull()
}
