/*
 * Builds a single-calendar export archive. It looks up the calendar and its stored data, converts
 * that data according to the export options, gathers the calendar's schedules and, if requested,
 * the holiday settings, then counts items into a manifest. Only after everything is gathered does
 * it open the output URI and pass it all to the zip writer, so a missing calendar fails before any
 * file is opened. Write errors become a Failed result, while coroutine cancellation still
 * propagates.
 */
package com.example.calendarapp.core.data.backup

import android.content.Context
import android.net.Uri
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.SchedulesPrefs
import com.example.calendarapp.core.data.encodeCalendarsToJson
import com.example.calendarapp.core.data.loadCalendars
import com.example.calendarapp.core.events.HolidaySettings
import com.example.calendarapp.core.events.HolidaySettingsRepository
import com.example.calendarapp.core.models_calendar.ScheduleCalendar
import kotlinx.coroutines.flow.first
import kotlinx.serialization.encodeToString
import java.io.BufferedOutputStream
import java.util.zip.ZipOutputStream
import java.util.concurrent.CancellationException

internal suspend fun BackupArchiveExporter.runCalendarExport(
    context: Context,
    calendarId: String,
    options: CalendarExportOptions,
    requestedName: String,
    outputUri: Uri,
    password: String?
): BackupExportResult {
    val appContext = context.applicationContext
    // When no loaded calendar matches the id, this returns Failed without touching the output URI.
    val calendar = loadCalendars(appContext).find { it.id == calendarId }
        ?: return BackupExportResult.Failed("Календарь не найден.")
    // The first emission of the flow serves as a snapshot; a calendar with no stored entry exports
    // an empty CalendarEntry instead of failing.
    val sourceEntry = CalendarDataStorage.getCalendarDataFlow(appContext).first()
        .calendars[calendarId] ?: CalendarDataStorage.CalendarEntry()
    val entry = sourceEntry.toCalendarExportEntry(options)
    // Only a ScheduleCalendar has schedule ids, so other calendars export an empty list, and the
    // schedules file is then passed as null.
    val schedules = if (calendar is ScheduleCalendar) {
        SchedulesPrefs.getSchedules(appContext).filter { it.id in calendar.scheduleIds }
    } else {
        emptyList()
    }
    val settingsJson = if (options.includeEventSettings) {
        json.encodeToString<HolidaySettings>(HolidaySettingsRepository.getSettings(appContext))
    } else {
        null
    }
    val singleCalendarData = CalendarDataStorage.CalendarDataMap(
        calendars = mutableMapOf(calendarId to entry)
    )
    val calendarsJson = encodeCalendarsToJson(listOf(calendar))

    val timestamp = System.currentTimeMillis()
    val notesCount = entry.notes.size
    val remindersCount = CalendarDataStorage.extractReminders(entry).size
    // Events are counted as those extra keys that appear in EVENT_EXTRA_KEYS.
    val eventsCount = entry.extra.keys.count { it in EVENT_EXTRA_KEYS }

    val manifest = BackupManifest(
        formatVersion = 1,
        appVersionCode = 10015,
        appVersionName = "1.15",
        createdAt = timestamp,
        archiveName = requestedName,
        encrypted = false,
        entries = buildList {
            // The count is always 1 because only this calendar is encoded into calendarsJson.
            add(BackupEntrySummary("calendars", "Календари", 1))
            add(BackupEntrySummary("notes", "Заметки", notesCount))
            add(BackupEntrySummary("reminders", "Напоминания", remindersCount))
            add(BackupEntrySummary("schedules", "Расписания", schedules.size))
            if (options.includeEventSettings) {
                add(BackupEntrySummary("settings", "Настройки", 1))
            }
            add(BackupEntrySummary("events", "События", eventsCount))
            // Cooking is recorded as a 1 or 0 flag rather than an item count.
            add(BackupEntrySummary("cooking", "Готовка", if (options.includeCooking) 1 else 0))
        }
    )

    val output = appContext.contentResolver.openOutputStream(outputUri)
        ?: return BackupExportResult.Failed("Не удалось открыть файл для записи.")

    // Only failures while writing the archive are reported as a failed result.
    return try {
        output.use { stream ->
            val bufferedOutput = stream as? BufferedOutputStream
                ?: BufferedOutputStream(stream, 8192)
            // The nested use blocks close the zip first, which finishes its entries, and then the
            // underlying stream.
            ZipOutputStream(bufferedOutput).use { zip ->
                zip.writeCalendarExportArchive(
                    manifest = manifest,
                    calendarsJson = calendarsJson,
                    calendarDataJson = json.encodeToString(singleCalendarData),
                    schedulesJson = if (schedules.isEmpty()) null else SchedulesPrefs.encodeSchedulesToJson(schedules),
                    holidaySettingsJson = settingsJson,
                    password = password
                )
            }
        }

        BackupExportResult.Success(manifest)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (throwable: Throwable) {
        // Exceptions without a message fall back to a generic text.
        BackupExportResult.Failed(throwable.message ?: "Не удалось создать экспорт календаря.")
    }
}
