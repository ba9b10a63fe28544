/*
 * Keeps each calendar's notes and its feature data (reminders, cycle days, recipes, predictions,
 * birthdays, holidays and work records) in a Preferences DataStore, most features as their own
 * JSON text under a key of CalendarEntry.extra. Reads take one snapshot of the document through
 * entry and decode only the key they need. Writes pass a transform to update, and the transform
 * edits the calendar's entry in place. The shared helpers turn missing or unreadable values into
 * fallbacks and drop keys whose collection becomes empty. Dates are stored as ISO text
 * (yyyy-MM-dd), both as map keys and inside date lists.
 */
package com.example.calendarapp.core.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.calendarapp.core.data.sync.CalendarNoteStore
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.models_calendar.WorkVacationEntry
import com.example.calendarapp.core.models_calendar.work_logic.WorkMoney
import com.example.calendarapp.core.models_calendar.work_logic.WorkScheduleCalculator.ShiftType
import com.example.calendarapp.core.models_calendar.work_logic.WorkVacationCalculator
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

// Day-by-day data of every calendar (notes and the JSON values under CalendarEntry.extra).
val Context.calendarDynamicDataStore: DataStore<Preferences> by preferencesDataStore(name = "calendar_dynamic_data")

/**
 * Store of each calendar's day data, kept as one JSON document under KEY_CALENDAR_DATA. Every
 * write goes through CalendarNoteStore, so the note-sync journal stays in step with the notes.
 */
object CalendarDataStorage {
    // Public, unlike the extra keys below, so code outside this object can address the stored
    // document.
    val KEY_CALENDAR_DATA = stringPreferencesKey("calendar_data")

    // Shared by every encode and decode here. ignoreUnknownKeys lets stored JSON with fields these
    // classes lack still decode.
    val json = Json {
        ignoreUnknownKeys = true
        // Default values are written as well, so a stored Reminder carries time "09:00" and
        // repeatMode "none" even when the caller never set them.
        encodeDefaults = true
    }

    // Names of values under CalendarEntry.extra. Most hold JSON text (a list or a date-keyed map);
    // the push flag and time, the seeded flag and the work first day hold plain strings.
    private const val KEY_REMINDERS = "reminders"
    private const val KEY_FACTUAL_PERIODS = "factualPeriods"
    // Date-keyed map of FemaleFactualPeriodState; the setter keeps at most one state per run of
    // factual days.
    private const val KEY_FEMALE_STATES = "femaleFactualPeriodStates"
    private const val KEY_INTIMATE_ACTS = "intimateActs"
    private const val KEY_COOKING_RECIPES = "cookingRecipes"
    private const val KEY_COOKING_PLAN = "cookingPlan"
    // Holds "true" once the starter recipes were added; any other value or absence means not yet.
    private const val KEY_COOKING_SEEDED = "cookingRecipesSeeded"
    private const val KEY_FATE_PREDICTIONS = "fatePredictions"
    // A list of FatePredictionTemplate, not keyed by date, unlike the predictions and ratings
    // maps.
    private const val KEY_FATE_POOL = "fatePredictionPool"
    private const val KEY_FATE_RATINGS = "fatePredictionRatings"
    private const val KEY_BIRTHDAYS = "birthdays"
    // A separate map from KEY_BIRTHDAYS; extractBirthdays merges the two only when asked to.
    private const val KEY_DEVICE_BIRTHDAYS = "birthdaysDeviceCalendar"
    private const val KEY_HOLIDAYS = "holidays"
    private const val KEY_PUSH_ENABLED = "pushConfirmEnabled"
    private const val KEY_PUSH_TIME = "pushConfirmTime"
    private const val KEY_WORK_FIRST_DAY = "workFirstDay"
    // Sorted list of dates; setWorkFirstDay removes it whenever the first day changes.
    private const val KEY_WORK_REBUILD_DAYS = "workFutureRebuildDays"
    private const val KEY_WORK_SHIFTS = "workShiftOverrides"
    private const val KEY_WORK_PARTS = "workCustomPartOverrides"
    private const val KEY_WORK_VACATIONS = "workVacations"
    private const val KEY_WORK_HOURS = "workWorkHours"
    private const val KEY_WORK_OVERTIME = "workOvertimeHours"
    // With PRECISE_SUFFIX appended this also names the kopeck map, "workExtraIncomePrecise"; the
    // bare key is the whole-ruble map.
    private const val KEY_WORK_EXTRA_INCOME = "workExtraIncome"
    // Same two-map scheme as KEY_WORK_EXTRA_INCOME, giving "workExpense" and "workExpensePrecise".
    private const val KEY_WORK_EXPENSE = "workExpense"
    // The plain money maps hold whole rubles (old format); the precise ones hold kopecks.
    private const val PRECISE_SUFFIX = "Precise"

    // Calendar id to that calendar's entry. The mutable collections let update's transforms change
    // an entry without rebuilding the map.
    @Serializable
    data class CalendarDataMap(val calendars: MutableMap<String, CalendarEntry> = mutableMapOf())

    // notes holds the day notes; extra maps a feature key to its encoded value, and each feature
    // reads and writes only its own key.
    @Serializable
    data class CalendarEntry(
        val notes: MutableList<Note> = mutableListOf(),
        val extra: MutableMap<String, String> = mutableMapOf(),
    )

    // date is compared as text by addNote, so the same day written two ways counts as two dates.
    @Serializable
    data class Note(val date: String, val text: String)

    // initialDate is stored under the JSON name "startDate"; all date and time fields are text and
    // are parsed on use, so an unreadable one makes the reminder never occur or fire.
    @Serializable
    data class Reminder(
        val id: String = "",
        val title: String = "",
        val description: String = "",
        @SerialName("startDate") val initialDate: String = "",
        val time: String = "09:00",
        val endDate: String? = null,
        val repeatMode: String = ReminderRepeatMode.NONE.storageValue,
        val advanceMinutes: Int = 0,
        val enabled: Boolean = true,
        val showOnTile: Boolean = true,
        val showInDayNote: Boolean = true,
        val createdAt: Long = 0L,
        val updatedAt: Long = 0L,
    )

    // storageValue is what Reminder.repeatMode holds.
    enum class ReminderRepeatMode(val storageValue: String) {
        NONE("none"), DAILY("daily"), WEEKLY("weekly"), MONTHLY("monthly"), YEARLY("yearly");

        /**
         * Matching trims the value and ignores case, so " Weekly " reads as WEEKLY.
         */
        companion object {
            // Unknown or missing values read as a one-time reminder.
            fun fromStorage(value: String?): ReminderRepeatMode =
                entries.firstOrNull { it.storageValue.equals(value?.trim(), ignoreCase = true) } ?: NONE
        }
    }

    // createdAt is overwritten by the seed and upsert paths, so a value passed in by a caller is
    // not kept.
    @Serializable
    data class CookingRecipe(
        val id: String = "",
        val title: String = "",
        val typeLabel: String = "",
        val shortDesc: String = "",
        val ingredients: String = "",
        val steps: String = "",
        val createdAt: Long = 0L,
    )

    // Stored one per date in the fatePredictions map.
    @Serializable
    data class FatePredictionEntry(
        val style: String = "normal",
        val lines: List<String> = emptyList(),
        val summary: String = "",
        val attention: String = "",
        val avoid: String = "",
        val luckyNumber: Int? = null,
        val luckyColor: String = "",
        val source: String = "",
        val savedAt: Long = 0L,
    )

    // Entries of the prediction pool list.
    @Serializable
    data class FatePredictionTemplate(
        val style: String = "normal",
        val summary: String = "",
        val attention: String = "",
        val avoid: String = "",
        val luckyNumber: Int? = null,
        val luckyColor: String = "",
        val source: String = "",
        val createdAt: Long = 0L,
    )

    /** Ratings 1..5 for one period, stored under the first day of its run of factual days. */
    @Serializable
    data class FemaleFactualPeriodState(
        val irritability1to5: Int = 1,
        val pain1to5: Int = 1,
        val menstruationsOrDischarge1to5: Int = 1,
    ) {
        /**
         * mood, pain and flow have no backing fields, so they are not serialized; they read the
         * 1to5 fields.
         */
        val mood: Int get() = irritability1to5
        val pain: Int get() = pain1to5
        val flow: Int get() = menstruationsOrDischarge1to5
    }

    // --- whole document ---

    fun getCalendarDataFlow(context: Context): Flow<CalendarDataMap> =
        CalendarDataMapFlow(context.calendarDynamicDataStore.data)

    // Hands the whole document to CalendarNoteStore over the same DataStore that
    // getCalendarDataFlow reads.
    suspend fun saveCalendarData(context: Context, data: CalendarDataMap) {
        CalendarNoteStore(context.calendarDynamicDataStore).save(data)
    }

    // Blank text is an empty document; malformed JSON throws so an import can report it.
    fun decodeCalendarData(raw: String): CalendarDataMap =
        if (raw.isBlank()) CalendarDataMap() else json.decodeFromString(CalendarDataMap.serializer(), raw)

    // One snapshot: the first value the data flow emits. Null when the calendar has no entry yet.
    private suspend fun entry(context: Context, calendarId: String): CalendarEntry? =
        getCalendarDataFlow(context).first().calendars[calendarId]

    // The transform returns nothing and must change the entry it is given; every writer below
    // reads its current values from that entry, not from an earlier snapshot.
    private suspend fun update(context: Context, calendarId: String, transform: (CalendarEntry) -> Unit) {
        context.updateCalendarAndRefreshWidget(calendarId, transform)
    }

    // --- extra value helpers: a missing, blank or unreadable value reads as the fallback ---

    private val dateListSerializer = ListSerializer(String.serializer())
    // Birthdays and holidays: date text to a list of names.
    private val namesSerializer = MapSerializer(String.serializer(), ListSerializer(String.serializer()))
    private val intMapSerializer = MapSerializer(String.serializer(), Int.serializer())
    private val longMapSerializer = MapSerializer(String.serializer(), Long.serializer())
    // Used for shift overrides and prediction ratings, both date text to a string.
    private val stringMapSerializer = MapSerializer(String.serializer(), String.serializer())

    // Blank text and JSON that fails to decode both give the fallback, so a stored "[1," reads as
    // the empty list passed in.
    private fun <T> decode(raw: String?, serializer: KSerializer<T>, fallback: T): T =
        if (raw.isNullOrBlank()) fallback else runCatching { json.decodeFromString(serializer, raw) }.getOrDefault(fallback)

    // Reads a missing key the same as a blank value.
    private fun <T> CalendarEntry.read(key: String, serializer: KSerializer<T>, fallback: T): T =
        decode(extra[key], serializer, fallback)

    // Empty collections remove the key, so the document holds no empty values.
    private fun <T> CalendarEntry.write(key: String, serializer: KSerializer<T>, value: T) {
        // Only collections and maps can be empty; any other value counts as non-empty and is
        // always written.
        val empty = (value as? Collection<*>)?.isEmpty() ?: (value as? Map<*, *>)?.isEmpty() ?: false
        // Writing emptyList() removes the key; writing a map {"k": 1} stores the text {"k":1}.
        if (empty) extra.remove(key) else extra[key] = json.encodeToString(serializer, value)
    }

    // A map whose JSON cannot be read gives an empty map.
    private fun <V> CalendarEntry.readMap(key: String, valueSerializer: KSerializer<V>): Map<String, V> =
        read(key, MapSerializer(String.serializer(), valueSerializer), emptyMap())

    // Read, change and write of one date in a date-keyed map, all inside one update call.
    private suspend fun <V> setDateValue(
        context: Context,
        calendarId: String,
        key: String,
        valueSerializer: KSerializer<V>,
        date: LocalDate,
        value: V?
    ) = update(context, calendarId) { e ->
        val map = e.readMap(key, valueSerializer).toMutableMap()
        // A null value removes the date; when that leaves the map empty, write drops the whole
        // key.
        if (value == null) map.remove(date.toString()) else map[date.toString()] = value
        e.write(key, MapSerializer(String.serializer(), valueSerializer), map)
    }

    // Null when the calendar, the key or the date is absent, or the map cannot be decoded.
    private suspend fun <V> getDateValue(
        context: Context,
        calendarId: String,
        key: String,
        valueSerializer: KSerializer<V>,
        date: LocalDate
    ): V? = entry(context, calendarId)?.readMap(key, valueSerializer)?.get(date.toString())

    // Trims first; null or unparseable text gives null.
    private fun parseDate(raw: String?): LocalDate? = raw?.let { runCatching { LocalDate.parse(it.trim()) }.getOrNull() }

    // Unparseable entries are dropped and repeated dates collapse into one.
    private fun decodeDates(raw: String?): Set<LocalDate> =
        decode(raw, dateListSerializer, emptyList()).mapNotNull(::parseDate).toSet()

    // Stores the dates once each in ascending order; an empty collection removes the key.
    private fun CalendarEntry.writeDates(key: String, dates: Collection<LocalDate>) =
        write(key, dateListSerializer, dates.distinct().sorted().map(LocalDate::toString))

    // --- notes ---

    // One note per date: the new text replaces the old one, and blank text removes it.
    suspend fun addNote(context: Context, calendarId: String, note: Note) = update(context, calendarId) { e ->
        e.notes.removeAll { it.date == note.date }
        // Runs after the removal, so blank text leaves the date with no note.
        if (note.text.isNotBlank()) e.notes.add(note)
    }

    // --- reminders ---

    fun extractReminders(entry: CalendarEntry?): List<Reminder> =
        entry?.read(KEY_REMINDERS, ListSerializer(Reminder.serializer()), emptyList()).orEmpty()

    // Empty when the calendar has no entry or the list is unreadable.
    suspend fun getReminders(context: Context, calendarId: String): List<Reminder> =
        extractReminders(entry(context, calendarId))

    // The first match wins if ids repeat.
    suspend fun getReminder(context: Context, calendarId: String, reminderId: String): Reminder? =
        getReminders(context, calendarId).firstOrNull { it.id == reminderId }

    /** Replaces the reminder with the same id or adds it; a blank id gets a new one. Returns what was stored. */
    suspend fun upsertReminder(context: Context, calendarId: String, reminder: Reminder): Reminder {
        // One timestamp serves as updatedAt and, for a new reminder, as createdAt.
        val now = System.currentTimeMillis()
        // Set inside the transform so the stored copy, with its final id and times, can be
        // returned.
        var stored = reminder
        update(context, calendarId) { e ->
            val list = extractReminders(e).toMutableList()
            // A blank id never matches, so such a reminder is always appended under a fresh UUID.
            val index = list.indexOfFirst { it.id == reminder.id && reminder.id.isNotBlank() }
            // createdAt comes from the stored reminder if positive, else from the one passed in if
            // positive, else now.
            val createdAt = list.getOrNull(index)?.createdAt?.takeIf { it > 0L }
                ?: reminder.createdAt.takeIf { it > 0L } ?: now
            // Only the id and the two times are changed; every other field comes from the caller.
            stored = reminder.copy(id = reminder.id.ifBlank { UUID.randomUUID().toString() }, createdAt = createdAt, updatedAt = now)
            if (index >= 0) list[index] = stored else list.add(stored)
            e.write(KEY_REMINDERS, ListSerializer(Reminder.serializer()), list)
        }
        // If the transform was not run, the reminder passed in is returned unchanged.
        return stored
    }

    // An unknown id leaves the list as it was; removing the last reminder drops the key.
    suspend fun removeReminder(context: Context, calendarId: String, reminderId: String) = update(context, calendarId) { e ->
        e.write(KEY_REMINDERS, ListSerializer(Reminder.serializer()), extractReminders(e).filterNot { it.id == reminderId })
    }

    // Only the matching reminder gets a new updatedAt; an unknown id changes nothing.
    suspend fun setReminderEnabled(context: Context, calendarId: String, reminderId: String, enabled: Boolean) =
        update(context, calendarId) { e ->
            val list = extractReminders(e).map {
                if (it.id == reminderId) it.copy(enabled = enabled, updatedAt = System.currentTimeMillis()) else it
            }
            e.write(KEY_REMINDERS, ListSerializer(Reminder.serializer()), list)
        }

    // Null when initialDate is not an ISO date.
    fun reminderStartLocalDate(reminder: Reminder): LocalDate? = parseDate(reminder.initialDate)

    // Null for no end date as well as for an unreadable one; both mean no end.
    fun reminderEndLocalDate(reminder: Reminder): LocalDate? = parseDate(reminder.endDate)

    // Accepts "H:mm" as well as "HH:mm".
    fun reminderLocalTime(reminder: Reminder): LocalTime? = runCatching {
        // "9:05" splits into 9 and 5; a missing minute part, non-numbers or an hour above 23 throw
        // and give null. Parts after the minutes, such as seconds, are ignored.
        val parts = reminder.time.trim().split(":")
        LocalTime.of(parts[0].toInt(), parts[1].toInt())
    }.getOrNull()

    /**
     * Whether the reminder falls on the date: on or after its start, not after its end, and on a
     * day its repeat mode gives. Monthly and yearly repeats on a day the month lacks (31st, 29 Feb)
     * fall on the month's last day.
     */
    fun reminderOccursOn(reminder: Reminder, date: LocalDate): Boolean {
        // A reminder with no readable start never occurs.
        val start = reminderStartLocalDate(reminder) ?: return false
        if (date.isBefore(start)) return false
        val end = reminderEndLocalDate(reminder)
        // The end date itself still counts.
        if (end != null && date.isAfter(end)) return false
        // An unknown repeatMode is treated as NONE.
        return when (ReminderRepeatMode.fromStorage(reminder.repeatMode)) {
            ReminderRepeatMode.NONE -> date == start
            ReminderRepeatMode.DAILY -> true
            ReminderRepeatMode.WEEKLY -> date.dayOfWeek == start.dayOfWeek
            // A start on Jan 31 gives min(31, 28) = 28 in a 28-day February, so Feb 28 matches; in
            // a 31-day month the 31st matches.
            ReminderRepeatMode.MONTHLY -> date.dayOfMonth == minOf(start.dayOfMonth, date.lengthOfMonth())
            // A start on Feb 29 gives min(29, 28) = 28 in a common year, so Feb 28 matches; in a
            // leap year only Feb 29 does.
            ReminderRepeatMode.YEARLY -> date.month == start.month &&
                date.dayOfMonth == minOf(start.dayOfMonth, date.month.length(date.isLeapYear))
        }
    }

    /**
     * The first moment not before [from] at which the reminder should fire: its time on an
     * occurring date, less advanceMinutes. Null when it is disabled, has no valid date or time,
     * or has no occurrence left.
     */
    fun nextReminderTriggerDateTime(reminder: Reminder, from: LocalDateTime = LocalDateTime.now()): LocalDateTime? {
        // Disabled reminders never fire.
        if (!reminder.enabled) return null
        val start = reminderStartLocalDate(reminder) ?: return null
        val time = reminderLocalTime(reminder) ?: return null
        // A negative lead time counts as zero.
        val advance = reminder.advanceMinutes.coerceAtLeast(0).toLong()
        // The occurrence must not be before this, so its trigger time (occurrence less advance) is
        // not before from.
        val earliestOccurrence = from.plusMinutes(advance)
        // The search begins at the start date or at the earliest occurrence's day, whichever is
        // later. With from 08:50, advance 15 and time 09:00, the earliest moment is 09:05, today's
        // 09:00 is too early and the next occurring day is tried.
        var date = maxOf(start, earliestOccurrence.toLocalDate())
        val end = reminderEndLocalDate(reminder)
        // Every repeat mode occurs at least once in any 366 days after the start.
        repeat(368) {
            // Dates only grow, so once past the end nothing can follow.
            if (end != null && date.isAfter(end)) return null
            if (reminderOccursOn(reminder, date)) {
                val occurrence = date.atTime(time)
                // The returned moment is the occurrence less the lead time, e.g. 09:00 with
                // advance 15 gives 08:45.
                if (!occurrence.isBefore(earliestOccurrence)) return occurrence.minusMinutes(advance)
            }
            // The loop checks at most 368 consecutive dates before giving up.
            date = date.plusDays(1)
        }
        // Reached when no occurrence was found in the searched dates.
        return null
    }

    // --- female cycle ---

    suspend fun getFactualDays(context: Context, calendarId: String): Set<LocalDate> =
        decodeDates(entry(context, calendarId)?.extra?.get(KEY_FACTUAL_PERIODS))

    // Same result as getFactualDays.
    suspend fun getFemaleFactualPeriodDays(context: Context, calendarId: String): Set<LocalDate> =
        getFactualDays(context, calendarId)

    // Adds the date if missing and removes it if present.
    suspend fun toggleFactualDay(context: Context, calendarId: String, date: LocalDate) = update(context, calendarId) { e ->
        val days = decodeDates(e.extra[KEY_FACTUAL_PERIODS]).toMutableSet()
        // remove returns false when the date was not stored, which is when it is added.
        if (!days.remove(date)) days.add(date)
        e.writeDates(KEY_FACTUAL_PERIODS, days)
    }

    /**
     * Records a period of [lengthDays] days from [startDate]. Runs of factual days that overlap
     * the new period are replaced by it, so the period starts on the given day.
     */
    suspend fun setFactualPeriodStart(context: Context, calendar: BaseCalendar, startDate: LocalDate, lengthDays: Int) =
        update(context, calendar.id) { e ->
            val end = startDate.plusDays(lengthDays.coerceAtLeast(1) - 1L)
            // Lengths below 1 become one day, so end equals startDate.
            val days = decodeDates(e.extra[KEY_FACTUAL_PERIODS])
            // A run overlapping startDate..end is dropped whole, even its days before startDate.
            // With runs on days 3..7 and 20..22 and a new period of 4 days from day 5, run 3..7
            // goes, 20..22 stays, and days 5..8 are added.
            val kept = runsOf(days).filter { (s, t) -> t.isBefore(startDate) || s.isAfter(end) }
                .flatMap { (s, t) -> daysBetween(s, t) }
            // A kept run ending the day before startDate joins the new days, so runsOf later sees
            // one longer run starting earlier.
            e.writeDates(KEY_FACTUAL_PERIODS, kept + daysBetween(startDate, end))
        }

    // Both ends included; an end before start gives an empty list.
    private fun daysBetween(start: LocalDate, end: LocalDate): List<LocalDate> =
        generateSequence(start) { it.plusDays(1) }.takeWhile { !it.isAfter(end) }.toList()

    // Runs of consecutive days as (first, last), in date order.
    private fun runsOf(days: Set<LocalDate>): List<Pair<LocalDate, LocalDate>> {
        // Days on the 1st, 2nd, 3rd and 5th give runs (1st, 3rd) and (5th, 5th).
        val runs = mutableListOf<Pair<LocalDate, LocalDate>>()
        days.sorted().forEach { day ->
            val last = runs.lastOrNull()
            // A day right after the current run's last day extends it; any gap starts a new run.
            if (last != null && last.second.plusDays(1) == day) runs[runs.lastIndex] = last.first to day
            else runs.add(day to day)
        }
        // Empty when there are no days.
        return runs
    }

    /**
     * The state of the period that [start] belongs to: the one stored on [start], else the
     * earliest stored inside the period (up to [end], or to the end of start's run of factual days).
     */
    suspend fun getFemaleFactualPeriodState(
        context: Context,
        calendarId: String,
        start: LocalDate,
        end: LocalDate? = null
    ): FemaleFactualPeriodState? {
        // Null when the calendar has no entry.
        val e = entry(context, calendarId) ?: return null
        val states = e.readMap(KEY_FEMALE_STATES, FemaleFactualPeriodState.serializer())
        // A state stored exactly on start wins at once.
        states[start.toString()]?.let { return it }
        // Without end, the search range runs to the last day of the factual run holding start; if
        // start lies in no run, the result is null.
        val last = end ?: runsOf(decodeDates(e.extra[KEY_FACTUAL_PERIODS]))
            .firstOrNull { (s, t) -> !start.isBefore(s) && !start.isAfter(t) }?.second ?: return null
        // States before start are never used, even in the same run; unparseable keys are skipped.
        return states.mapNotNull { (k, v) -> parseDate(k)?.let { it to v } }
            .filter { (d, _) -> !d.isBefore(start) && !d.isAfter(last) }
            .minByOrNull { it.first }?.second
    }

    // Stores the state under start and drops other states of the same run, keeping one per period.
    suspend fun setFemaleFactualPeriodState(
        context: Context,
        calendarId: String,
        start: LocalDate,
        state: FemaleFactualPeriodState
    ) = update(context, calendarId) { e ->
        val run = runsOf(decodeDates(e.extra[KEY_FACTUAL_PERIODS]))
            .firstOrNull { (s, t) -> !start.isBefore(s) && !start.isAfter(t) } ?: (start to start)
        // Keeps states outside the run, including keys that are not readable dates, then adds the
        // new state under start.
        val states = e.readMap(KEY_FEMALE_STATES, FemaleFactualPeriodState.serializer())
            .filterKeys { k -> parseDate(k)?.let { it.isBefore(run.first) || it.isAfter(run.second) } ?: true }
            .plus(start.toString() to state)
        // The map is never empty here, so the key is always written.
        e.write(KEY_FEMALE_STATES, MapSerializer(String.serializer(), FemaleFactualPeriodState.serializer()), states)
    }

    // Returns whether the reminder is on, and the time to use.
    suspend fun getPushConfirmSettings(context: Context, calendarId: String): Pair<Boolean, LocalTime> {
        val extra = entry(context, calendarId)?.extra
        // A missing value makes parse throw, which runCatching turns into null and the default
        // time below.
        val time = runCatching { LocalTime.parse(extra?.get(KEY_PUSH_TIME)) }.getOrNull()
        // Only the exact text "true" enables it.
        return (extra?.get(KEY_PUSH_ENABLED) == "true") to (time ?: AppSettingsPrefs.DEFAULT_FEMALE_NOTIFICATION_TIME)
    }

    suspend fun setPushConfirmSettings(context: Context, calId: String, enabled: Boolean, time: LocalTime) =
        update(context, calId) { e ->
            e.extra[KEY_PUSH_ENABLED] = enabled.toString()
            // Two-digit hours and minutes, as LocalTime.parse reads back.
            e.extra[KEY_PUSH_TIME] = String.format("%02d:%02d", time.hour, time.minute)
        }

    // --- intimate ---

    private val actsSerializer = ListSerializer(ListSerializer(String.serializer()))

    // Each act becomes a set, so repeated values in one act collapse and their order is lost.
    suspend fun getIntimateActsForDate(context: Context, calendarId: String, date: LocalDate): List<Set<String>> =
        getDateValue(context, calendarId, KEY_INTIMATE_ACTS, actsSerializer, date).orEmpty().map { it.toSet() }

    // An empty list clears the date.
    suspend fun setIntimateActsForDate(context: Context, calendarId: String, date: LocalDate, values: List<List<String>>) =
        setDateValue(context, calendarId, KEY_INTIMATE_ACTS, actsSerializer, date, values.takeIf { it.isNotEmpty() })

    // Dates with at least one act; unreadable keys are skipped.
    suspend fun getIntimateDays(context: Context, calendarId: String): Set<LocalDate> =
        entry(context, calendarId)?.readMap(KEY_INTIMATE_ACTS, actsSerializer).orEmpty()
            .filterValues { it.isNotEmpty() }.keys.mapNotNull(::parseDate).toSet()

    // --- cooking ---

    private val recipesSerializer = ListSerializer(CookingRecipe.serializer())

    // An unreadable list gives no recipes.
    private fun CalendarEntry.recipes(): List<CookingRecipe> = read(KEY_COOKING_RECIPES, recipesSerializer, emptyList())

    // Sorted with CookingRecipeNewestFirst on each read, whatever order is stored.
    suspend fun getCookingRecipes(context: Context, calendarId: String): List<CookingRecipe> =
        entry(context, calendarId)?.recipes().orEmpty().sortedWith(CookingRecipeNewestFirst())

    // The starter dishes are added once; after that the user's deletions stand.
    suspend fun ensureCookingRecipesSeeded(context: Context, calendarId: String) {
        // A snapshot check that skips the write when already seeded.
        if (entry(context, calendarId)?.extra?.get(KEY_COOKING_SEEDED) == "true") return
        // The flag is checked again on the entry update hands to the transform.
        update(context, calendarId) { e ->
            if (e.extra[KEY_COOKING_SEEDED] == "true") return@update
            // Base time for the seeds' createdAt values.
            val now = System.currentTimeMillis()
            val existing = e.recipes()
            // Seed i gets now - i, so the seeds have distinct times in list order; seeds whose id
            // is already stored are skipped.
            val seeds = starterRecipes.mapIndexed { i, r -> r.copy(createdAt = now - i) }
                .filter { seed -> existing.none { it.id == seed.id } }
            // Sorted with SeedCookingRecipeNewestFirst before storing.
            e.write(KEY_COOKING_RECIPES, recipesSerializer, (existing + seeds).sortedWith(SeedCookingRecipeNewestFirst()))
            // Set even if every seed was already present, so deleted starter recipes are not added
            // again.
            e.extra[KEY_COOKING_SEEDED] = "true"
        }
    }

    // Fixed ids let the seeding step recognise starters that are already stored.
    private val starterRecipes = listOf(
        CookingRecipe("seed_soup", "Куриный суп", "суп", "Лёгкий суп на бульоне", "Курица, картофель, морковь, лук, лапша", "Сварить бульон, добавить овощи, в конце лапшу"),
        CookingRecipe("seed_main", "Котлеты", "горячее", "Домашние котлеты", "Фарш, лук, яйцо, хлеб", "Смешать, сформовать, обжарить с двух сторон"),
        CookingRecipe("seed_salad", "Овощной салат", "салат", "Свежие овощи", "Огурцы, помидоры, лук, масло", "Нарезать, посолить, заправить маслом"),
        CookingRecipe("seed_side", "Гречка", "гарнир", "Рассыпчатая гречка", "Гречка, вода, соль, масло", "Промыть, варить 15 минут под крышкой"),
        CookingRecipe("seed_drink", "Компот", "напиток", "Из ягод", "Ягоды, сахар, вода", "Довести до кипения, настоять"),
        CookingRecipe("seed_dessert", "Сырники", "десерт", "К завтраку", "Творог, яйцо, мука, сахар", "Замесить, сформовать, обжарить"),
    )

    /** Replaces the recipe with the same id (keeping its creation time) or adds it as the newest. */
    suspend fun upsertCookingRecipe(context: Context, recipe: CookingRecipe, calendarId: String) = update(context, calendarId) { e ->
        val list = e.recipes()
        // A blank id gets a new UUID, so the recipe is added.
        val id = recipe.id.ifBlank { UUID.randomUUID().toString() }
        // An existing recipe keeps its createdAt; a new one gets now. The caller's createdAt is
        // never used.
        val createdAt = list.firstOrNull { it.id == id }?.createdAt ?: System.currentTimeMillis()
        // Any stored recipes with this id are replaced by the single new copy.
        val next = list.filterNot { it.id == id } + recipe.copy(id = id, createdAt = createdAt)
        // Sorted with UpsertCookingRecipeNewestFirst before storing.
        e.write(KEY_COOKING_RECIPES, recipesSerializer, next.sortedWith(UpsertCookingRecipeNewestFirst()))
    }

    // The recipe is stored under recipeId whatever id it carries; a blank recipeId gets a new
    // UUID.
    suspend fun saveCookingRecipe(context: Context, calendarId: String, recipeId: String, recipe: CookingRecipe) =
        upsertCookingRecipe(context, recipe.copy(id = recipeId), calendarId)

    // Removing the last recipe drops the key; the seeded flag stays, so starters are not added
    // again.
    suspend fun deleteCookingRecipe(context: Context, calendarId: String, recipeId: String) = update(context, calendarId) { e ->
        e.write(KEY_COOKING_RECIPES, recipesSerializer, e.recipes().filterNot { it.id == recipeId }.sortedWith(DeleteCookingRecipeNewestFirst()))
    }

    // Recipe ids planned for the date, empty when none.
    suspend fun getCookingPlanForDate(context: Context, calendarId: String, date: LocalDate): List<String> =
        getDateValue(context, calendarId, KEY_COOKING_PLAN, dateListSerializer, date).orEmpty()

    // Repeated ids are kept once in first-seen order; an empty list clears the date.
    suspend fun setCookingPlanForDate(context: Context, calendarId: String, date: LocalDate, recipeIds: List<String>) =
        setDateValue(context, calendarId, KEY_COOKING_PLAN, dateListSerializer, date, recipeIds.distinct().takeIf { it.isNotEmpty() })

    // --- fate ---

    fun extractFatePrediction(entry: CalendarEntry?, date: LocalDate): FatePredictionEntry? =
        entry?.readMap(KEY_FATE_PREDICTIONS, FatePredictionEntry.serializer())?.get(date.toString())

    // Null when no prediction is stored for that date.
    suspend fun getFatePrediction(context: Context, calendarId: String, date: LocalDate): FatePredictionEntry? =
        extractFatePrediction(entry(context, calendarId), date)

    // Always stores, replacing any prediction for that date.
    suspend fun saveFatePrediction(context: Context, calendarId: String, date: LocalDate, prediction: FatePredictionEntry) =
        setDateValue(context, calendarId, KEY_FATE_PREDICTIONS, FatePredictionEntry.serializer(), date, prediction)

    // An unreadable pool gives an empty list.
    suspend fun getFatePredictionPool(context: Context, calendarId: String): List<FatePredictionTemplate> =
        entry(context, calendarId)?.read(KEY_FATE_POOL, ListSerializer(FatePredictionTemplate.serializer()), emptyList()).orEmpty()

    // An empty pool removes the key.
    suspend fun saveFatePredictionPool(context: Context, calendarId: String, pool: List<FatePredictionTemplate>) =
        update(context, calendarId) { e -> e.write(KEY_FATE_POOL, ListSerializer(FatePredictionTemplate.serializer()), pool) }

    // Dates that do not parse are dropped.
    fun extractFatePredictionRatings(entry: CalendarEntry?): Map<LocalDate, String> =
        entry?.read(KEY_FATE_RATINGS, stringMapSerializer, emptyMap()).orEmpty()
            .mapNotNull { (k, v) -> parseDate(k)?.let { it to v } }.toMap()

    // The raw stored rating text.
    suspend fun getFatePredictionRating(context: Context, calendarId: String, date: LocalDate): String? =
        getDateValue(context, calendarId, KEY_FATE_RATINGS, String.serializer(), date)

    // Null or blank text clears the date.
    suspend fun setFatePredictionRating(context: Context, calendarId: String, date: LocalDate, rating: String?) =
        setDateValue(context, calendarId, KEY_FATE_RATINGS, String.serializer(), date, rating?.takeIf { it.isNotBlank() })

    // --- birthdays and holidays: date -> names; both repeat every year ---

    private fun namesByDate(entry: CalendarEntry?, key: String): Map<LocalDate, List<String>> =
        entry?.read(key, namesSerializer, emptyMap()).orEmpty()
            .mapNotNull { (k, v) -> parseDate(k)?.let { it to v } }.toMap()

    // Takes every date of both maps; names are joined a first, and repeats that differ only in
    // case or surrounding spaces keep the first spelling, so "Mom" in a and " mom" in b give just
    // "Mom".
    private fun merge(a: Map<LocalDate, List<String>>, b: Map<LocalDate, List<String>>): Map<LocalDate, List<String>> =
        (a.keys + b.keys).associateWith { d ->
            (a[d].orEmpty() + b[d].orEmpty()).distinctBy { it.trim().lowercase() }
        }

    // Feb 29 falls on Feb 28 in other years.
    private fun forYear(map: Map<LocalDate, List<String>>, year: Int): Map<LocalDate, List<String>> =
        map.entries.groupBy({ it.key.withYear(year) }, { it.value })
            .mapValues { (_, lists) -> lists.flatten().distinctBy { it.trim().lowercase() } }

    // Own birthdays come first in the merge, so their spelling wins over the device calendar's.
    fun extractBirthdays(entry: CalendarEntry?, includeDeviceCalendar: Boolean = true): Map<LocalDate, List<String>> {
        val own = namesByDate(entry, KEY_BIRTHDAYS)
        // Without the device calendar, only the birthdays added with setBirthday are returned.
        return if (includeDeviceCalendar) merge(own, namesByDate(entry, KEY_DEVICE_BIRTHDAYS)) else own
    }

    // Every stored date moves into the given year; names from different stored years on the same
    // day end up in one list.
    fun extractBirthdaysForYear(entry: CalendarEntry?, year: Int, includeDeviceCalendar: Boolean): Map<LocalDate, List<String>> =
        forYear(extractBirthdays(entry, includeDeviceCalendar), year)

    // The flag is passed on as includeDeviceCalendar.
    suspend fun getBirthdays(context: Context, calendarId: String, includeGoogleBirthdays: Boolean): Map<LocalDate, List<String>> =
        extractBirthdays(entry(context, calendarId), includeGoogleBirthdays)

    // Holidays have a single source, so no merge is needed.
    fun extractHolidays(entry: CalendarEntry?): Map<LocalDate, List<String>> = namesByDate(entry, KEY_HOLIDAYS)

    // Same year projection as birthdays.
    fun extractHolidaysForYear(entry: CalendarEntry?, year: Int): Map<LocalDate, List<String>> =
        forYear(extractHolidays(entry), year)

    // Shared by every birthday and holiday setter and remover; keys lists the maps to edit.
    private suspend fun editNames(context: Context, calendarId: String, keys: List<String>, date: LocalDate, name: String, add: Boolean) {
        // Names are stored trimmed.
        val clean = name.trim()
        // A blank name changes nothing and skips the write.
        if (clean.isEmpty()) return
        // All keys are edited within one update call.
        update(context, calendarId) { e ->
            keys.forEach { key ->
                val map = e.read(key, namesSerializer, emptyMap()).toMutableMap()
                // Matching ignores case and surrounding spaces, so adding "Mom" where " mom" is
                // stored leaves just "Mom", appended at the end.
                val others = map[date.toString()].orEmpty().filterNot { it.trim().equals(clean, ignoreCase = true) }
                // Removing a name that is not there leaves the list unchanged.
                val names = if (add) others + clean else others
                // A date left with no names is removed, and write drops the key once the map is
                // empty.
                if (names.isEmpty()) map.remove(date.toString()) else map[date.toString()] = names
                e.write(key, namesSerializer, map)
            }
        }
    }

    // Goes into the user's own map.
    suspend fun setBirthday(context: Context, calendarId: String, date: LocalDate, name: String) =
        editNames(context, calendarId, listOf(KEY_BIRTHDAYS), date, name, add = true)

    // Goes into the device-calendar map.
    suspend fun setDeviceCalendarBirthday(context: Context, calendarId: String, date: LocalDate, name: String) =
        editNames(context, calendarId, listOf(KEY_DEVICE_BIRTHDAYS), date, name, add = true)

    // Removes the name whichever source it came from.
    suspend fun removeBirthday(context: Context, calendarId: String, date: LocalDate, name: String) =
        editNames(context, calendarId, listOf(KEY_BIRTHDAYS, KEY_DEVICE_BIRTHDAYS), date, name, add = false)

    // Adds the title, replacing a stored title that differs only in case or spaces.
    suspend fun setHoliday(context: Context, calendarId: String, date: LocalDate, title: String) =
        editNames(context, calendarId, listOf(KEY_HOLIDAYS), date, title, add = true)

    // Removes the title ignoring case and surrounding spaces.
    suspend fun removeHoliday(context: Context, calendarId: String, date: LocalDate, title: String) =
        editNames(context, calendarId, listOf(KEY_HOLIDAYS), date, title, add = false)

    // --- work ---

    suspend fun getWorkFirstDay(context: Context, calendarId: String): LocalDate? =
        parseDate(entry(context, calendarId)?.extra?.get(KEY_WORK_FIRST_DAY))

    // A new first day restarts the schedule, so earlier rebuild points are dropped.
    suspend fun setWorkFirstDay(context: Context, calendarId: String, date: LocalDate?) = update(context, calendarId) { e ->
        if (date == null) e.extra.remove(KEY_WORK_FIRST_DAY) else e.extra[KEY_WORK_FIRST_DAY] = date.toString()
        // Removed also when the first day is cleared.
        e.extra.remove(KEY_WORK_REBUILD_DAYS)
    }

    // Sorted ascending; bad entries dropped.
    fun decodeWorkFutureRebuildDays(raw: String?): List<LocalDate> = decodeDates(raw).sorted()

    // Empty when nothing is stored.
    suspend fun getWorkFutureRebuildDays(context: Context, calendarId: String): List<LocalDate> =
        decodeWorkFutureRebuildDays(entry(context, calendarId)?.extra?.get(KEY_WORK_REBUILD_DAYS))

    // A date already present stays once, since writeDates removes repeats.
    suspend fun addWorkFutureRebuildDay(context: Context, calendarId: String, date: LocalDate) = update(context, calendarId) { e ->
        e.writeDates(KEY_WORK_REBUILD_DAYS, decodeWorkFutureRebuildDays(e.extra[KEY_WORK_REBUILD_DAYS]) + date)
    }

    // Values that ShiftType.fromStorageValue does not give a shift for are dropped; keys stay as
    // raw text and are not checked as dates.
    fun decodeWorkShiftOverrides(raw: String?): Map<String, ShiftType> =
        decode(raw, stringMapSerializer, emptyMap()).mapNotNull { (k, v) ->
            ShiftType.fromStorageValue(v)?.let { k to it }
        }.toMap()

    // The stored text is turned into a shift by ShiftType.fromStorageValue.
    suspend fun getWorkShiftOverride(context: Context, calendarId: String, date: LocalDate): ShiftType? =
        ShiftType.fromStorageValue(getDateValue(context, calendarId, KEY_WORK_SHIFTS, String.serializer(), date))

    // A null shift clears the date.
    suspend fun setWorkShiftOverride(context: Context, calendarId: String, date: LocalDate, shift: ShiftType?) =
        setDateValue(context, calendarId, KEY_WORK_SHIFTS, String.serializer(), date, shift?.storageValue)

    // Unreadable JSON gives an empty map; keys stay as raw text.
    fun decodeWorkCustomPartOverrides(raw: String?): Map<String, Int> = decode(raw, intMapSerializer, emptyMap())

    // Null when no part is set for the date.
    suspend fun getWorkCustomPartOverride(context: Context, calendarId: String, date: LocalDate): Int? =
        getDateValue(context, calendarId, KEY_WORK_PARTS, Int.serializer(), date)

    // A null index clears the date.
    suspend fun setWorkCustomPartOverride(context: Context, calendarId: String, date: LocalDate, partIndex: Int?) =
        setDateValue(context, calendarId, KEY_WORK_PARTS, Int.serializer(), date, partIndex)

    // A date with no value reads as zero hours.
    suspend fun getWorkOvertimeHours(context: Context, calendarId: String, date: LocalDate): Int =
        getDateValue(context, calendarId, KEY_WORK_OVERTIME, Int.serializer(), date) ?: 0

    // Zero clears the date.
    suspend fun setWorkOvertimeHours(context: Context, calendarId: String, date: LocalDate, value: Int) =
        setDateValue(context, calendarId, KEY_WORK_OVERTIME, Int.serializer(), date, value.coerceAtLeast(0).takeIf { it > 0 })

    // Null means no override for the date.
    suspend fun getWorkWorkHoursOverride(context: Context, calendarId: String, date: LocalDate): Int? =
        getDateValue(context, calendarId, KEY_WORK_HOURS, Int.serializer(), date)

    // Hours are clamped to 0..24, so 30 is stored as 24; unlike overtime, 0 is stored and only
    // null clears the date.
    suspend fun setWorkWorkHoursOverride(context: Context, calendarId: String, date: LocalDate, hours: Int?) =
        setDateValue(context, calendarId, KEY_WORK_HOURS, Int.serializer(), date, hours?.coerceIn(0, 24))

    // Same as setting a null override.
    suspend fun clearWorkWorkHoursOverride(context: Context, calendarId: String, date: LocalDate) =
        setWorkWorkHoursOverride(context, calendarId, date, null)

    // Kopecks by date: old whole-ruble values are converted, and a precise value wins over them.
    private fun decodeMoneyMap(extra: Map<String, String>?, key: String): Map<String, Long> {
        // Whole-ruble values pass through WorkMoney.migrateStoredAmount with argument 1.
        val legacy = decode(extra?.get(key), longMapSerializer, emptyMap())
            .mapValues { WorkMoney.migrateStoredAmount(it.value, 1) }
        // Precise values pass through WorkMoney.normalizeStoredAmount.
        val precise = decode(extra?.get(key + PRECISE_SUFFIX), longMapSerializer, emptyMap())
            .mapValues { WorkMoney.normalizeStoredAmount(it.value) }
        // On the same date the right-hand map wins, so the precise value replaces the converted
        // old one.
        return legacy + precise
    }

    // The result is keyed by date text; unreadable parts give empty maps.
    fun decodeWorkExtraIncomeMap(extra: Map<String, String>?): Map<String, Long> = decodeMoneyMap(extra, KEY_WORK_EXTRA_INCOME)

    // Same scheme as extra income, under the expense keys.
    fun decodeWorkExpenseMap(extra: Map<String, String>?): Map<String, Long> = decodeMoneyMap(extra, KEY_WORK_EXPENSE)

    // A date with nothing stored reads as 0.
    suspend fun getWorkExtraIncome(context: Context, calendarId: String, date: LocalDate): Long =
        decodeWorkExtraIncomeMap(entry(context, calendarId)?.extra)[date.toString()] ?: 0L

    // A date with nothing stored reads as 0.
    suspend fun getWorkExpense(context: Context, calendarId: String, date: LocalDate): Long =
        decodeWorkExpenseMap(entry(context, calendarId)?.extra)[date.toString()] ?: 0L

    // Writes the precise value (zero clears it) and drops the date's old whole-ruble value.
    private suspend fun setMoney(context: Context, calendarId: String, key: String, date: LocalDate, value: Long) =
        update(context, calendarId) { e ->
            e.write(key, longMapSerializer, e.read(key, longMapSerializer, emptyMap()) - date.toString())
            // The date is first removed from the whole-ruble map, whose key goes when it empties,
            // so an old value cannot come back if the precise one is cleared.
            val precise = e.read(key + PRECISE_SUFFIX, longMapSerializer, emptyMap()).toMutableMap()
            // Stored as WorkMoney.normalizeStoredAmount returns it.
            val amount = WorkMoney.normalizeStoredAmount(value)
            // An amount that normalizes to zero clears the date.
            if (amount == 0L) precise.remove(date.toString()) else precise[date.toString()] = amount
            // An empty precise map removes its key.
            e.write(key + PRECISE_SUFFIX, longMapSerializer, precise)
        }

    // Same path as expenses, under the extra-income keys.
    suspend fun setWorkExtraIncome(context: Context, calendarId: String, date: LocalDate, value: Long) =
        setMoney(context, calendarId, KEY_WORK_EXTRA_INCOME, date, value)

    // Same path as extra income, under the expense keys.
    suspend fun setWorkExpense(context: Context, calendarId: String, date: LocalDate, value: Long) =
        setMoney(context, calendarId, KEY_WORK_EXPENSE, date, value)

    // Sorted by startDate; unreadable JSON gives an empty list.
    fun decodeWorkVacations(raw: String?): List<WorkVacationEntry> =
        decode(raw, ListSerializer(WorkVacationEntry.serializer()), emptyList()).sortedBy { it.startDate }

    // The search is done by WorkVacationCalculator.findVacation over the sorted list.
    suspend fun getWorkVacationForDate(context: Context, calendarId: String, date: LocalDate): WorkVacationEntry? =
        WorkVacationCalculator.findVacation(decodeWorkVacations(entry(context, calendarId)?.extra?.get(KEY_WORK_VACATIONS)), date)

    /** Saves the vacation in place of [replacing]; vacations it overlaps are merged into it. */
    suspend fun upsertWorkVacation(
        context: Context,
        calendarId: String,
        vacation: WorkVacationEntry,
        replacing: WorkVacationEntry? = null
    ) = update(context, calendarId) { e ->
        val rest = decodeWorkVacations(e.extra[KEY_WORK_VACATIONS]).filterNot { it == replacing }
        // Entries equal to replacing, by ==, are left out first; a null replacing leaves them all.
        // The rest and the new vacation go to WorkVacationCalculator.mergeVacations.
        e.write(KEY_WORK_VACATIONS, ListSerializer(WorkVacationEntry.serializer()), WorkVacationCalculator.mergeVacations(rest, vacation))
    }

    // Matches on start and end dates only, so every stored vacation with that range is removed,
    // whatever its other fields.
    suspend fun deleteWorkVacation(context: Context, calendarId: String, vacation: WorkVacationEntry) = update(context, calendarId) { e ->
        val rest = decodeWorkVacations(e.extra[KEY_WORK_VACATIONS])
            .filterNot { it.startDate == vacation.startDate && it.endDate == vacation.endDate }
        // Removing the last vacation drops the key.
        e.write(KEY_WORK_VACATIONS, ListSerializer(WorkVacationEntry.serializer()), rest)
    }
}
