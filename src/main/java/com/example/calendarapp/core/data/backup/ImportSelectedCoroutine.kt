/*
 * Restores the user's chosen parts of a backup archive into local storage and reports which parts
 * changed. The archive is read from the URI, with an optional password, and the calendar JSON is
 * decoded before anything stored is touched. All loading, merging and saving then runs inside
 * BackupDataCoordinator.exclusive. Calendars merge first, because the calendar-data merge needs
 * their idMap. Each later step is gated by selectedIds, and its changed flag goes into the
 * summary.
 */
package com.example.calendarapp.core.data.backup

import android.content.Context
import android.net.Uri
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.decodeCalendarsFromJson
import com.example.calendarapp.core.data.loadCalendars
import com.example.calendarapp.core.data.saveCalendars
import com.example.calendarapp.core.data.sync.SyncArchivedVariants
import com.example.calendarapp.core.data.sync.SyncGroupLocal
import kotlinx.coroutines.flow.first

suspend fun importSelectedCoroutine(
    context: Context,
    uri: Uri,
    password: String?,
    selectedIds: Set<String>
): BackupImportResult {
    val appContext = context.applicationContext
    // A null result ends the import at once with Failed, before any stored data is read or
    // written.
    val entries = BackupArchiveImporter.readArchiveEntries(appContext, uri, password)
        ?: return BackupImportResult.Failed("Не удалось открыть архив.")
    val textEntries = entries.textEntries
    val binaryEntries = entries.binaryEntries
    // A missing entry is passed on as an empty string rather than skipped, so decoding always
    // runs.
    val importedCalendars = decodeCalendarsFromJson(textEntries["data/calendars.json"].orEmpty())
    val importedCalendarData = CalendarDataStorage.decodeCalendarData(
        textEntries["data/calendar_dynamic_data.json"].orEmpty()
    )

    return BackupDataCoordinator.exclusive {
        // Only the exact id "sync.variants" enables this step, and it is skipped when the archive
        // lacks the entry.
        if ("sync.variants" in selectedIds) {
            textEntries["data/sync_variants.json"]?.let { json ->
                SyncArchivedVariants(SyncGroupLocal.directory(appContext)).import(json)
            }
        }

        val existingCalendars = loadCalendars(appContext)
        // first() takes one snapshot of the stored calendar data to merge against.
        val existingCalendarData = CalendarDataStorage.getCalendarDataFlow(appContext).first()
        val calendarMerge = BackupArchiveImporter.mergeCalendars(
            current = existingCalendars,
            imported = importedCalendars,
            selectedIds = selectedIds
        )
        if (calendarMerge.changed) saveCalendars(appContext, calendarMerge.calendars)

        // This merge takes calendarMerge.idMap, so it must stay after the calendar merge.
        val calendarDataChanged = if (BackupArchiveImporter.shouldImportCalendarData(selectedIds)) {
            BackupArchiveImporter.mergeCalendarData(
                current = existingCalendarData,
                imported = importedCalendarData,
                idMap = calendarMerge.idMap,
                selectedIds = selectedIds
            ).let { merge ->
                if (merge.changed) CalendarDataStorage.saveCalendarData(appContext, merge.data)
                merge.changed
            }
        } else {
            false
        }
        // Tasks are imported when the whole group or any of its sub-items is selected
        val tasksChanged = if (selectedIds.any { it == "tasks" || it.startsWith("tasks.") }) {
            BackupArchiveImporter.mergeTasks(
                appContext,
                textEntries["data/tasks.json"].orEmpty()
            )
        } else {
            false
        }
        val schedulesChanged = if (selectedIds.any { it == "schedules" || it.startsWith("schedules.") }) {
            BackupArchiveImporter.mergeSchedules(
                appContext,
                textEntries["data/schedules.json"].orEmpty()
            )
        } else {
            false
        }
        // No selection guard here: both settings importers always run and receive selectedIds to
        // filter on their own. Binary entries go along as image data.
        val settingsChanged = BackupArchiveImporter.importAppSettings(
            context = appContext,
            raw = textEntries["data/app_settings.json"].orEmpty(),
            imageEntries = binaryEntries,
            selectedIds = selectedIds
        )
        val holidaysChanged = BackupArchiveImporter.importHolidaySettings(
            context = appContext,
            raw = textEntries["data/holiday_settings.json"].orEmpty(),
            selectedIds = selectedIds
        )

        BackupImportResult.Success(
            BackupImportSummary(
                calendarsChanged = calendarMerge.changed,
                calendarDataChanged = calendarDataChanged,
                tasksChanged = tasksChanged,
                schedulesChanged = schedulesChanged,
                appSettingsChanged = settingsChanged,
                eventSettingsChanged = holidaysChanged
            )
        )
    }
}
