/*
 * Stores calendar data and a note-sync journal as two JSON strings in one Preferences DataStore,
 * and writes both in the same editForBackup transaction. Local edits decode the data before and
 * after the change, turn every differing note into a journal change, and then write both strings.
 * Remote snapshots are merged through NoteSyncEngine, and the visible notes are copied back into
 * the calendar data. Before any merge or local change, the journal's visible notes must equal the
 * data's notes. A mismatch throws and aborts the edit. initialize must run before receive, which
 * refuses to work without a stored journal.
 */
package com.example.calendarapp.core.data.sync

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.backup.editForBackup

import java.util.UUID

import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

/**
 * Keeps the calendar JSON data and the note-sync journal consistent.
 *
 * The date notes inside the calendar data are a projection of this store's journal, and both are
 * written in the same DataStore edit. Local note writes always go through the journal, and remote
 * snapshots are checked against the known calendar ids before they are applied.
 */
class CalendarNoteStore(
    private val store: DataStore<Preferences>,
    private val newId: () -> String = { UUID.randomUUID().toString() }
) {
    suspend fun save(data: CalendarDataStorage.CalendarDataMap) {
        store.editForBackup { preferences ->
            val before = decodeData(preferences)
            writeLocal(preferences, before, data)
        }
    }

    suspend fun updateCalendar(
        calendarId: String,
        modify: (CalendarDataStorage.CalendarEntry) -> Unit
    ) {
        store.editForBackup { preferences ->
            val before = decodeData(preferences)
            // The data is decoded a second time so that modify changes a separate copy, while
            // before keeps the old notes for writeLocal to compare against.
            val after = decodeData(preferences)
            modify(after.calendars.getOrPut(calendarId) { CalendarDataStorage.CalendarEntry() })
            writeLocal(preferences, before, after)
        }
    }

    suspend fun state(): NoteLocalState? {
        return decodeState(store.data.first())
    }

    /**
     * Creates the journal from the current local notes if none is stored yet, checks it against
     * the calendar data and returns the stored state.
     */
    suspend fun initialize(): NoteLocalState {
        val updated = store.editForBackup { preferences ->
            val data = decodeData(preferences)
            // An existing journal is reused. Otherwise one is built from the notes already in the
            // data, so a first run records those notes as the baseline instead of as new changes.
            val state = decodeState(preferences) ?: bootstrap(data.noteValues())
            state.requireProjection(data)
            preferences[journalKey] = journalJson.encodeToString(NoteLocalState.serializer(), state)
        }
        // The edit has just written journalKey, so the returned preferences always hold a journal.
        return requireNotNull(decodeState(updated))
    }

    // Every record is checked before the edit starts, so a single unknown calendar id throws and
    // nothing is written.
    suspend fun receive(remote: NoteSnapshot, knownCalendarIds: Set<String>) {
        remote.records.forEach { record ->
            require(record.key.calendarId in knownCalendarIds) {
                "Копия заметок ссылается на неизвестный календарь."
            }
        }

        store.editForBackup { preferences ->
            val current = requireNotNull(decodeState(preferences)) { "Журнал заметок ещё не инициализирован." }
            val data = decodeData(preferences)
            current.requireProjection(data)
            val next = NoteSyncEngine.receive(current, remote)
            val visibleAfter = NoteSyncEngine.visibleNotes(next.snapshot)
            // This takes every record in the merged snapshot, not only the ones the remote copy
            // touched, so each such date is rewritten from the journal.
            val changedKeys = next.snapshot.records.map { record -> record.key }.toSet()

            changedKeys.groupBy { key -> key.calendarId }.forEach { (calendarId, keys) ->
                val calendar = data.calendars.getOrPut(calendarId) { CalendarDataStorage.CalendarEntry() }
                val dates = keys.map { key -> key.date }.toSet()
                // All notes on the affected dates are removed first, including blank ones and
                // duplicates. Keys with no visible text after the merge therefore end up as
                // deletions.
                calendar.notes.removeAll { note -> note.date in dates }
                keys.sortedBy { key -> key.date }.forEach { key ->
                    val visibleText = visibleAfter[key]
                    if (visibleText != null) calendar.notes.add(CalendarDataStorage.Note(key.date, visibleText))
                }
            }

            preferences[dataKey] = dataJson.encodeToString(CalendarDataStorage.CalendarDataMap.serializer(), data)
            preferences[journalKey] = journalJson.encodeToString(NoteLocalState.serializer(), next)
        }
    }

    suspend fun acknowledge(confirmedOperationIds: Set<String>) {
        store.editForBackup { preferences ->
            val current = decodeState(preferences) ?: return@editForBackup
            preferences[journalKey] = journalJson.encodeToString(
                NoteLocalState.serializer(),
                NoteSyncEngine.acknowledge(current, confirmedOperationIds)
            )
        }
    }

    // Records one journal change per note key whose text differs, in calendar and date order.
    private fun writeLocal(
        preferences: MutablePreferences,
        before: CalendarDataStorage.CalendarDataMap,
        after: CalendarDataStorage.CalendarDataMap
    ) {
        val oldNotes = before.noteValues()
        val newNotes = after.noteValues()
        var state = decodeState(preferences)
        // A journal is created only once some note exists before or after the change. Data without
        // notes is written with no journal. The bootstrap uses the old notes, so the new ones show
        // up as changes.
        if (state == null && (oldNotes.isNotEmpty() || newNotes.isNotEmpty())) state = bootstrap(oldNotes)
        if (state != null) {
            // If the old data does not match the journal, this throws and the whole edit is
            // dropped. The loop then calls change once per differing key: for old {k1:"a"} and new
            // {k1:"b", k2:"c"}, it records k1 as "b" and k2 as "c". A removed note is passed as
            // null.
            state.requireProjection(before)
            (oldNotes.keys + newNotes.keys).sortedWith(compareBy({ it.calendarId }, { it.date }))
                .forEach { key ->
                    if (oldNotes[key] != newNotes[key]) state = NoteSyncEngine.change(state!!, key, newNotes[key], newId)
                }
            // The nullable serializer matches the type of the var state, which is not null inside
            // this branch.
            preferences[journalKey] = journalJson.encodeToString(
                NoteLocalState.serializer().nullable,
                state
            )
        }
        // The data string is written even when no journal exists.
        preferences[dataKey] = dataJson.encodeToString(
            CalendarDataStorage.CalendarDataMap.serializer(),
            after
        )
    }

    private fun bootstrap(notes: Map<NoteKey, String>): NoteLocalState {
        return NoteSyncEngine.bootstrap(notes, newId(), newId(), newId)
    }

    private fun decodeData(preferences: Preferences): CalendarDataStorage.CalendarDataMap {
        return preferences[dataKey]
            ?.let { dataJson.decodeFromString(CalendarDataStorage.CalendarDataMap.serializer(), it) }
            ?: CalendarDataStorage.CalendarDataMap()
    }

    private fun decodeState(preferences: Preferences): NoteLocalState? {
        return preferences[journalKey]?.let {
            // Each decoded journal is validated, so an invalid stored journal throws on every read
            // and on every edit.
            journalJson.decodeFromString(NoteLocalState.serializer(), it).also {
                state -> NoteSyncEngine.validate(state)
            }
        }
    }

    private fun NoteLocalState.requireProjection(data: CalendarDataStorage.CalendarDataMap) {
        check(NoteSyncEngine.visibleNotes(snapshot) == data.noteValues()) {
            "Данные заметок не совпадают с журналом. Автоматический сброс журнала запрещён."
        }
    }

    // Blank notes are skipped, so blank text counts as no note. Two notes with the same text on
    // one date are merged, while two different texts on one date throw.
    private fun CalendarDataStorage.CalendarDataMap.noteValues(): Map<NoteKey, String> {
        return buildMap {
            calendars.forEach { (calendarId, calendar) ->
                calendar.notes.filter { note -> note.text.isNotBlank() }.forEach { note ->
                    val previous = put(NoteKey(calendarId, note.date), note.text)
                    check(previous == null || previous == note.text) { "Несколько разных заметок на одну дату." }
                }
            }
        }
    }

    companion object {
        val dataKey = stringPreferencesKey("calendar_data")
        /**
         * The version suffix in the key name means a journal stored under another key is never
         * read here.
         */
        internal val journalKey = stringPreferencesKey("note_sync_local_v1")

        private val dataJson = Json {
            prettyPrint = true
            // Unknown fields in stored calendar JSON are ignored instead of failing the decode.
            ignoreUnknownKeys = true
        }

        /**
         * encodeDefaults writes fields that still hold their default values, so every field
         * appears in the stored journal JSON.
         */
        private val journalJson = Json { encodeDefaults = true }
    }
}
