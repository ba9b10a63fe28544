/*
 * Builds calendar backup archives as ZIP files. It gathers app settings and calendar data, filters
 * calendar entries by export options, and writes either plain entries or one encrypted payload.
 * The public create* functions switch to Dispatchers.IO and hand off to export helpers, while
 * collectFullBackup and currentBackupRevision run inside BackupDataCoordinator.exclusive. All
 * writing goes through writeCollectedBackup or writeCalendarExportArchive. With a non-blank
 * password, the payload entries are zipped in memory, encrypted by BackupArchiveCrypto and stored
 * as encrypted/payload.bin, next to a manifest marked encrypted and crypto.json. Without a
 * password, the manifest comes first and the payload entries follow under data/ and images/.
 */
package com.example.calendarapp.core.data.backup

import android.content.Context
import android.net.Uri

import androidx.datastore.preferences.core.stringPreferencesKey

import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.data.CalendarDataStorage.CalendarDataMap
import com.example.calendarapp.core.data.CalendarDataStorage.CalendarEntry
import com.example.calendarapp.core.data.SchedulesPrefs
import com.example.calendarapp.core.data.TasksState
import com.example.calendarapp.core.data.decodeCalendarsFromJson
import com.example.calendarapp.core.data.calendarDefinitionDataStore
import com.example.calendarapp.core.data.calendarDynamicDataStore
import com.example.calendarapp.core.data.schedulesDataStore
import com.example.calendarapp.core.data.tasksDataStore
import com.example.calendarapp.core.events.HolidaySettings
import com.example.calendarapp.core.events.holidaySettingsDataStore
import com.example.calendarapp.core.ui.background.CalendarBackgroundFileStorage
import com.example.calendarapp.core.ui.header.HeaderFileStorage
import com.example.calendarapp.core.ui.theme.CalendarBackgroundSettings
import com.example.calendarapp.core.ui.theme.HeaderStyleSettings

import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray

object BackupArchiveExporter {
    /**
     * Entry paths inside the archive. Plain archives and the inner encrypted ZIP use the same
     * paths, so a payload holds the same layout whether or not it was encrypted.
     */
    private const val MANIFEST_PATH = "manifest.json"
    private const val CALENDARS_PATH = "data/calendars.json"
    private const val CALENDAR_DATA_PATH = "data/calendar_dynamic_data.json"
    private const val TASKS_PATH = "data/tasks.json"
    private const val SCHEDULES_PATH = "data/schedules.json"
    private const val HOLIDAY_SETTINGS_PATH = "data/holiday_settings.json"
    private const val APP_SETTINGS_PATH = "data/app_settings.json"
    private const val HEADER_IMAGE_PATH = "images/header_background.jpg"
    private const val CALENDAR_BACKGROUND_IMAGE_PATH = "images/calendar_background.jpg"
    /**
     * Values for the backupKind parameter. Manual is the default for both full-backup entry
     * points.
     */
    const val BACKUP_KIND_AUTOMATIC = "automatic"
    const val BACKUP_KIND_MANUAL = "manual"
    const val FILE_EXTENSION = "calendarbackup"
    const val FORMAT_VERSION = 1
    /**
     * The outer container is a ZIP even when encrypted, because the ciphertext is stored as one
     * entry inside it.
     */
    const val MIME_TYPE = "application/zip"

    /**
     * The reminders extra key gets its own option in both filters. In the full-backup filter it is
     * matched before the group key sets.
     */
    private const val KEY_REMINDERS = "reminders"

    /**
     * One Json instance is shared for encoding and decoding. prettyPrint makes archive JSON
     * readable. ignoreUnknownKeys lets decoding succeed when stored JSON has fields the target
     * classes lack.
     */
    internal val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }

    /**
     * Reads the revision through the coordinator, like collectFullBackup, rather than directly.
     */
    internal suspend fun currentBackupRevision(context: Context): Long = BackupDataCoordinator.exclusive {
        context.currentBackupRevision()
    }

    /**
     * Writes a collected backup to a local file. A blank password still produces a plain archive,
     * because writeCollectedBackup trims the password and checks it for emptiness.
     */
    internal fun writeSnapshotFile(
        backup: CollectedBackup,
        outputFile: File,
        password: String,
    ) {
        // The result of mkdirs is ignored. If the directory cannot be created, outputStream throws
        // instead.
        outputFile.parentFile?.mkdirs()
        outputFile.outputStream().use { output ->
            ZipOutputStream(output.buffered()).use { zip ->
                zip.writeCollectedBackup(backup = backup, password = password)
                // The order matters: finish writes the ZIP central directory, and flush pushes the
                // buffered bytes into the FileOutputStream. Only after both does fd.sync force the
                // complete file to disk. Syncing earlier would leave buffered bytes out of the
                // synced data.
                zip.finish()
                zip.flush()
                output.fd.sync()
            }
        }
    }
    /**
     * Full backup written to a content Uri, running on the IO dispatcher.
     */
    suspend fun createFullBackup(
        context: Context,
        outputUri: Uri,
        requestedName: String,
        options: FullBackupOptions = FullBackupOptions(),
        password: String? = null,
        backupKind: String = BACKUP_KIND_MANUAL,
    ): BackupExportResult = withContext(Dispatchers.IO) {
        exportFullBackup(context, requestedName, options, backupKind, outputUri, password)
    }

    /**
     * The stamp has minute precision in 24-hour form, giving names like
     * export_calendar_yyyyMMdd_HHmm.calendarbackup. Two exports in the same minute therefore get
     * the same default name.
     */
    fun defaultArchiveName(now: LocalDateTime = LocalDateTime.now()): String {
        val stamp = now.format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmm"))
        return "export_calendar_${stamp}.$FILE_EXTENSION"
    }

    /**
     * Same as createFullBackup, but the target is a File instead of a Uri.
     */
    suspend fun createFullBackupFile(
        context: Context,
        outputFile: File,
        requestedName: String,
        options: FullBackupOptions = FullBackupOptions(),
        password: String? = null,
        backupKind: String = BACKUP_KIND_MANUAL,
    ): BackupExportResult = withContext(Dispatchers.IO) {
        exportFullBackupFile(context, requestedName, options, backupKind, outputFile, password)
    }

    /**
     * Exports a single calendar chosen by calendarId to a Uri, with the CalendarExportOptions
     * filter.
     */
    suspend fun createCalendarExport(
        context: Context,
        outputUri: Uri,
        requestedName: String,
        calendarId: String,
        options: CalendarExportOptions,
        password: String? = null,
    ): BackupExportResult = withContext(Dispatchers.IO) {
        runCalendarExport(context, calendarId, options, requestedName, outputUri, password)
    }

    /**
     * File-target version of createCalendarExport.
     */
    suspend fun createCalendarExportFile(
        context: Context,
        outputFile: File,
        requestedName: String,
        calendarId: String,
        options: CalendarExportOptions,
        password: String? = null,
    ): BackupExportResult = withContext(Dispatchers.IO) {
        buildCalendarExportFile(context, calendarId, options, requestedName, outputFile, password)
    }

    /**
     * Collects the data of a full backup inside BackupDataCoordinator.exclusive and returns it
     * without writing anything.
     */
    internal suspend fun collectFullBackup(
        context: Context,
        requestedName: String,
        options: FullBackupOptions,
        backupKind: String,
    ): CollectedBackup = BackupDataCoordinator.exclusive {
        runCollectFullBackup(backupKind, context, options, requestedName)
    }

    /**
     * Checks that every stored source used by automatic backups can be decoded and throws if one of
     * them cannot be read.
     */
    internal suspend fun validateAutomaticBackupSources(context: Context) {
        // A missing key yields null, so its check is skipped and an empty store passes. A value
        // that is valid JSON but not an array fails the cast and throws. Otherwise the raw array
        // length is compared with the decoded count, and any difference, such as 3 raw entries
        // versus 2 decoded, is treated as unreadable calendars.
        context.calendarDefinitionDataStore.data.first()[stringPreferencesKey("calendars_json")]?.let { raw ->
            val array = json.parseToJsonElement(raw) as? JsonArray
                ?: error("Не удалось прочитать календари для автоматической копии.")
            val decoded = decodeCalendarsFromJson(raw)
            if (array.size != decoded.size) {
                error("Некоторые календари не удалось прочитать. Предыдущая копия сохранена.")
            }
        }

        // The decoded value is discarded, so only the exception from malformed JSON matters here.
        // Each check reads one snapshot of its DataStore through first().
        context.calendarDynamicDataStore.data.first()[stringPreferencesKey("calendar_data")]?.let { raw ->
            json.decodeFromString<CalendarDataMap>(raw)
        }

        context.tasksDataStore.data.first()[stringPreferencesKey("tasks_state")]?.let { raw ->
            json.decodeFromString<TasksState>(raw)
        }

        // Schedules are validated by SchedulesPrefs instead of decoding into a class here.
        context.schedulesDataStore.data.first()[stringPreferencesKey("schedules_state")]?.let { raw ->
            SchedulesPrefs.validateBackupJson(raw)
        }

        context.holidaySettingsDataStore.data.first()[stringPreferencesKey("holiday_settings")]?.let { raw ->
            json.decodeFromString<HolidaySettings>(raw)
        }
    }

    /**
     * Builds the tree of what a full backup can contain, on the IO dispatcher.
     */
    suspend fun buildFullBackupTree(context: Context): List<BackupTreeNode> = withContext(Dispatchers.IO) {
        runBuildFullBackupTree(context)
    }

    /**
     * Each setting is read once with first(), as a separate read. If settings change during the
     * call, the values can come from different moments. Enum-like settings are stored through
     * their storageValue strings, and the notification time through toString.
     */
    internal suspend fun collectAppSettings(context: Context): BackupAppSettings {
        val headerSettings = AppSettingsPrefs.headerStyleSettingsFlow(context).first()
        val backgroundSettings = AppSettingsPrefs.calendarBackgroundSettingsFlow(context).first()
        // An image path is recorded only when the storage class returns a file for the current
        // fileImageId. Restoring can then tell whether the archive holds an image entry for that
        // appearance.
        return BackupAppSettings(
            themeMode = AppSettingsPrefs.themeModeFlow(context).first().storageValue,
            appFont = AppSettingsPrefs.appFontFlow(context).first().storageValue,
            uiScale = AppSettingsPrefs.uiScaleFlow(context).first().storageValue,
            calendarTileRoundness = AppSettingsPrefs.calendarTileRoundnessFlow(context).first().toFloat(),
            taskFabEnabled = AppSettingsPrefs.taskFabEnabledFlow(context).first(),
            weekdayHeaderEnabled = AppSettingsPrefs.weekdayHeaderEnabledFlow(context).first(),
            bottomBarIconsEnabled = AppSettingsPrefs.bottomBarIconsEnabledFlow(context).first(),
            launcherIconId = AppSettingsPrefs.launcherIconIdFlow(context).first(),
            femaleNotificationTime = AppSettingsPrefs.getFemaleNotificationTime(context).toString(),
            appearance = BackupAppearanceSettings(
                header = headerSettings.toBackupModel(
                    imagePath = HEADER_IMAGE_PATH.takeIf { HeaderFileStorage.getImageFile(context, headerSettings.fileImageId) != null },
                ),
                calendarBackground = backgroundSettings.toBackupModel(
                    imagePath = CALENDAR_BACKGROUND_IMAGE_PATH.takeIf {
                        CalendarBackgroundFileStorage.getImageFile(context, backgroundSettings.fileImageId) != null
                    },
                ),
            ),
        )
    }

    /**
     * Copies every header field one to one. Enum modes are converted to their storageValue strings
     * so the backup JSON holds plain strings.
     */
    private fun HeaderStyleSettings.toBackupModel(imagePath: String?): BackupHeaderStyleSettings = BackupHeaderStyleSettings(
        styleMode = styleMode.storageValue,
        lastNonFileStyleMode = lastNonFileStyleMode.storageValue,
        patternMode = patternMode.storageValue,
        solidColorHex = solidColorHex,
        gradientStartColorHex = gradientStartColorHex,
        gradientEndColorHex = gradientEndColorHex,
        gradientMidpoint = gradientMidpoint,
        gradientSoftness = gradientSoftness,
        gradientAngleDegrees = gradientAngleDegrees,
        headerTextColorHex = headerTextColorHex,
        headerButtonsColorHex = headerButtonsColorHex,
        fileImageId = fileImageId,
        fileIsDarkBackground = fileIsDarkBackground,
        imagePath = imagePath,
    )

    /**
     * Calendar background version of the same one-to-one copy, including the file transform and
     * alpha fields.
     */
    private fun CalendarBackgroundSettings.toBackupModel(imagePath: String?): BackupCalendarBackgroundSettings =
        BackupCalendarBackgroundSettings(
            isEnabled = isEnabled,
            styleMode = styleMode.storageValue,
            lastNonFileStyleMode = lastNonFileStyleMode.storageValue,
            solidColorHex = solidColorHex,
            gradientStartColorHex = gradientStartColorHex,
            gradientEndColorHex = gradientEndColorHex,
            gradientMidpoint = gradientMidpoint,
            gradientSoftness = gradientSoftness,
            gradientAngleDegrees = gradientAngleDegrees,
            fileImageId = fileImageId,
            fileScale = fileScale,
            fileRotationDegrees = fileRotationDegrees,
            fileOffsetXFraction = fileOffsetXFraction,
            fileOffsetYFraction = fileOffsetYFraction,
            backgroundAlpha = backgroundAlpha,
            tileAlpha = tileAlpha,
            imagePath = imagePath,
        )

    /**
     * Text entries are always encoded as UTF-8.
     */
    private fun ZipOutputStream.writeText(path: String, text: String) {
        putNextEntry(ZipEntry(path))
        write(text.toByteArray(Charsets.UTF_8))
        closeEntry()
    }

    /**
     * Missing paths and non-regular files are skipped without creating an entry.
     */
    private fun ZipOutputStream.writeFile(path: String, file: File) {
        if (!file.exists() || !file.isFile) return
        putNextEntry(ZipEntry(path))
        file.inputStream().use { it.copyTo(this) }
        closeEntry()
    }

    /**
     * The password is trimmed first. A null, empty or all-space password writes a plain archive,
     * while " abc " encrypts with "abc".
     */
    internal fun ZipOutputStream.writeCollectedBackup(
        backup: CollectedBackup,
        password: String?,
    ) {
        val normalizedPassword = password?.trim().orEmpty()
        if (normalizedPassword.isNotEmpty()) {
            // The inner ZIP is closed by use before toByteArray is called, so its central
            // directory is included in the bytes that get encrypted.
            val payloadArchive = ByteArrayOutputStream().use { byteOut ->
                ZipOutputStream(byteOut).use { zip ->
                    zip.writePlainBackupEntries(backup)
                }
                byteOut.toByteArray()
            }
            val encrypted = BackupArchiveCrypto.encrypt(payloadArchive, normalizedPassword)
            // The manifest stays readable outside the ciphertext and is marked encrypted with the
            // crypto info. crypto.json holds the same info as a separate entry.
            val manifest = backup.manifest.copy(encrypted = true, encryption = encrypted.info)
            writeText(MANIFEST_PATH, json.encodeToString(manifest))
            writeText("crypto.json", json.encodeToString(encrypted.info))
            writeBytes("encrypted/payload.bin", encrypted.bytes)
        } else {
            // In a plain archive, the manifest entry is written before the data entries.
            writeText(MANIFEST_PATH, json.encodeToString(backup.manifest))
            writePlainBackupEntries(backup)
        }
    }

    /**
     * Builds the path-to-bytes map used by both the plain and encrypted writers. Nullable parts
     * are added only when present. buildMap keeps insertion order, so entries are written in the
     * order listed here.
     */
    internal fun payloadEntries(backup: CollectedBackup): Map<String, ByteArray> {
        return buildMap {
            backup.calendarsJson?.let { put(CALENDARS_PATH, it.toByteArray(Charsets.UTF_8)) }
            backup.calendarDataJson?.let { put(CALENDAR_DATA_PATH, it.toByteArray(Charsets.UTF_8)) }
            // Tasks, schedules, holiday settings and app settings depend on their include flags,
            // not on nullability. App settings are encoded at this point instead of when they are
            // collected.
            if (backup.includeTasks) put(TASKS_PATH, backup.tasksJson.toByteArray(Charsets.UTF_8))
            if (backup.includeSchedules) put(SCHEDULES_PATH, backup.schedulesJson.toByteArray(Charsets.UTF_8))
            if (backup.includeHolidaySettings) put(HOLIDAY_SETTINGS_PATH, backup.holidaySettingsJson.toByteArray(Charsets.UTF_8))
            if (backup.includeAppSettings) put(APP_SETTINGS_PATH, json.encodeToString(backup.appSettings).toByteArray(Charsets.UTF_8))
            backup.headerImageBytes?.let { put(HEADER_IMAGE_PATH, it) }
            backup.calendarBackgroundImageBytes?.let { put(CALENDAR_BACKGROUND_IMAGE_PATH, it) }
            backup.syncVariantsJson?.let { put("data/sync_variants.json", it.toByteArray(Charsets.UTF_8)) }
        }
    }

    /**
     * Used both directly in a plain archive and inside the in-memory ZIP before encryption.
     */
    private fun ZipOutputStream.writePlainBackupEntries(backup: CollectedBackup) {
        payloadEntries(backup).forEach { (path, bytes) -> writeBytes(path, bytes) }
    }

    /**
     * Follows the same plain-or-encrypted pattern as writeCollectedBackup, but with a fixed entry
     * set. Calendars and calendar data are always written, and schedules and holiday settings only
     * when non-null.
     */
    internal fun ZipOutputStream.writeCalendarExportArchive(
        manifest: BackupManifest,
        calendarsJson: String,
        calendarDataJson: String,
        schedulesJson: String?,
        holidaySettingsJson: String?,
        password: String?,
    ) {
        val normalizedPassword = password?.trim().orEmpty()
        if (normalizedPassword.isNotEmpty()) {
            val payloadArchive = ByteArrayOutputStream().use { byteOut ->
                ZipOutputStream(byteOut).use { zip ->
                    zip.writeText(CALENDARS_PATH, calendarsJson)
                    zip.writeText(CALENDAR_DATA_PATH, calendarDataJson)
                    schedulesJson?.let { zip.writeText(SCHEDULES_PATH, it) }
                    holidaySettingsJson?.let { zip.writeText(HOLIDAY_SETTINGS_PATH, it) }
                }
                byteOut.toByteArray()
            }
            val encrypted = BackupArchiveCrypto.encrypt(payloadArchive, normalizedPassword)
            val encryptedManifest = manifest.copy(encrypted = true, encryption = encrypted.info)
            writeText(MANIFEST_PATH, json.encodeToString(encryptedManifest))
            writeText("crypto.json", json.encodeToString(encrypted.info))
            writeBytes("encrypted/payload.bin", encrypted.bytes)
        } else {
            writeText(MANIFEST_PATH, json.encodeToString(manifest))
            writeText(CALENDARS_PATH, calendarsJson)
            writeText(CALENDAR_DATA_PATH, calendarDataJson)
            schedulesJson?.let { writeText(SCHEDULES_PATH, it) }
            holidaySettingsJson?.let { writeText(HOLIDAY_SETTINGS_PATH, it) }
        }
    }

    /**
     * Raw-bytes version of writeText, used for images and the encrypted payload.
     */
    private fun ZipOutputStream.writeBytes(path: String, bytes: ByteArray) {
        putNextEntry(ZipEntry(path))
        write(bytes)
        closeEntry()
    }

    /**
     * Filters each calendar's notes and extras by FullBackupOptions into a new map. Calendars
     * excluded by shouldIncludeCalendarData are dropped whole.
     */
    internal fun CalendarDataMap.toFullBackupCalendarData(options: FullBackupOptions): CalendarDataMap {
        val result = CalendarDataMap()

        calendars.forEach { (id, entry) ->
            if (!options.shouldIncludeCalendarData(id)) return@forEach

            val extra = entry.extra
                .filterKeys { key ->
                    when (key) {
                        // The order of branches decides each key. For example, "birthdays" with
                        // includeEvents false is dropped even if shouldIncludeCalendarExtra would
                        // keep that calendar's other extras. Keys in no known set fall to the
                        // per-calendar extra option.
                        KEY_REMINDERS -> options.shouldIncludeCalendarReminders(id)
                        in EVENT_EXTRA_KEYS -> options.includeEvents
                        in COOKING_EXTRA_KEYS -> options.includeCooking
                        else -> options.shouldIncludeCalendarExtra(id)
                    }
                }
                .toMutableMap()

            // Notes are copied into a new list, or replaced by an empty one, so the result does
            // not share the source entry's note list.
            val filteredEntry = CalendarEntry(
                notes = if (options.shouldIncludeCalendarNotes(id)) entry.notes.toMutableList() else mutableListOf(),
                extra = extra,
            )

            // An entry left with no notes and no extras is omitted, so its id is absent from the
            // result instead of mapping to an empty entry.
            if (filteredEntry.notes.isEmpty() && filteredEntry.extra.isEmpty()) return@forEach
            result.calendars[id] = filteredEntry
        }

        return result
    }

    /**
     * Works as an allow list, unlike the full-backup filter. Any extra key outside the collected
     * sets is dropped. For example, "cookingPlan" survives only when includeCooking is true, and a
     * key not named in any set never survives.
     */
    internal fun CalendarEntry.toCalendarExportEntry(options: CalendarExportOptions): CalendarEntry {
        val preservedKeys = mutableSetOf<String>()
        // Safe extras are always exported; the other groups depend on the export options.
        preservedKeys += SAFE_CALENDAR_EXPORT_EXTRA_KEYS
        if (options.includeReminders) preservedKeys += KEY_REMINDERS
        if (options.includeBirthdays) preservedKeys += BIRTHDAY_EXTRA_KEYS
        if (options.includeHolidays) preservedKeys += HOLIDAY_EXTRA_KEYS
        if (options.includeCooking) preservedKeys += COOKING_EXTRA_KEYS
        if (options.includeWorkMoney) preservedKeys += WORK_MONEY_EXTRA_KEYS
        if (options.includeFemaleCycleRatings) preservedKeys += FEMALE_CYCLE_RATING_EXTRA_KEYS
        if (options.includeIntimateMarks) preservedKeys += INTIMATE_EXTRA_KEYS
        if (options.includeFatePredictions) preservedKeys += FATE_EXTRA_KEYS

        return CalendarEntry(
            notes = if (options.includeNotes) notes.toMutableList() else mutableListOf(),
            extra = extra.filterKeys { it in preservedKeys }.toMutableMap(),
        )
    }

    /**
     * Maps a function type to a display title in Russian. "base" and "main" share a title, and any
     * other value falls back to the generic one.
     */
    internal fun calendarTypeTitle(functionType: String): String = when (functionType) {
        "base", "main" -> "Основной календарь"
        "female" -> "Женский календарь"
        "intimate" -> "Интимный календарь"
        "fate" -> "Календарь судьбы"
        "work" -> "Рабочий календарь"
        "schedule" -> "Календарь расписаний"
        "cooking" -> "Календарь готовки"
        else -> "Календарь"
    }

    /**
     * Extras exported regardless of options: period lists, push confirmation settings and work
     * schedule fields. The work money fields are kept out and belong to WORK_MONEY_EXTRA_KEYS.
     */
    private val SAFE_CALENDAR_EXPORT_EXTRA_KEYS = setOf(
        "factualPeriods",
        "predictedPeriods",
        "pushConfirmEnabled",
        "pushConfirmTime",
        "workFirstDay",
        "workFutureRebuildDays",
        "workOvertimeHours",
        "workWorkHours",
        "workShiftOverrides",
        "workCustomPartOverrides",
        "workVacations",
    )
    private val FEMALE_CYCLE_RATING_EXTRA_KEYS = setOf("femaleFactualPeriodStates")
    private val INTIMATE_EXTRA_KEYS = setOf("intimateActs")
    private val FATE_EXTRA_KEYS = setOf("fatePredictions", "fatePredictionPool", "fatePredictionRatings")
    /**
     * This set is the union of BIRTHDAY_EXTRA_KEYS and HOLIDAY_EXTRA_KEYS. The full backup filters
     * on the union under one option, while calendar export filters the two separately, so the
     * three sets must be kept in step.
     */
    internal val EVENT_EXTRA_KEYS = setOf("birthdays", "birthdaysDeviceCalendar", "holidays")
    private val BIRTHDAY_EXTRA_KEYS = setOf("birthdays", "birthdaysDeviceCalendar")
    private val HOLIDAY_EXTRA_KEYS = setOf("holidays")
    private val COOKING_EXTRA_KEYS = setOf("cookingRecipes", "cookingPlan", "cookingRecipesSeeded")
    private val WORK_MONEY_EXTRA_KEYS = setOf(
        "workExtraIncome",
        "workExpense",
        // The plain and precise money fields are exported together under one option.
        "workExtraIncomePrecise",
        "workExpensePrecise",
    )

    /**
     * Ordered list of cooking category labels in Russian, visible within the module.
     */
    internal val COOKING_TYPE_TITLES = listOf(
        "суп",
        "горячее",
        "салат",
        "гарнир",
        "напиток",
        "десерт",
    )

}
