/*
 * Gathers the data for a full backup archive from local stores into one CollectedBackup. It covers
 * calendar definitions, per-day calendar data, tasks, schedules, holiday settings, app settings,
 * the header and background images, and archived sync variants. Each source is read once. The
 * results are then counted into BackupEntrySummary rows for the manifest and turned into JSON
 * strings or image bytes. FullBackupOptions decides which pieces are filtered, counted and
 * attached. Tasks, schedules and holiday settings are always encoded, and separate include flags
 * travel alongside them.
 */
package com.example.calendarapp.core.data.backup

import android.content.Context

import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.SchedulesPrefs
import com.example.calendarapp.core.data.TasksPrefs
import com.example.calendarapp.core.data.TasksState
import com.example.calendarapp.core.data.encodeCalendarsToJson
import com.example.calendarapp.core.data.loadCalendars
import com.example.calendarapp.core.data.sync.SyncArchivedVariants
import com.example.calendarapp.core.data.sync.SyncGroupLocal
import com.example.calendarapp.core.data.sync.SyncLocalStore
import com.example.calendarapp.core.events.HolidaySettings
import com.example.calendarapp.core.events.HolidaySettingsRepository
import com.example.calendarapp.core.ui.background.CalendarBackgroundFileStorage
import com.example.calendarapp.core.ui.header.HeaderFileStorage

import kotlinx.coroutines.flow.first

internal suspend fun runCollectFullBackup(
    backupKind: String,
    context: Context,
    options: FullBackupOptions,
    requestedName: String
): CollectedBackup {
    // Only the exact kind "automatic" runs source validation before any data is read. Any other
    // backupKind string skips it.
    if (backupKind == "automatic") {
        BackupArchiveExporter.validateAutomaticBackupSources(context)
    }
    // Definitions are filtered per calendar id before encoding, so the calendars entry count
    // matches only the included definitions.
    val calendars = loadCalendars(context).filter {
        options.shouldIncludeCalendarDefinition(it.id)
    }
    val calendarsJson = encodeCalendarsToJson(calendars)
    // The with block brings BackupArchiveExporter's toFullBackupCalendarData extension into scope.
    // first() suspends until the flow emits, then takes that single snapshot.
    val calendarData = with(BackupArchiveExporter) {
        CalendarDataStorage.getCalendarDataFlow(context).first().toFullBackupCalendarData(options)
    }
    val tasks = TasksPrefs.stateFlow(context).first()
    val schedules = SchedulesPrefs.getSchedules(context)
    val events = HolidaySettingsRepository.getSettings(context)
    val appSettings = BackupArchiveExporter.collectAppSettings(context)
    val headerImage = HeaderFileStorage.getImageFile(context, appSettings.appearance.header.fileImageId)
    val backgroundImage = CalendarBackgroundFileStorage.getImageFile(
        context,
        appSettings.appearance.calendarBackground.fileImageId
    )
    // Sums over every day entry in the already filtered data. For example, three days holding 2, 0
    // and 1 notes give 3.
    val calendarNotes = calendarData.calendars.values.sumOf { dayData ->
        dayData.notes.size
    }
    val calendarReminders = calendarData.calendars.values.sumOf { dayData ->
        CalendarDataStorage.extractReminders(dayData).size
    }
    // Counts how many of the three settings groups are enabled. For example, common and event on
    // with appearance off gives 2. A result of 0 means no settings entry is added.
    val settingsCount = listOf(
        options.includeCommonSettings,
        options.includeAppearanceSettings,
        options.includeEventSettings
    ).count { it }
    val createdAt = System.currentTimeMillis()
    val dataRevision = BackupArchiveExporter.currentBackupRevision(context)
    // Summaries appear in the manifest in this order. Events and cooking always report a count of
    // 1 rather than a number of items.
    val entries = buildList {
        if (settingsCount > 0) {
            add(BackupEntrySummary("settings", "Настройки", settingsCount))
        }
        if (options.includeCalendarDefinitions) {
            add(BackupEntrySummary("calendars", "Календари", calendars.size))
        }
        if (options.includeCalendarNotes) {
            add(BackupEntrySummary("notes", "Заметки", calendarNotes))
        }
        if (options.includeCalendarReminders) {
            add(BackupEntrySummary("reminders", "Напоминания", calendarReminders))
        }
        if (options.includeTasks) {
            add(BackupEntrySummary("tasks", "Задачи", tasks.lists.size))
        }
        if (options.includeSchedules) {
            add(BackupEntrySummary("schedules", "Расписания", schedules.size))
        }
        if (options.includeEvents) {
            add(BackupEntrySummary("events", "События", 1))
        }
        if (options.includeCooking) {
            add(BackupEntrySummary("cooking", "Готовка", 1))
        }
    }
    // formatVersion and both app version fields are fixed literals, and encrypted is false for
    // every archive built here.
    val manifest = BackupManifest(
        formatVersion = 1,
        appVersionCode = 10015,
        appVersionName = "1.15",
        createdAt = createdAt,
        archiveName = requestedName,
        encrypted = false,
        entries = entries,
        backupKind = backupKind,
        localDataRevision = dataRevision
    )
    val syncDirectory = SyncGroupLocal.directory(context)
    return CollectedBackup(
        manifest = manifest,
        appSettings = appSettings,
        calendarsJson = if (options.includeCalendarDefinitions) {
            calendarsJson
        } else {
            null
        },
        calendarDataJson = if (options.includesCalendarData) {
            BackupArchiveExporter.json.encodeToString(CalendarDataStorage.CalendarDataMap.serializer(), calendarData)
        } else {
            null
        },
        tasksJson = BackupArchiveExporter.json.encodeToString(TasksState.serializer(), tasks),
        schedulesJson = SchedulesPrefs.encodeSchedulesToJson(schedules),
        holidaySettingsJson = BackupArchiveExporter.json.encodeToString(HolidaySettings.serializer(), events),
        includeAppSettings = options.includeCommonSettings || options.includeAppearanceSettings,
        includeHolidaySettings = options.includeEventSettings,
        includeTasks = options.includeTasks,
        includeSchedules = options.includeSchedules,
        headerImageBytes = if (options.includeAppearanceSettings && headerImage != null) {
            BackupImageCompression.normalizeJpegFile(headerImage)
        } else {
            null
        },
        calendarBackgroundImageBytes = if (options.includeAppearanceSettings && backgroundImage != null) {
            BackupImageCompression.normalizeJpegFile(backgroundImage)
        } else {
            null
        },
        syncVariantsJson = SyncArchivedVariants(syncDirectory).export(
            document = SyncLocalStore(syncDirectory).read().replica.document,
            options = options
        )
    )
}
