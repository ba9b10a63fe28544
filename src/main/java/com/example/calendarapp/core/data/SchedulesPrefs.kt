package com.example.calendarapp.core.data

import android.content.Context

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

import com.example.calendarapp.core.data.backup.BackupDataCoordinator
import com.example.calendarapp.core.data.backup.editForBackup
import com.example.calendarapp.core.ui.screens.schedules.UserScheduleDraft
import com.example.calendarapp.widget.ScheduleWidgetProvider

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer

object SchedulesPrefs {
    private val KEY_STATE = stringPreferencesKey("schedules_state")

    /**
     * A missing key or undecodable value yields an empty list.
     */
    fun schedulesFlow(context: Context): Flow<List<UserScheduleDraft>> =
        context.schedulesDataStore.data.map { prefs ->
            prefs[KEY_STATE]?.let(::decodeSchedules).orEmpty()
        }

    suspend fun getSchedules(context: Context): List<UserScheduleDraft> {
        return schedulesFlow(context).first()
    }

    suspend fun setSchedules(context: Context, schedules: List<UserScheduleDraft>) {
        context.schedulesDataStore.editForBackup {
            it[KEY_STATE] = encodeSchedulesToJson(schedules)
        }
        // The widget refresh is handed to the backup coordinator under the "schedule_widget" key,
        // after the store write has completed.
        BackupDataCoordinator.afterWrite("schedule_widget") {
            ScheduleWidgetProvider.requestUpdateAll(context)
        }
    }

    /**
     * Calendar references are cleared before the schedule itself is removed; calendars are saved
     * only when something actually changed.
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

    fun encodeSchedulesToJson(schedules: List<UserScheduleDraft>): String {
        val stored = schedules.map(UserScheduleDraft::toStorage)
        return schedulesJson.encodeToString(
            ListSerializer(StoredSchedule.serializer()),
            stored,
        )
    }

    fun encodeScheduleToJson(schedule: UserScheduleDraft): String {
        return schedulesJson.encodeToString(
            StoredSchedule.serializer(),
            schedule.toStorage(),
        )
    }

    /**
     * Returns null for blank input or when neither a single object nor a non-empty array parses.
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

    fun decodeSchedulesFromJson(raw: String): List<UserScheduleDraft> = decodeSchedules(raw)

    /**
     * Returns an empty list on any parse failure, so a corrupt stored value reads as no schedules
     * rather than throwing.
     */
    private fun decodeSchedules(raw: String): List<UserScheduleDraft> {
        return runCatching {
            schedulesJson
                .decodeFromString(ListSerializer(StoredSchedule.serializer()), raw)
                .map(StoredSchedule::toDraft)
        }.getOrDefault(emptyList())
    }

    /**
     * Throws on malformed input instead of swallowing it like decodeSchedules, so a bad backup is
     * rejected before it is written.
     */
    internal fun validateBackupJson(raw: String) {
        schedulesJson.decodeFromString(ListSerializer(StoredSchedule.serializer()), raw)
    }
}
