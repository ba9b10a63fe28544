/*
 * Keeps the whole task state as one JSON string under a single key in the tasks DataStore. Reads
 * decode and sanitize each emission. Writes sanitize before encoding and go through editForBackup,
 * then can hand a widget refresh to BackupDataCoordinator.afterWrite.
 */
package com.example.calendarapp.core.data

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.calendarapp.core.data.backup.BackupDataCoordinator
import com.example.calendarapp.core.data.backup.editForBackup
import com.example.calendarapp.widget.TasksWidgetProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

object TasksPrefs {

    private val KEY_STATE = stringPreferencesKey("tasks_state")

    fun stateFlow(context: Context): Flow<TasksState> = context.tasksDataStore.data.map { prefs ->
        val raw = prefs[KEY_STATE]
        // A missing key gives the default state, and both paths are sanitized.
        sanitizeTasksState(if (raw == null) defaultTasksState() else decodeState(raw))
    }

    suspend fun setState(context: Context, state: TasksState, updateWidgets: Boolean = true) {
        context.tasksDataStore.editForBackup {
            // Sanitizing before encoding keeps the stored JSON already normalized.
            it[KEY_STATE] = tasksJson.encodeToString(TasksState.serializer(), sanitizeTasksState(state))
        }
        // Pass false to skip the widget refresh.
        if (updateWidgets) {
            BackupDataCoordinator.afterWrite("tasks_widget") {
                TasksWidgetProvider.requestUpdateAll(context)
            }
        }
    }

    private fun decodeState(raw: String): TasksState =
        runCatching {
            tasksJson.decodeFromString(TasksState.serializer(), raw)
        }.getOrElse { defaultTasksState() }

    /**
     * Applies the same fallback and sanitizing as stateFlow to JSON from outside the store.
     */
    fun decodeStateFromJson(raw: String): TasksState {
        return sanitizeTasksState(decodeState(raw))
    }

}
