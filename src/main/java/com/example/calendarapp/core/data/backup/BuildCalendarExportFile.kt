/*
 * Exports one calendar into a ZIP archive and reports the outcome as a BackupExportResult. It
 * first gathers the calendar, its stored entry filtered by the export options, any linked
 * schedules and, if requested, the holiday settings. It then builds a manifest whose summary
 * counts come from that same data. Only after all of this does it create the output file and let
 * BackupArchiveExporter write the manifest and JSON payloads, with the optional password.
 */
package com.example.calendarapp.core.data.backup

import android.content.Context
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.SchedulesPrefs
import com.example.calendarapp.core.data.encodeCalendarsToJson
import com.example.calendarapp.core.data.loadCalendars
import com.example.calendarapp.core.events.HolidaySettings
import com.example.calendarapp.core.events.HolidaySettingsRepository
import com.example.calendarapp.core.models_calendar.ScheduleCalendar
import kotlinx.coroutines.flow.first
import java.io.File
import java.util.concurrent.CancellationException
import java.util.zip.ZipOutputStream

internal suspend fun buildCalendarExportFile(
    context: Context,
    calendarId: String,
    options: CalendarExportOptions,
    requestedName: String,
    outputFile: File,
    password: String?,
): BackupExportResult {
    val appContext = context.applicationContext
    // If the id matches no calendar, the function returns Failed before reading other storage or
    // touching the output file.
    val calendar = loadCalendars(appContext).firstOrNull { it.id == calendarId }
        ?: return BackupExportResult.Failed("Календарь не найден.")
    val calendarData = CalendarDataStorage.getCalendarDataFlow(appContext).first()
    // A calendar with no stored entry is exported from an empty CalendarEntry instead of failing,
    // and toCalendarExportEntry applies the options.
    val entry = with(BackupArchiveExporter) {
        (calendarData.calendars[calendarId] ?: CalendarDataStorage.CalendarEntry()).toCalendarExportEntry(options)
    }
    // Only ScheduleCalendar instances carry schedule ids, and only saved schedules whose id is in
    // that list are exported.
    val scheduleSnapshot = if (calendar is ScheduleCalendar) {
        SchedulesPrefs.getSchedules(appContext).filter { it.id in calendar.scheduleIds }
    } else {
        emptyList()
    }
    // When event settings are excluded, this stays null and is passed as null to the archive
    // writer.
    val settingsJson = if (!options.includeEventSettings) {
        null
    } else {
        HolidaySettingsRepository.getSettings(appContext).let { settings ->
            BackupArchiveExporter.json.encodeToString(
                HolidaySettings.serializer(),
                settings,
            )
        }
    }
    // The exported data map holds just this one calendar, keyed by its id.
    val dataMap = CalendarDataStorage.CalendarDataMap(mutableMapOf(calendarId to entry))
    val calendarsJson = encodeCalendarsToJson(listOf(calendar))
    val notesCount = entry.notes.size
    val remindersCount = CalendarDataStorage.extractReminders(entry).size
    // Events are counted as extra keys found in EVENT_EXTRA_KEYS; for example, three extra keys,
    // two of them in that set, give 2.
    val eventsCount = entry.extra.count { it.key in BackupArchiveExporter.EVENT_EXTRA_KEYS }
    val manifest = BackupManifest(
        1,
        10015,
        "1.15",
        System.currentTimeMillis(),
        requestedName,
        false,
        buildList {
            add(com.example.calendarapp.core.data.backup.BackupEntrySummary("calendars", "Календари", 1))
            add(com.example.calendarapp.core.data.backup.BackupEntrySummary("notes", "Заметки", notesCount))
            add(com.example.calendarapp.core.data.backup.BackupEntrySummary("reminders", "Напоминания", remindersCount))
            add(com.example.calendarapp.core.data.backup.BackupEntrySummary("schedules", "Расписания", scheduleSnapshot.size))
            // The settings summary exists only when settings are included, so the list holds six
            // or seven summaries.
            if (options.includeEventSettings) {
                add(com.example.calendarapp.core.data.backup.BackupEntrySummary("settings", "Настройки", 1))
            }
            add(com.example.calendarapp.core.data.backup.BackupEntrySummary("events", "События", eventsCount))
            add(com.example.calendarapp.core.data.backup.BackupEntrySummary("cooking", "Готовка", if (options.includeCooking) 1 else 0))
        },
    )
    return runCatching {
        // A null parent means the path names no directory, so nothing is created.
        val parent = outputFile.parentFile
        if (parent != null) {
            parent.mkdirs()
        }
        outputFile.outputStream().use { outputStream ->
            ZipOutputStream(outputStream.buffered()).use { zip ->
                with(BackupArchiveExporter) { zip.writeCalendarExportArchive(
                    manifest,
                    calendarsJson,
                    BackupArchiveExporter.json.encodeToString(
                        CalendarDataStorage.CalendarDataMap.serializer(),
                        dataMap,
                    ),
                    if (scheduleSnapshot.isEmpty()) null else SchedulesPrefs.encodeSchedulesToJson(scheduleSnapshot),
                    settingsJson,
                    password,
                ) }
            }
        }
    }.fold(
        onSuccess = { BackupExportResult.Success(manifest) },
        onFailure = { e ->
            if (e is CancellationException) throw e
            BackupExportResult.Failed(e.message ?: "Не удалось создать экспорт календаря.")
        },
    )
}
