/*
 * Round-trips the app's data through backup archives. A full backup, optionally
 * password-protected, is analyzed into a tree of selectable sections, and only the chosen node ids
 * are restored. Tests seed notes and a reminder through CalendarDataStorage, write the archive
 * into the cache directory, wipe the calendar data, then import and compare. A single-calendar
 * export is checked by reading its raw entries back.
 */
package com.example.calendarapp.core.data.backup

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.CalendarDataStorage.CalendarDataMap
import com.example.calendarapp.core.data.CalendarDataStorage.CalendarEntry
import com.example.calendarapp.core.data.CalendarDataStorage.Note
import com.example.calendarapp.core.data.CalendarDataStorage.Reminder
import com.example.calendarapp.core.data.decodeCalendarsFromJson
import com.example.calendarapp.core.data.loadCalendars
import com.example.calendarapp.core.data.saveCalendars
import com.example.calendarapp.core.models_calendar.CalendarDefaults
import com.example.calendarapp.core.ui.screens.backup.enabledNodeIds
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BackupArchiveRoundTripTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The two notes used both to seed storage and to compare after a restore.
     */
    private val notes = listOf(Note("2026-01-05", "Врач"), Note("2026-01-07", "Отпуск"))

    // One calendar with two notes and a reminder, saved through the app's own storage.
    private suspend fun seed(): String {
        // Uses the first calendar that loadCalendars returns.
        val id = loadCalendars(context).first().id
        CalendarDataStorage.saveCalendarData(context, CalendarDataMap(mutableMapOf(id to CalendarEntry(notes.toMutableList()))))
        CalendarDataStorage.upsertReminder(context, id, Reminder(title = "Планёрка", initialDate = "2026-01-05", time = "9:30"))
        return id
    }

    /**
     * Each call writes the same cache file. The null password used by the other tests lets the
     * importer open the archive without one.
     */
    private suspend fun backup(password: String?): Uri {
        val file = File(context.cacheDir, "test.calendarbackup")
        val result = BackupArchiveExporter.createFullBackupFile(context, file, "test", password = password)
        assertTrue(result is BackupExportResult.Success)
        return Uri.fromFile(file)
    }

    /**
     * Notes of one calendar from current data, or an empty list when the calendar has no entry.
     */
    private suspend fun notesOf(id: String) = CalendarDataStorage.getCalendarDataFlow(context).first().calendars[id]?.notes.orEmpty()

    @Test
    fun encryptedBackupRestoresEverythingAndRefusesAWrongPassword() = runBlocking<Unit> {
        val id = seed()
        val reminders = CalendarDataStorage.getReminders(context, id)
        val uri = backup("secret")
        // Wiping all calendar data means any note seen later must come from the archive.
        CalendarDataStorage.saveCalendarData(context, CalendarDataMap())

        // Analysis with the right password yields the section tree, and every enabled node id is
        // collected so that everything is restored.
        val analysis = (BackupArchiveAnalyzer.analyze(context, uri, "secret") as BackupArchiveAnalysisResult.Success).analysis
        val allIds = analysis.tree.flatMap { it.enabledNodeIds() }.toSet()
        // A wrong password fails the import and leaves the wiped data untouched.
        assertTrue(BackupArchiveImporter.importSelected(context, uri, allIds, "wrong") is BackupImportResult.Failed)
        assertTrue(notesOf(id).isEmpty())

        val result = BackupArchiveImporter.importSelected(context, uri, allIds, "secret")
        // The summary reports that calendar data changed.
        assertTrue((result as BackupImportResult.Success).summary.calendarDataChanged)
        assertEquals(notes, notesOf(id))
        // The reminders read back equal those stored before the backup.
        assertEquals(reminders, CalendarDataStorage.getReminders(context, id))
    }

    @Test
    fun selectiveRestoreBringsBackOnlyTheChosenSection() = runBlocking<Unit> {
        val id = seed()
        val uri = backup(null)
        CalendarDataStorage.saveCalendarData(context, CalendarDataMap())

        // Only the calendars.notes node is selected, and no password is passed.
        BackupArchiveImporter.importSelected(context, uri, setOf("calendars.notes"))
        assertEquals(notes, notesOf(id))
        // The reminder was in the archive but not selected, so none comes back.
        assertTrue(CalendarDataStorage.getReminders(context, id).isEmpty())
    }

    @Test
    fun importingTheSameNoteAgainAppendsItOnce() = runBlocking<Unit> {
        val id = loadCalendars(context).first().id
        // The archived note for the 5th ends in a newline. After the backup, the local note for
        // that day is replaced with different text.
        CalendarDataStorage.saveCalendarData(context, CalendarDataMap(mutableMapOf(id to CalendarEntry(mutableListOf(Note("2026-01-05", "Врач\n"))))))
        val uri = backup(null)
        CalendarDataStorage.saveCalendarData(context, CalendarDataMap(mutableMapOf(id to CalendarEntry(mutableListOf(Note("2026-01-05", "Дома"))))))

        // The first import merges the archive and local notes. The second must change nothing, so
        // the same note is not appended twice.
        BackupArchiveImporter.importSelected(context, uri, setOf("calendars.notes"))
        val merged = notesOf(id)
        BackupArchiveImporter.importSelected(context, uri, setOf("calendars.notes"))
        assertEquals(merged, notesOf(id))
    }

    @Test
    fun calendarExportHoldsOnlyThatCalendar() = runBlocking<Unit> {
        val id = seed()
        val other = CalendarDefaults.defaultMain().copy(id = "other", title = "Второй")
        // A second calendar with its own note is added, so the export must leave it out.
        saveCalendars(context, loadCalendars(context) + other)
        CalendarDataStorage.saveCalendarData(
            context,
            CalendarDataStorage.getCalendarDataFlow(context).first().also { it.calendars["other"] = CalendarEntry(mutableListOf(Note("2026-02-01", "Чужое"))) }
        )
        val file = File(context.cacheDir, "one.calendarbackup")
        // Exports only the seeded calendar, with its notes.
        val result = BackupArchiveExporter.createCalendarExportFile(context, file, "one", id, CalendarExportOptions(includeNotes = true))
        assertTrue(result is BackupExportResult.Success)

        // Reads the archive's text entries keyed by path. null is the password.
        val entries = BackupArchiveImporter.readArchiveEntries(context, Uri.fromFile(file), null)!!.textEntries
        // data/calendars.json lists only the exported calendar.
        assertEquals(listOf(id), decodeCalendarsFromJson(entries.getValue("data/calendars.json")).map { it.id })
        val data = CalendarDataStorage.decodeCalendarData(entries.getValue("data/calendar_dynamic_data.json"))
        assertEquals(setOf(id), data.calendars.keys)
        assertEquals(notes, data.calendars.getValue(id).notes)
        // Reminders were not chosen, so none leave with the calendar.
        assertTrue(CalendarDataStorage.extractReminders(data.calendars.getValue(id)).isEmpty())
    }
}
