/*
 * Merges a user-selected subset of a zipped backup into the app's stored calendars, calendar data,
 * tasks, schedules and settings. readArchiveEntries streams the archive into text and image maps,
 * decrypting an inner zip first when the manifest says so. The merge functions then fold imported
 * data into current data by matching on ids or normalized titles, and they report whether anything
 * changed. Every step is gated by the selected ids, such as "calendars.notes", "events" or
 * "settings.appearance", so unselected groups stay as they are. importSelected is the entry point
 * and runs the whole import on the IO dispatcher.
 */
package com.example.calendarapp.core.data.backup

import android.content.Context
import android.net.Uri
import android.util.Log
import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.SchedulesPrefs
import com.example.calendarapp.core.data.TaskItem
import com.example.calendarapp.core.data.TaskListEntry
import com.example.calendarapp.core.data.TasksPrefs
import com.example.calendarapp.core.data.TasksState
import com.example.calendarapp.core.data.decodeCalendarsFromJson
import com.example.calendarapp.core.data.loadCalendars
import com.example.calendarapp.core.data.saveCalendars
import com.example.calendarapp.core.data.createEmptyTaskItem
import com.example.calendarapp.core.data.normalizeTaskItems
import com.example.calendarapp.core.events.HolidaySettings
import com.example.calendarapp.core.events.HolidaySettingsRepository
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.ui.background.CalendarBackgroundFileStorage
import com.example.calendarapp.core.ui.header.HeaderFileStorage
import com.example.calendarapp.core.ui.screens.schedules.UserScheduleDraft
import com.example.calendarapp.core.ui.theme.AppFontOption
import com.example.calendarapp.core.ui.theme.AppThemeMode
import com.example.calendarapp.core.ui.theme.AppUiScaleOption
import com.example.calendarapp.core.ui.theme.CalendarBackgroundSettings
import com.example.calendarapp.core.ui.theme.CalendarBackgroundStyleMode
import com.example.calendarapp.core.ui.theme.HeaderPatternMode
import com.example.calendarapp.core.ui.theme.HeaderStyleMode
import com.example.calendarapp.core.ui.theme.HeaderStyleSettings
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.LocalTime
import java.util.UUID
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

object BackupArchiveImporter {
    private const val TAG = "BackupArchiveImporter"
    /**
     * Size caps for a single archive entry: 8 MiB for JSON text and 12 MiB for an image;
     * readTextEntry and readBytesEntry throw once an entry would pass its cap.
     */
    private const val MAX_TEXT_ENTRY_BYTES = 8 * 1024 * 1024
    private const val MAX_BINARY_ENTRY_BYTES = 12 * 1024 * 1024
    private const val CALENDAR_DATA_PATH = "data/calendar_dynamic_data.json"
    private const val CALENDARS_PATH = "data/calendars.json"
    private const val TASKS_PATH = "data/tasks.json"
    private const val SCHEDULES_PATH = "data/schedules.json"
    private const val APP_SETTINGS_PATH = "data/app_settings.json"
    private const val HOLIDAY_SETTINGS_PATH = "data/holiday_settings.json"
    /**
     * Archive-relative image paths; only these two names are collected as binary entries, and
     * settings refer to them through imagePath.
     */
    private const val HEADER_IMAGE_PATH = "images/header_background.jpg"
    private const val CALENDAR_BACKGROUND_IMAGE_PATH = "images/calendar_background.jpg"
    /**
     * Line placed between an existing note and an imported note for the same date;
     * splitMergedNoteText splits on it to find text that is already merged.
     */
    private const val NOTE_IMPORT_SEPARATOR = "______"
    /**
     * ignoreUnknownKeys lets backups that carry extra fields still decode instead of failing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Moves the whole import, including ZIP reading and preference writes, onto Dispatchers.IO so
     * callers can invoke it from the main thread.
     */
    suspend fun importSelected(
        context: Context,
        uri: Uri,
        selectedIds: Set<String>,
        password: String? = null,
    ): BackupImportResult = withContext(Dispatchers.IO) {
        importSelectedCoroutine(context, uri, password, selectedIds)
    }

    /**
     * Returns true when any selected id touches per-calendar storage: any "calendars." prefix,
     * "events" or "cooking". It returns false on an empty set.
     */
    internal fun shouldImportCalendarData(selectedIds: Set<String>): Boolean = selectedIds.any { selectedId ->
        selectedId.startsWith("calendars.") || selectedId == "events" || selectedId == "cooking"
    }

    /**
     * Merges imported calendar definitions into the current list and builds idMap, which maps each
     * imported id to the id it ends up with locally; mergeCalendarData needs idMap to route data
     * to the right calendar.
     */
    internal fun mergeCalendars(
        current: List<BaseCalendar>,
        imported: List<BaseCalendar>,
        selectedIds: Set<String>,
    ): CalendarMergeResult {
        // With neither definitions nor extra selected, the list is left alone, but idMap is still
        // built so that notes and extras can land on matching local calendars. Unmatched ids map
        // to themselves.
        if (!selectedIds.any { it == "calendars.definitions" || it == "calendars.extra" }) {
            return CalendarMergeResult(
                calendars = current,
                idMap = imported.associate { it.id to (findMatchingCalendar(current, it)?.id ?: it.id) },
                changed = false,
            )
        }

        val result = current.toMutableList()
        var changed = false
        val idMap = mutableMapOf<String, String>()

        imported.forEach { importedCalendar ->
            val existingCalendar = findMatchingCalendar(result, importedCalendar)
            // A matched calendar keeps its local id. A new one keeps its own id unless that id is
            // blank or already taken, in which case it gets a fresh random id.
            val targetId = existingCalendar?.id ?: uniqueCalendarId(
                preferred = importedCalendar.id,
                existingIds = result.map { it.id }.toSet(),
            )
            idMap[importedCalendar.id] = targetId

            // New calendars are always added; existing ones are overwritten only when
            // "calendars.definitions" is selected, and only if the content actually differs.
            if (existingCalendar == null) {
                result += importedCalendar.withId(targetId)
                changed = true
            } else if (selectedIds.contains("calendars.definitions")) {
                val mergedCalendar = importedCalendar.withId(targetId)
                val index = result.indexOfFirst { it.id == existingCalendar.id }
                if (index >= 0 && result[index] != mergedCalendar) {
                    result[index] = mergedCalendar
                    changed = true
                }
            }
        }

        return CalendarMergeResult(result, idMap, changed)
    }

    /**
     * Merges per-calendar notes and extra maps into a copy of current, keyed through idMap. The
     * returned flag tells the caller whether a save is needed.
     */
    internal fun mergeCalendarData(
        current: CalendarDataStorage.CalendarDataMap,
        imported: CalendarDataStorage.CalendarDataMap,
        idMap: Map<String, String>,
        selectedIds: Set<String>,
    ): CalendarDataMergeResult {
        // Copies every entry's notes list and extra map into new mutable collections, so the edits
        // below never change the lists held by current.
        val mergedMap = CalendarDataStorage.CalendarDataMap(
            calendars = current.calendars.mapValues { (_, entry) ->
                entry.copy(
                    notes = entry.notes.toMutableList(),
                    extra = entry.extra.toMutableMap(),
                )
            }.toMutableMap(),
        )
        var changed = false

        imported.calendars.forEach { (importedId, importedEntry) ->
            val targetId = idMap[importedId] ?: importedId
            // An imported calendar with no local data gets an empty entry; this alone counts as a
            // change even if nothing is merged into it afterwards.
            val targetEntry = mergedMap.calendars.getOrPut(targetId) {
                changed = true
                CalendarDataStorage.CalendarEntry()
            }

            if (selectedIds.contains("calendars.notes")) {
                importedEntry.notes.forEach { importedNote ->
                    if (importedNote.text.isBlank()) return@forEach
                    // Notes are matched by date only; a date with no note gets the imported note
                    // as it is.
                    val existingIndex = targetEntry.notes.indexOfFirst { note -> note.date == importedNote.date }
                    if (existingIndex < 0) {
                        targetEntry.notes += importedNote
                        changed = true
                    } else {
                        val existingNote = targetEntry.notes[existingIndex]
                        // Same date, different text: the imported text is appended unless it
                        // already appears as one of the separator-delimited segments. Importing
                        // the same backup twice therefore does not duplicate text.
                        if (existingNote.text != importedNote.text && !splitMergedNoteText(existingNote.text).contains(importedNote.text.trim())) {
                            targetEntry.notes[existingIndex] = existingNote.copy(
                                text = mergeNoteText(existingNote.text, importedNote.text),
                            )
                            changed = true
                        }
                    }
                }
            }

            // Builds the merged extra map, with each key allowed or refused by its selection flag;
            // the entry is rewritten only if the result differs.
            val importedExtra = mergeExtra(
                current = targetEntry.extra,
                imported = importedEntry.extra,
                importReminders = selectedIds.contains("calendars.reminders"),
                importExtra = selectedIds.contains("calendars.extra"),
                importEvents = selectedIds.contains("events"),
                importCooking = selectedIds.contains("cooking"),
            )
            if (importedExtra != targetEntry.extra) {
                targetEntry.extra.clear()
                targetEntry.extra.putAll(importedExtra)
                changed = true
            }
            mergedMap.calendars[targetId] = targetEntry
        }

        return CalendarDataMergeResult(mergedMap, changed)
    }

    /**
     * Joins the trimmed texts around the separator, one per line. Example: current "Buy milk\n"
     * and imported " Call dentist " give "Buy milk\n______\nCall dentist". A blank part is
     * dropped, so a blank current text yields "______\nCall dentist".
     */
    private fun mergeNoteText(current: String, imported: String): String = listOf(current.trimEnd(), NOTE_IMPORT_SEPARATOR, imported.trim())
        .filter(String::isNotBlank)
        .joinToString(separator = "\n")

    /**
     * Inverse of mergeNoteText for duplicate detection: "Buy milk\n______\nCall dentist" splits
     * into ["Buy milk", "Call dentist"].
     */
    private fun splitMergedNoteText(text: String): List<String> = text
        .split(NOTE_IMPORT_SEPARATOR)
        .map { it.trim() }
        .filter(String::isNotBlank)

    /**
     * Starts from current and applies imported keys by category: reminders, cooking keys and event
     * keys each have their own flag, and every other key falls under importExtra.
     */
    private fun mergeExtra(
        current: Map<String, String>,
        imported: Map<String, String>,
        importReminders: Boolean,
        importExtra: Boolean,
        importEvents: Boolean,
        importCooking: Boolean,
    ): Map<String, String> {
        val result = current.toMutableMap()
        imported.forEach { (key, value) ->
            val allowed = when (key) {
                "reminders" -> importReminders
                "cookingRecipes", "cookingPlan", "cookingRecipesSeeded" -> importCooking
                "holidays", "birthdays", "birthdaysDeviceCalendar" -> importEvents
                else -> importExtra
            }
            // Blank imported values are ignored, so an import can add or replace a key but never
            // clears one.
            if (allowed && value.isNotBlank()) {
                // Reminders are merged element by element through BackupJsonMerge with the listed
                // identity fields; every other allowed key replaces the current value as a whole.
                if (key == "reminders") {
                    result[key] = BackupJsonMerge.mergeJsonArrayByIdentity(
                        currentRaw = result[key],
                        importedRaw = value,
                        identityKeys = listOf("title", "startDate", "time", "repeatMode", "description"),
                    )
                } else {
                    result[key] = value
                }
            }
        }
        return result
    }

    /**
     * Decodes the imported task state, merges only its lists into the current state and writes it
     * back only when the lists changed. Blank input returns false without reading preferences.
     */
    internal suspend fun mergeTasks(context: Context, raw: String): Boolean {
        if (raw.isBlank()) return false
        val importedState = TasksPrefs.decodeStateFromJson(raw)
        val currentState = TasksPrefs.stateFlow(context).first()
        val mergedLists = mergeTaskLists(currentState, importedState)
        if (mergedLists == currentState.lists) return false
        TasksPrefs.setState(context, currentState.copy(lists = mergedLists))
        return true
    }

    /**
     * Matches each imported list first by id, then by normalized title. A matched list takes the
     * imported list's fields but keeps the local id and gets merged items; an unmatched list is
     * appended.
     */
    internal fun mergeTaskLists(
        current: TasksState,
        imported: TasksState,
    ): List<TaskListEntry> {
        val result = current.lists.toMutableList()
        imported.lists.forEach { importedList ->
            val existingIndex = result.indexOfFirst { it.id == importedList.id }
                .takeIf { it >= 0 }
                ?: result.indexOfFirst { existingList ->
                    BackupJsonMerge.normalizeIdentity(existingList.title) == BackupJsonMerge.normalizeIdentity(importedList.title)
                }
            if (existingIndex < 0) {
                result += importedList
                return@forEach
            }

            val existingList = result[existingIndex]
            result[existingIndex] = importedList.copy(
                id = existingList.id,
                items = mergeTaskItems(existingList.items, importedList.items),
            )
        }
        return result
    }

    /**
     * Imported non-blank items come first, followed by current items whose normalized text has not
     * been seen. Example: imported ["Milk", ""] and current ["Bread", "Milk"] give ["Milk",
     * "Bread"] plus one trailing blank item before normalizeTaskItems runs.
     */
    private fun mergeTaskItems(
        currentItems: List<TaskItem>,
        importedItems: List<TaskItem>,
    ): List<TaskItem> {
        val result = importedItems.filter { it.text.isNotBlank() }.toMutableList()
        // seen also collects current items as they are added, so duplicates among current items
        // collapse as well.
        val seen = result.map { BackupJsonMerge.normalizeIdentity(it.text) }.toMutableSet()
        currentItems
            .filter { it.text.isNotBlank() }
            .forEach { item ->
                val identity = BackupJsonMerge.normalizeIdentity(item.text)
                if (identity !in seen) {
                    result += item
                    seen += identity
                }
            }

        // Carries over the last blank item, unchecked, or appends a fresh empty one.
        val allItems = importedItems + currentItems
        val lastEmptyItem = allItems.lastOrNull { it.text.isBlank() }
        return normalizeTaskItems(result + (lastEmptyItem?.copy(isChecked = false) ?: createEmptyTaskItem()))
    }

    /**
     * Appends only imported schedules whose identity key (normalized title, type, week count,
     * custom period) is not already present; current schedules are never modified.
     */
    internal suspend fun mergeSchedules(context: Context, raw: String): Boolean {
        if (raw.isBlank()) return false
        val importedSchedules = SchedulesPrefs.decodeSchedulesFromJson(raw)
        val currentSchedules = SchedulesPrefs.getSchedules(context)

        val existingKeys = currentSchedules.map { it.identityKey() }.toSet()
        val mergedSchedules = currentSchedules + importedSchedules.filterNot { it.identityKey() in existingKeys }

        // Items are only ever appended, so an unchanged size means nothing new was added and the
        // write is skipped.
        if (mergedSchedules.size == currentSchedules.size) return false
        SchedulesPrefs.setSchedules(context, mergedSchedules)
        return true
    }

    /**
     * Applies decoded app settings group by group. A decode failure is logged and returns false;
     * selecting a group counts as a change even if the values are the same.
     */
    internal suspend fun importAppSettings(
        context: Context,
        raw: String,
        imageEntries: Map<String, ByteArray>,
        selectedIds: Set<String>,
    ): Boolean {
        if (raw.isBlank()) return false
        val settings = runCatching {
            json.decodeFromString(BackupAppSettings.serializer(), raw)
        }.onFailure { error ->
            Log.e(TAG, "Failed to decode app settings from backup", error)
        }.getOrNull() ?: return false

        var changed = false

        if (selectedIds.contains("settings.common")) {
            AppSettingsPrefs.setThemeMode(context, AppThemeMode.fromStorageValue(settings.themeMode))
            AppSettingsPrefs.setAppFont(context, AppFontOption.fromStorageValue(settings.appFont))
            AppSettingsPrefs.setUiScale(context, AppUiScaleOption.fromStorageValue(settings.uiScale))
            AppSettingsPrefs.setCalendarTileRoundness(context, settings.calendarTileRoundness)
            AppSettingsPrefs.setTaskFabEnabled(context, settings.taskFabEnabled)
            AppSettingsPrefs.setBottomBarIconsEnabled(context, settings.bottomBarIconsEnabled)
            AppSettingsPrefs.setLauncherIconId(context, settings.launcherIconId)
            // A femaleNotificationTime that fails LocalTime.parse is ignored, and the stored time
            // stays as it was; the other common settings are still applied.
            runCatching {
                AppSettingsPrefs.setFemaleNotificationTime(context, LocalTime.parse(settings.femaleNotificationTime))
            }
            changed = true
        }

        if (selectedIds.contains("settings.appearance")) {
            // imagePath is looked up among the archive's image entries; when present, the bytes
            // are saved locally and the returned id is used. A missing path or entry gives a null
            // id, and the conversion below then moves off the File style.
            val headerImageId = settings.appearance.header.imagePath
                ?.let(imageEntries::get)
                ?.let { HeaderFileStorage.saveJpegBytes(context, it) }
            val backgroundImageId = settings.appearance.calendarBackground.imagePath
                ?.let(imageEntries::get)
                ?.let { CalendarBackgroundFileStorage.saveJpegBytes(context, it) }

            AppSettingsPrefs.setHeaderStyleSettings(
                context = context,
                settings = settings.appearance.header.toHeaderStyleSettings(headerImageId),
            )
            AppSettingsPrefs.setCalendarBackgroundSettings(
                context = context,
                settings = settings.appearance.calendarBackground.toCalendarBackgroundSettings(backgroundImageId),
            )
            AppSettingsPrefs.setWeekdayHeaderEnabled(context, settings.weekdayHeaderEnabled)
            changed = true
        }

        return changed
    }

    /**
     * Replaces holiday settings as a whole when "settings.events" is selected. Blank or
     * undecodable JSON returns false without logging.
     */
    internal suspend fun importHolidaySettings(
        context: Context,
        raw: String,
        selectedIds: Set<String>,
    ): Boolean {
        if (!selectedIds.contains("settings.events")) return false
        if (raw.isBlank()) return false
        val settings = runCatching {
            json.decodeFromString(HolidaySettings.serializer(), raw)
        }.getOrNull() ?: return false
        HolidaySettingsRepository.setSettings(context, settings)
        return true
    }

    /**
     * Reads the archive at uri and returns its data text and image entries, or null when the
     * stream cannot be opened or any step throws. A missing password, missing crypto data, a
     * decryption error or an oversized entry all end up as null.
     */
    internal fun readArchiveEntries(
        context: Context,
        uri: Uri,
        password: String?,
    ): ArchiveEntries? {
        val input = context.contentResolver.openInputStream(uri) ?: return null
        return runCatching {
            // use closes the source stream whether the read finishes normally or throws.
            input.use { sourceInput ->
            val plainEntries = mutableMapOf<String, String>()
            val plainImages = mutableMapOf<String, ByteArray>()
            var manifestText: String? = null
            var cryptoText: String? = null
            var encryptedPayload: ByteArray? = null
            ZipInputStream(sourceInput.buffered()).use { zipInput ->
                while (true) {
                    val entry = zipInput.nextEntry ?: break
                    if (!entry.isDirectory) {
                        when {
                            entry.name == "manifest.json" -> manifestText = zipInput.readTextEntry(MAX_TEXT_ENTRY_BYTES)
                            entry.name == "crypto.json" -> cryptoText = zipInput.readTextEntry(MAX_TEXT_ENTRY_BYTES)
                            // The encrypted payload gets a 64 MiB cap, larger than the plain
                            // entries, because it holds a whole inner archive.
                            entry.name == "encrypted/payload.bin" -> encryptedPayload = zipInput.readBytesEntry(64 * 1024 * 1024)
                            entry.name.startsWith("data/") -> {
                                // sync_variants.json gets a 32 MiB cap; every other data entry
                                // keeps the 8 MiB text cap.
                                val entryLimit = if (entry.name == "data/sync_variants.json") {
                                    32 * 1024 * 1024
                                } else {
                                    MAX_TEXT_ENTRY_BYTES
                                }
                                plainEntries[entry.name] = zipInput.readTextEntry(entryLimit)
                            }
                            // Entries that are not data files or one of the two known images are
                            // skipped without being read.
                            entry.name in setOf(HEADER_IMAGE_PATH, CALENDAR_BACKGROUND_IMAGE_PATH) -> {
                                plainImages[entry.name] = zipInput.readBytesEntry(MAX_BINARY_ENTRY_BYTES)
                            }
                        }
                    }
                    zipInput.closeEntry()
                }
            }

            val manifest = manifestText?.let { json.decodeFromString(BackupManifest.serializer(), it) }
            // For an encrypted archive, the outer plain entries are discarded and the result comes
            // only from the decrypted inner zip. Without a manifest, or with encrypted false, the
            // plain entries are returned.
            if (manifest?.encrypted == true) {
                // The password is trimmed, so surrounding spaces typed by the user do not affect
                // decryption; a password made of only spaces counts as missing.
                val safePassword = password?.trim().orEmpty()
                if (safePassword.isBlank()) {
                    throw IllegalStateException("Для восстановления нужен пароль архива.")
                }
                // Encryption parameters from the manifest take precedence over crypto.json; if
                // both are absent, the read fails.
                val encryptionInfo = manifest.encryption
                    ?: cryptoText?.let { json.decodeFromString(BackupEncryptionInfo.serializer(), it) }
                    ?: throw IllegalStateException("В архиве нет данных о шифровании.")
                val payload = encryptedPayload
                    ?: throw IllegalStateException("В архиве нет зашифрованных данных.")
                val zipArchive = BackupArchiveCrypto.decrypt(payload, encryptionInfo, safePassword)
                return@use readPlainZipEntries(zipArchive)
            }

            ArchiveEntries(
                textEntries = plainEntries,
                binaryEntries = plainImages,
            )
            }
        }.getOrNull()
    }

    /**
     * Parses the decrypted zip bytes with the same entry rules and caps as the outer archive, but
     * it ignores manifest, crypto and payload entries.
     */
    private fun readPlainZipEntries(zipArchive: ByteArray): ArchiveEntries {
        val plainEntries = mutableMapOf<String, String>()
        val plainImages = mutableMapOf<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(zipArchive)).use { zipInput ->
            while (true) {
                val entry = zipInput.nextEntry ?: break
                if (!entry.isDirectory) {
                    when {
                        entry.name.startsWith("data/") -> {
                            val entryLimit = if (entry.name == "data/sync_variants.json") {
                                32 * 1024 * 1024
                            } else {
                                MAX_TEXT_ENTRY_BYTES
                            }
                            plainEntries[entry.name] = zipInput.readTextEntry(entryLimit)
                        }
                        entry.name in setOf(HEADER_IMAGE_PATH, CALENDAR_BACKGROUND_IMAGE_PATH) -> {
                            plainImages[entry.name] = zipInput.readBytesEntry(MAX_BINARY_ENTRY_BYTES)
                        }
                    }
                }
                zipInput.closeEntry()
            }
        }
        return ArchiveEntries(
            textEntries = plainEntries,
            binaryEntries = plainImages,
        )
    }

    /**
     * Reads the current entry in 8 KiB chunks and checks the cap before each write. With an 8 MiB
     * cap, an entry of 8 MiB plus one byte throws on its last chunk. The bytes are decoded as
     * UTF-8 only after the whole entry is read.
     */
    private fun ZipInputStream.readTextEntry(maxBytes: Int): String {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(8 * 1024)
        while (true) {
            val read = read(chunk)
            if (read <= 0) break
            if (buffer.size() + read > maxBytes) {
                throw IllegalStateException("Файл данных в архиве слишком большой.")
            }
            buffer.write(chunk, 0, read)
        }
        return buffer.toString(Charsets.UTF_8.name())
    }

    /**
     * Same chunked, capped read as readTextEntry, but it returns the raw bytes for image entries.
     */
    private fun ZipInputStream.readBytesEntry(maxBytes: Int): ByteArray {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(8 * 1024)
        while (true) {
            val read = read(chunk)
            if (read <= 0) break
            if (buffer.size() + read > maxBytes) {
                throw IllegalStateException("Файл изображения в архиве слишком большой.")
            }
            buffer.write(chunk, 0, read)
        }
        return buffer.toByteArray()
    }

    /**
     * Converts stored header settings. A last-non-file style that decodes to File is replaced by
     * Gradient, and a File style with no imported image falls back to that last-non-file style.
     * Example: styleMode File, lastNonFileStyleMode File and no image give styleMode Gradient.
     */
    private fun BackupHeaderStyleSettings.toHeaderStyleSettings(importedImageId: String?): HeaderStyleSettings {
        val normalizedLastNonFileStyle = HeaderStyleMode.fromStorageValue(lastNonFileStyleMode)
            .takeIf { it != HeaderStyleMode.File }
            ?: HeaderStyleMode.Gradient
        val normalizedStyleMode = HeaderStyleMode.fromStorageValue(styleMode).let { mode ->
            if (mode != HeaderStyleMode.File || !importedImageId.isNullOrBlank()) mode else normalizedLastNonFileStyle
        }
        return HeaderStyleSettings(
            styleMode = normalizedStyleMode,
            lastNonFileStyleMode = normalizedLastNonFileStyle,
            patternMode = HeaderPatternMode.fromStorageValue(patternMode),
            solidColorHex = solidColorHex,
            gradientStartColorHex = gradientStartColorHex,
            gradientEndColorHex = gradientEndColorHex,
            gradientMidpoint = gradientMidpoint,
            gradientSoftness = gradientSoftness,
            gradientAngleDegrees = gradientAngleDegrees,
            headerTextColorHex = headerTextColorHex,
            headerButtonsColorHex = headerButtonsColorHex,
            fileImageId = importedImageId,
            fileIsDarkBackground = fileIsDarkBackground,
        )
    }

    /**
     * Same style fallback as the header conversion: the File mode is kept only when an imported
     * image id exists, and the last-non-file style is never File.
     */
    private fun BackupCalendarBackgroundSettings.toCalendarBackgroundSettings(importedImageId: String?): CalendarBackgroundSettings {
        val normalizedLastNonFileStyle = CalendarBackgroundStyleMode.fromStorageValue(lastNonFileStyleMode)
            .takeIf { it != CalendarBackgroundStyleMode.File }
            ?: CalendarBackgroundStyleMode.Gradient
        val normalizedStyleMode = CalendarBackgroundStyleMode.fromStorageValue(styleMode).let { mode ->
            if (mode != CalendarBackgroundStyleMode.File || !importedImageId.isNullOrBlank()) mode else normalizedLastNonFileStyle
        }
        return CalendarBackgroundSettings(
            isEnabled = isEnabled,
            styleMode = normalizedStyleMode,
            lastNonFileStyleMode = normalizedLastNonFileStyle,
            solidColorHex = solidColorHex,
            gradientStartColorHex = gradientStartColorHex,
            gradientEndColorHex = gradientEndColorHex,
            gradientMidpoint = gradientMidpoint,
            gradientSoftness = gradientSoftness,
            gradientAngleDegrees = gradientAngleDegrees,
            fileImageId = importedImageId,
            fileScale = fileScale,
            fileRotationDegrees = fileRotationDegrees,
            fileOffsetXFraction = fileOffsetXFraction,
            fileOffsetYFraction = fileOffsetYFraction,
            backgroundAlpha = backgroundAlpha,
            tileAlpha = tileAlpha,
        )
    }

    /**
     * Copies the calendar with a new id for each listed subtype; any other subtype is returned
     * unchanged.
     */
    private fun BaseCalendar.withId(id: String): BaseCalendar = when (this) {
        is com.example.calendarapp.core.models_calendar.MainCalendar -> copy(id = id)
        is com.example.calendarapp.core.models_calendar.FemaleCalendar -> copy(id = id)
        is com.example.calendarapp.core.models_calendar.IntimateCalendar -> copy(id = id)
        is com.example.calendarapp.core.models_calendar.CookingCalendar -> copy(id = id)
        is com.example.calendarapp.core.models_calendar.ScheduleCalendar -> copy(id = id)
        is com.example.calendarapp.core.models_calendar.WorkCalendar -> copy(id = id)
        is com.example.calendarapp.core.models_calendar.FateCalendar -> copy(id = id)
        else -> this
    }

    /**
     * Keeps preferred when it is non-blank and unused; otherwise it draws "calendar-" plus a
     * random UUID, repeating until the id is unused.
     */
    private fun uniqueCalendarId(preferred: String, existingIds: Set<String>): String {
        if (preferred.isNotBlank() && preferred !in existingIds) return preferred
        var nextId: String
        do {
            nextId = "calendar-${UUID.randomUUID()}"
        } while (nextId in existingIds)
        return nextId
    }

    /**
     * Matches by exact id first, then by the same functionType together with an equal normalized
     * title. Two calendars of different types with the same title therefore never match.
     */
    private fun findMatchingCalendar(
        current: List<BaseCalendar>,
        imported: BaseCalendar,
    ): BaseCalendar? {
        return current.firstOrNull { it.id == imported.id }
            ?: current.firstOrNull { candidate ->
                candidate.functionType == imported.functionType &&
                    BackupJsonMerge.normalizeIdentity(candidate.title) == BackupJsonMerge.normalizeIdentity(imported.title)
            }
    }

    /**
     * Joins the schedule fields with "|" into a key used to detect schedules that are already
     * present during import.
     */
    private fun UserScheduleDraft.identityKey(): String = listOf(
        BackupJsonMerge.normalizeIdentity(title),
        type.name,
        weekCount.toString(),
        customPeriod.name,
    ).joinToString(separator = "|")
}
