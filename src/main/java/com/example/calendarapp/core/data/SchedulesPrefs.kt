/*
 * Persists the user's schedule list as one JSON string in a preferences DataStore. Each
 * UserScheduleDraft is converted to a serializable stored form on write and rebuilt on read.
 * Reading repairs what it can: unknown enum names fall back to defaults, blank row ids get UUIDs
 * derived from the schedule id and the row's position, and unparsable times become null. Both
 * directions pass completions through migrateLegacyCompletionKeys, which copies index-based
 * completion keys to row-id keys. Writes go through the backup edit helper and then request a
 * widget refresh, and deleting a schedule first strips its id from schedule calendars.
 */
package com.example.calendarapp.core.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.calendarapp.core.data.backup.BackupDataCoordinator
import com.example.calendarapp.core.data.backup.editForBackup
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.models_calendar.ScheduleCalendar
import com.example.calendarapp.core.ui.screens.schedules.AdditionalLessonRow
import com.example.calendarapp.core.ui.screens.schedules.CustomMonthRule
import com.example.calendarapp.core.ui.screens.schedules.CustomMonthScheduleCard
import com.example.calendarapp.core.ui.screens.schedules.CustomSchedulePeriod
import com.example.calendarapp.core.ui.screens.schedules.CustomScheduleRow
import com.example.calendarapp.core.ui.screens.schedules.ScheduleBellRow
import com.example.calendarapp.core.ui.screens.schedules.ScheduleLessonCell
import com.example.calendarapp.core.ui.screens.schedules.ScheduleType
import com.example.calendarapp.core.ui.screens.schedules.UserScheduleDraft
import com.example.calendarapp.core.ui.screens.schedules.defaultCustomDayRows
import com.example.calendarapp.core.ui.screens.schedules.nextScheduleId
import com.example.calendarapp.widget.ScheduleWidgetProvider
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Backing store for every read and write in SchedulesPrefs, which uses only the single KEY_STATE
 * entry in it.
 */
val Context.schedulesDataStore: DataStore<Preferences> by preferencesDataStore(name = "schedules")

/**
 * ignoreUnknownKeys lets JSON carrying fields that the stored classes lack still decode instead of
 * failing the whole read.
 */
private val schedulesJson = Json { ignoreUnknownKeys = true }

/**
 * Writes enums by name and times as LocalTime text, so 8:30 becomes "08:30". It clamps weekCount
 * into 1..4, so 6 is stored as 4, sorts the additional-lesson days, and runs the completion-key
 * migration before storing.
 */
private fun UserScheduleDraft.toStorage(): StoredSchedule = StoredSchedule(
    id = id,
    title = title,
    type = type.name,
    weekCount = weekCount.coerceIn(1, 4),
    zeroLessonEnabled = zeroLessonEnabled,
    bells = bells.map { row ->
        StoredBellRow(
            start = row.start?.toString(),
            end = row.end?.toString()
        )
    },
    mainLessons = mainLessons.mapValues { (_, cell) ->
        StoredLessonCell(
            active = cell.active,
            subject = cell.subject,
            cabinet = cell.cabinet
        )
    },
    additionalLessons = additionalLessons.map { row ->
        StoredAdditionalLessonRow(
            id = row.id,
            start = row.start?.toString(),
            title = row.title,
            end = row.end?.toString(),
            days = row.days.sorted()
        )
    },
    customPeriod = customPeriod.name,
    customTrackDone = customTrackDone,
    customDayRows = customDayRows.map(CustomScheduleRow::toStorage),
    customWeekRows = customWeekRows.mapValues { (_, rows) -> rows.map(CustomScheduleRow::toStorage) },
    customMonthCards = customMonthCards.map { card ->
        StoredCustomMonthScheduleCard(
            id = card.id,
            rows = card.rows.map(CustomScheduleRow::toStorage),
            rule = card.rule.name,
            datesText = card.datesText,
            offsetDays = card.offsetDays
        )
    },
    customCompletions = migrateLegacyCompletionKeys(this)
)

/**
 * A blank stored id is replaced with nextScheduleId(), and that id then seeds every replacement
 * row id below.
 */
private fun StoredSchedule.toDraft(): UserScheduleDraft {
    val scheduleId = id.ifBlank { nextScheduleId() }
    // An unknown type name falls back to School, and stored University and Ready are also mapped
    // to School, so a decoded draft never has either of those two types.
    val normalizedType = runCatching { ScheduleType.valueOf(type) }.getOrDefault(ScheduleType.School)
        .let { storedType ->
            when (storedType) {
                ScheduleType.University, ScheduleType.Ready -> ScheduleType.School
                else -> storedType
            }
        }
    // An empty bells list becomes one blank bell row, and empty day rows become
    // defaultCustomDayRows(). Week rows and month cards keep exactly what was stored. Unknown
    // period or month rule names fall back to Day and Dates.
    val draft = UserScheduleDraft(
        id = scheduleId,
        title = title,
        type = normalizedType,
        weekCount = weekCount.coerceIn(1, 4),
        zeroLessonEnabled = zeroLessonEnabled,
        bells = bells
            .map { row ->
                ScheduleBellRow(
                    start = row.start.toLocalTimeOrNull(),
                    end = row.end.toLocalTimeOrNull()
                )
            }
            .ifEmpty { listOf(ScheduleBellRow(start = null, end = null)) },
        mainLessons = mainLessons.mapValues { (_, cell) ->
            ScheduleLessonCell(
                active = cell.active,
                subject = cell.subject,
                cabinet = cell.cabinet
            )
        },
        additionalLessons = additionalLessons.mapIndexed { index, row ->
            AdditionalLessonRow(
                id = row.id.validIdOrElse(
                    scheduleId = scheduleId,
                    location = "additional:$index"
                ),
                start = row.start.toLocalTimeOrNull(),
                title = row.title,
                end = row.end.toLocalTimeOrNull(),
                days = row.days.toSet()
            )
        },
        customPeriod = runCatching { CustomSchedulePeriod.valueOf(customPeriod) }.getOrDefault(CustomSchedulePeriod.Day),
        customTrackDone = customTrackDone,
        customDayRows = customDayRows
            .mapIndexed { index, row ->
                row.toDraft(
                    scheduleId = scheduleId,
                    location = "day:$index"
                )
            }
            .ifEmpty { defaultCustomDayRows() },
        customWeekRows = customWeekRows.mapValues { (day, rows) ->
            rows.mapIndexed { index, row ->
                row.toDraft(
                    scheduleId = scheduleId,
                    location = "week:$day:$index"
                )
            }
        },
        customMonthCards = customMonthCards.mapIndexed { index, card ->
            val cardId = card.id.validIdOrElse(
                scheduleId = scheduleId,
                location = "month-card:$index"
            )
            CustomMonthScheduleCard(
                id = cardId,
                rows = card.rows.mapIndexed { rowIndex, row ->
                    row.toDraft(
                        scheduleId = scheduleId,
                        location = "month:$index:$rowIndex"
                    )
                },
                rule = runCatching { CustomMonthRule.valueOf(card.rule) }.getOrDefault(CustomMonthRule.Dates),
                datesText = card.datesText,
                offsetDays = card.offsetDays
            )
        },
        customCompletions = customCompletions
    )
    // Migration runs on the assembled draft rather than the stored data, so legacy keys are
    // matched against the repaired row ids and any default day rows.
    return draft.copy(customCompletions = migrateLegacyCompletionKeys(draft))
}

/**
 * Keeps only id, start, title and done, with start written as ISO time text or null.
 */
private fun CustomScheduleRow.toStorage(): StoredCustomScheduleRow =
    StoredCustomScheduleRow(
        id = id,
        start = start?.toString(),
        title = title,
        done = done
    )

/**
 * location encodes the row's scope and position, so replacement ids differ between rows of the
 * same schedule.
 */
private fun StoredCustomScheduleRow.toDraft(
    scheduleId: String,
    location: String
): CustomScheduleRow =
    CustomScheduleRow(
        id = id.validIdOrElse(
            scheduleId = scheduleId,
            location = location
        ),
        start = start.toLocalTimeOrNull(),
        title = title,
        done = done
    )

/**
 * Keeps a non-blank id; null, empty or whitespace-only ids are replaced by the derived one.
 */
private fun String?.validIdOrElse(
    scheduleId: String,
    location: String
): String =
    this?.takeIf { it.isNotBlank() } ?: stableLegacyRowId(
        scheduleId = scheduleId,
        location = location
    )

/**
 * nameUUIDFromBytes is deterministic. Schedule "s1" with location "day:0" always hashes "s1:day:0"
 * to the same UUID, so repeated decodes give the same ids.
 */
private fun stableLegacyRowId(
    scheduleId: String,
    location: String
): String = UUID.nameUUIDFromBytes("$scheduleId:$location".toByteArray(Charsets.UTF_8)).toString()

/**
 * Adds a row-id based completion key for every completed key in the legacy
 * index-based format that matches a known row. Existing keys are kept.
 */
private fun migrateLegacyCompletionKeys(schedule: UserScheduleDraft): Map<String, Boolean> {
    // With no completions there is nothing to migrate, and the same map is returned.
    if (schedule.customCompletions.isEmpty()) return schedule.customCompletions
    // Lists every row that can own a legacy key, with the scope used in old keys, the scope used
    // now, and the row's old index.
    val rowsByScope = buildList {
        schedule.customDayRows.forEachIndexed { index, row ->
            add(CompletionRowReference("day", "day", index, row))
        }
        schedule.customWeekRows.forEach { (day, rows) ->
            rows.forEachIndexed { index, row ->
                add(CompletionRowReference("week:$day", "week:$day", index, row))
            }
        }
        // Additional lessons are indexed per weekday 0..6 among only the lessons that include that
        // day. A lesson on days 0 and 3 can therefore have different indices on each day.
        repeat(7) { day ->
            schedule.additionalLessons.filter { day in it.days }.forEachIndexed { index, lesson ->
                add(
                    CompletionRowReference(
                        legacyScope = "week_add:$day",
                        currentScope = "week_add:$day",
                        legacyIndex = index,
                        row = CustomScheduleRow(lesson.id, lesson.start, lesson.title)
                    )
                )
            }
        }
        // Month rows change scope: legacy keys name the card id, while current keys use the card's
        // position in the list.
        schedule.customMonthCards.forEachIndexed { cardIndex, card ->
            card.rows.forEachIndexed { rowIndex, row ->
                add(CompletionRowReference("month:${card.id}", "month:$cardIndex", rowIndex, row))
            }
        }
    }
    // Starting from a full copy means migration only adds entries, and running it twice gives the
    // same map.
    val migrated = schedule.customCompletions.toMutableMap()
    schedule.customCompletions.forEach { (key, done) ->
        if (!done || key.length < 11) return@forEach
        val date = key.take(10)
        if (runCatching { LocalDate.parse(date) }.isFailure) return@forEach
        // The first reference whose rebuilt legacy key equals the whole key wins. For example,
        // "<date>:day:0:08:30:Math" adds "<date>:day:<row id>" as true.
        rowsByScope.firstOrNull { reference ->
            key == legacyCompletionKey(date, reference)
        }?.let { reference ->
            migrated["$date:${reference.currentScope}:${reference.row.id}"] = true
        }
    }
    return migrated
}

private fun legacyCompletionKey(date: String, reference: CompletionRowReference): String {
    // Start is zero-padded HH:mm, or empty when null, and the title is trimmed. Start 8:05, title
    // " Math ", scope "day" and index 2 give "<date>:day:2:08:05:Math".
    val start = reference.row.start?.let { "%02d:%02d".format(it.hour, it.minute) }.orEmpty()
    return "$date:${reference.legacyScope}:${reference.legacyIndex}:$start:${reference.row.title.trim()}"
}

/**
 * Null input and text that LocalTime cannot parse both yield null instead of throwing.
 */
private fun String?.toLocalTimeOrNull(): LocalTime? =
    this?.let { runCatching { LocalTime.parse(it) }.getOrNull() }

/**
 * Removes the deleted schedule identifier from calendar references.
 *
 * Calendars may contain zero linked schedules after the operation.
 *
 * @param calendars All calendars to normalize.
 * @param scheduleId Identifier of the deleted schedule.
 * @return An equal-size list in which every schedule reference for the
 * identifier has been removed.
 */
fun removeScheduleReferences(calendars: List<BaseCalendar>, scheduleId: String): List<BaseCalendar> =
    calendars.map { calendar ->
        if (calendar !is ScheduleCalendar) return@map calendar
        // filterNot drops every occurrence of the id, including duplicates. The id is also removed
        // from scheduleWeekStarts, and other fields are kept by copy.
        calendar.copy(
            scheduleIds = calendar.scheduleIds.filterNot { it == scheduleId },
            scheduleWeekStarts = calendar.scheduleWeekStarts - scheduleId
        )
    }

/**
 * Keeps all schedules under one preference key, so every save rewrites the whole list.
 */
object SchedulesPrefs {
    private val KEY_STATE = stringPreferencesKey("schedules_state")

    /**
     * Emits on each DataStore change. A missing key and undecodable JSON both emit an empty list,
     * because decodeSchedules swallows errors.
     */
    fun schedulesFlow(context: Context): Flow<List<UserScheduleDraft>> =
        context.schedulesDataStore.data.map { prefs ->
            prefs[KEY_STATE]?.let(::decodeSchedules).orEmpty()
        }

    /**
     * Suspends until the store emits once, then returns that snapshot.
     */
    suspend fun getSchedules(context: Context): List<UserScheduleDraft> {
        return schedulesFlow(context).first()
    }

    /**
     * The DataStore write finishes before the afterWrite hook under "schedule_widget" asks the
     * widgets to update.
     */
    suspend fun setSchedules(context: Context, schedules: List<UserScheduleDraft>) {
        context.schedulesDataStore.editForBackup {
            it[KEY_STATE] = encodeSchedulesToJson(schedules)
        }
        BackupDataCoordinator.afterWrite("schedule_widget") {
            ScheduleWidgetProvider.requestUpdateAll(context)
        }
    }

    /**
     * Calendars are cleaned first and saved only when a reference was actually removed. The
     * schedule list is then re-read and saved without the id; an unknown id still rewrites the
     * same list.
     */
    suspend fun deleteSchedule(context: Context, scheduleId: String) {
        val currentCalendars = loadCalendars(context)
        val updatedCalendars = removeScheduleReferences(currentCalendars, scheduleId)
        if (updatedCalendars != currentCalendars) {
            saveCalendars(context, updatedCalendars)
        }

        val currentSchedules = getSchedules(context)
        setSchedules(context, currentSchedules.filterNot { it.id == scheduleId })
    }

    /**
     * Produces a JSON array, which is the format schedulesFlow and decodeSchedules read back.
     */
    fun encodeSchedulesToJson(schedules: List<UserScheduleDraft>): String {
        val stored = schedules.map(UserScheduleDraft::toStorage)
        return schedulesJson.encodeToString(
            ListSerializer(StoredSchedule.serializer()),
            stored,
        )
    }

    /**
     * Produces a single JSON object, not an array.
     */
    fun encodeScheduleToJson(schedule: UserScheduleDraft): String {
        return schedulesJson.encodeToString(
            StoredSchedule.serializer(),
            schedule.toStorage(),
        )
    }

    /**
     * Blank input gives null. A single object is tried first, then an array whose first entry is
     * used; an empty array or two failed parses give null.
     */
    fun decodeScheduleFromJson(raw: String): UserScheduleDraft? {
        val normalized = raw.trim()
        if (normalized.isBlank()) return null

        return runCatching {
            schedulesJson
                .decodeFromString(StoredSchedule.serializer(), normalized)
                .toDraft()
        }.getOrElse {
            // Not a single object: accept a JSON array and take its first entry.
            runCatching {
                schedulesJson
                    .decodeFromString(ListSerializer(StoredSchedule.serializer()), normalized)
                    .firstOrNull()
                    ?.toDraft()
                    ?: error("Empty schedules list")
            }.getOrNull()
        }
    }

    /**
     * Never throws: invalid JSON yields an empty list.
     */
    fun decodeSchedulesFromJson(raw: String): List<UserScheduleDraft> = decodeSchedules(raw)

    /**
     * A parse error and a stored empty array both give an empty list, so callers cannot tell them
     * apart.
     */
    private fun decodeSchedules(raw: String): List<UserScheduleDraft> {
        return runCatching {
            schedulesJson
                .decodeFromString(ListSerializer(StoredSchedule.serializer()), raw)
                .map(StoredSchedule::toDraft)
        }.getOrDefault(emptyList())
    }

    /**
     * Unlike decodeSchedules, this throws on JSON that does not decode as a schedule list. Its
     * result is discarded, and toDraft repairs are not run.
     */
    internal fun validateBackupJson(raw: String) {
        schedulesJson.decodeFromString(ListSerializer(StoredSchedule.serializer()), raw)
    }
}
