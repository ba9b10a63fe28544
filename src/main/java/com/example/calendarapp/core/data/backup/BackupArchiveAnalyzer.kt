/*
 * Inspects a backup ZIP chosen by the user and reports its manifest, format compatibility and
 * which data sections can be restored. `analyze` reads the archive once on the IO dispatcher.
 * During that read it keeps `manifest.json`, `crypto.json` and the encrypted payload, and records
 * every file entry name. It then classifies the manifest. For a password-protected archive given a
 * password, it decrypts the payload and swaps the recorded names for those of the inner ZIP.
 * `buildTree` turns the names and the manifest counts into restore nodes, and exceptions inside
 * the read become `Failed` results.
 */
package com.example.calendarapp.core.data.backup

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

object BackupArchiveAnalyzer {

    private const val MANIFEST_PATH = "manifest.json"
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes; a `manifest.json` or `crypto.json` above this throws, and
     * the catch below shows that message.
     */
    private const val MAX_TEXT_ENTRY_BYTES = 2 * 1024 * 1024
    /**
     * Unknown manifest keys are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun analyze(
        context: Context,
        uri: Uri,
        password: String? = null
    ): BackupArchiveAnalysisResult = withContext(Dispatchers.IO) {
        // A null stream becomes `Failed`; an exception thrown by `openInputStream` itself is
        // outside the try below and propagates.
        val input = context.applicationContext.contentResolver.openInputStream(uri)
            ?: return@withContext BackupArchiveAnalysisResult.Failed("Не удалось открыть выбранный файл.")
        try {
            input.use { stream ->
                val names = linkedSetOf<String>()
                var manifestText: String? = null
                var cryptoText: String? = null
                var encryptedPayload: ByteArray? = null

                ZipInputStream(stream.buffered()).use { zip ->
                    while (true) {
                        val entry = zip.nextEntry ?: break
                        if (!entry.isDirectory) {
                            names += entry.name
                            when (entry.name) {
                                // If a name appears twice, the later entry's content overwrites
                                // the earlier one.
                                MANIFEST_PATH -> manifestText = zip.readTextEntry(MAX_TEXT_ENTRY_BYTES)
                                "crypto.json" -> cryptoText = zip.readTextEntry(MAX_TEXT_ENTRY_BYTES)
                                "encrypted/payload.bin" -> {
                                    // Payload cap is 64 MiB (67,108,864 bytes).
                                    encryptedPayload = zip.readBytesEntry(64 * 1024 * 1024)
                                }
                            }
                        }
                        // Skips unread bytes of unmatched entries so the next `nextEntry` starts
                        // at the following header.
                        zip.closeEntry()
                    }
                }

                val manifestPayload = manifestText
                    ?: return@withContext BackupArchiveAnalysisResult.Failed("В архиве не найден manifest.json.")
                // Malformed JSON throws here and ends in the catch, which shows the exception
                // message.
                val manifest = json.decodeFromString<BackupManifest>(manifestPayload)
                val versionStatus = resolveVersionStatus(manifest)
                // Only an encrypted manifest reaches decryption; every other status goes straight
                // to the tree.
                if (versionStatus is BackupVersionStatus.PasswordRequired) {
                    // Trimming makes a whitespace-only password count as none. The result is then
                    // `Success` with an empty tree, letting the caller ask for a password and call
                    // again.
                    val passwordText = password?.trim().orEmpty()
                    if (passwordText.isBlank()) {
                        return@withContext BackupArchiveAnalysisResult.Success(
                            BackupArchiveAnalysis(
                                manifest = manifest,
                                versionStatus = versionStatus,
                                presentEntries = names,
                                tree = emptyList()
                            )
                        )
                    }

                    // The manifest's own encryption block wins; `crypto.json` is parsed only when
                    // the manifest has none.
                    val crypto = manifest.encryption
                        ?: cryptoText?.let { json.decodeFromString<BackupEncryptionInfo>(it) }
                        ?: return@withContext BackupArchiveAnalysisResult.Failed("В архиве нет данных о шифровании.")
                    val passwordPayload = encryptedPayload
                        ?: return@withContext BackupArchiveAnalysisResult.Failed("В архиве нет зашифрованных данных.")
                    // Any exception from decryption, whether a wrong key or corrupt bytes,
                    // collapses into one message.
                    val decrypted = runCatching {
                        BackupArchiveCrypto.decrypt(
                            encryptedBytes = passwordPayload,
                            info = crypto,
                            password = passwordText
                        )
                    }.getOrElse {
                        return@withContext BackupArchiveAnalysisResult.Failed("Пароль не подошёл или архив повреждён.")
                    }
                    // Outer names such as `manifest.json` and `encrypted/payload.bin` are replaced
                    // by the inner archive's names, so `buildTree` checks `data/...` paths found
                    // inside the payload.
                    names.clear()
                    names += readPayloadEntryNames(decrypted)
                }

                BackupArchiveAnalysisResult.Success(
                    BackupArchiveAnalysis(
                        manifest = manifest,
                        versionStatus = versionStatus,
                        presentEntries = names,
                        tree = buildTree(manifest, names)
                    )
                )
            }
        } catch (throwable: Throwable) {
            // A thrown message is preferred, so the size-limit texts from the readers reach the
            // user.
            BackupArchiveAnalysisResult.Failed(
                throwable.message ?: "Не удалось прочитать архив. Возможно, файл повреждён."
            )
        }
    }

    /**
     * Order matters: `encrypted` is tested first, so an encrypted manifest with `formatVersion` 2
     * still reports `PasswordRequired`. Version 1 is the only compatible version, 0 needs
     * migration, and 2 or more is unsupported.
     */
    private fun resolveVersionStatus(manifest: BackupManifest): BackupVersionStatus {
        return when {
            manifest.encrypted -> BackupVersionStatus.PasswordRequired("Архив защищён паролем.")
            manifest.formatVersion > 1 -> BackupVersionStatus.Unsupported("Архив создан более новой версией приложения.")
            manifest.formatVersion < 1 -> BackupVersionStatus.CompatibleWithMigration("Формат архива старее текущего. При импорте понадобится миграция данных.")
            else -> BackupVersionStatus.Compatible("Формат архива совместим.")
        }
    }

    private fun buildTree(manifest: BackupManifest, entries: Set<String>): List<BackupTreeNode> {
        // With duplicate ids the last entry wins; ids absent from the manifest count as 0 through
        // `count`.
        val counts = manifest.entries.associate { it.id to it.count }
        fun count(id: String): Int = counts[id] ?: 0
        fun exists(path: String): Boolean = path in entries
        // A null reason means the file is present; the text explains a missing file only.
        fun status(path: String): String? = if (exists(path)) null else "Нет данных в архиве"

        val appearance = exists("data/app_settings.json")
        val common = exists("data/app_settings.json")
        val eventsSettings = exists("data/holiday_settings.json")
        val calendarsFile = exists("data/calendars.json")
        val tasksFile = exists("data/tasks.json")
        val schedulesFile = exists("data/schedules.json")
        val dynamicFile = exists("data/calendar_dynamic_data.json")
        val syncVariantsFile = exists("data/sync_variants.json")

        // Appearance and common both depend on `app_settings.json` and always show count 1. The
        // events child shows 1 or 0 depending on its file.
        val settingsChildren = listOf(
            BackupTreeNode("settings.appearance", "Оформление", "Шапка, фон сетки и визуальные параметры", count = 1, disabledReason = status("data/app_settings.json"), enabled = appearance),
            BackupTreeNode("settings.common", "Общие настройки", "Тема, шрифт, масштаб, иконка приложения", count = 1, disabledReason = status("data/app_settings.json"), enabled = common),
            BackupTreeNode("settings.events", "Настройки событий", "Праздники и источники событий", count = if (eventsSettings) 1 else 0, disabledReason = status("data/holiday_settings.json"), enabled = eventsSettings)
        )
        // Notes and reminders need both the dynamic file and a positive manifest count. For
        // example, the file is present but "notes" is 0: the node is disabled, yet its reason
        // stays null because `status` only checks the file.
        val calendarChildren = listOf(
            BackupTreeNode("calendars.definitions", "Календари", "Типы, цвета, расчёты и параметры календарей", count("calendars"), calendarsFile, status("data/calendars.json")),
            BackupTreeNode("calendars.notes", "Заметки", "Тексты заметок по датам", count("notes"), dynamicFile && count("notes") > 0, status("data/calendar_dynamic_data.json")),
            BackupTreeNode("calendars.reminders", "Напоминания", "Разовые и повторяющиеся напоминания", count("reminders"), dynamicFile && count("reminders") > 0, status("data/calendar_dynamic_data.json")),
            BackupTreeNode("calendars.extra", "Расчёты и отметки", "Циклы, смены, отпуска и дополнительные данные", count("calendars"), dynamicFile, status("data/calendar_dynamic_data.json"))
        )

        // Parent nodes "settings" and "calendars" are enabled when at least one child is; their
        // counts come from the manifest, not from the children.
        return listOf(
            BackupTreeNode(
                "sync.variants",
                "Сохранённые варианты конфликтов",
                "После восстановления доступны в разделе синхронизации",
                if (syncVariantsFile) 1 else 0,
                syncVariantsFile,
                status("data/sync_variants.json")
            ),
            BackupTreeNode("settings", "Настройки", children = settingsChildren, count = count("settings"), enabled = settingsChildren.any { it.enabled }, disabledReason = if (settingsChildren.any { it.enabled }) null else "Нет данных в архиве"),
            BackupTreeNode("calendars", "Календари", children = calendarChildren, count = count("calendars"), enabled = calendarChildren.any { it.enabled }, disabledReason = if (calendarChildren.any { it.enabled }) null else "Нет данных в архиве"),
            BackupTreeNode("tasks", "Задачи", "Все вкладки задач", count("tasks"), tasksFile, status("data/tasks.json")),
            BackupTreeNode("schedules", "Расписания", "Все пользовательские расписания", count("schedules"), schedulesFile, status("data/schedules.json")),
            BackupTreeNode("events", "События", "Дни рождения, праздники и настройки событий", count("events"), dynamicFile && count("events") > 0, status("data/calendar_dynamic_data.json")),
            BackupTreeNode("cooking", "Готовка", "Блюда и план готовки", count("cooking"), dynamicFile && count("cooking") > 0, status("data/calendar_dynamic_data.json"))
        )
    }

    /**
     * Reads until `read` returns 0 or less. The limit is checked before appending, so exactly
     * 2,097,152 bytes pass, and one more byte throws before it is stored. Bytes are decoded as
     * UTF-8.
     */
    private fun ZipInputStream.readTextEntry(maxBytes: Int): String {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        val output = mutableListOf<Byte>()
        while (true) {
            val count = read(buffer)
            if (count <= 0) break
            if (output.size + count > maxBytes) {
                throw IllegalStateException("Служебный файл архива слишком большой.")
            }
            for (index in 0 until count) output.add(buffer[index])
        }
        return output.toByteArray().toString(Charsets.UTF_8)
    }

    /**
     * Same loop as `readTextEntry`, but collects into a `ByteArrayOutputStream` and returns raw
     * bytes with its own error text.
     */
    private fun ZipInputStream.readBytesEntry(maxBytes: Int): ByteArray {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        val output = ByteArrayOutputStream()
        while (true) {
            val count = read(buffer)
            if (count <= 0) break
            if (output.size() + count > maxBytes) {
                throw IllegalStateException("Зашифрованные данные архива слишком большие.")
            }
            output.write(buffer, 0, count)
        }
        return output.toByteArray()
    }

    /**
     * Lists only the file names of the decrypted inner ZIP, in archive order without duplicates;
     * entry contents are skipped by `closeEntry`.
     */
    private fun readPayloadEntryNames(payload: ByteArray): Set<String> {
        val names = linkedSetOf<String>()
        ZipInputStream(payload.inputStream()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                if (!entry.isDirectory) {
                    names += entry.name
                }
                zip.closeEntry()
            }
        }
        return names
    }
}
