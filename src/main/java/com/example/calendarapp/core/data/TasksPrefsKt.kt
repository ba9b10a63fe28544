/*
 * Defines the tasks DataStore, the lenient JSON setup, the default two lists and the normalization
 * rules that every stored state passes through. sanitizeTasksState is the central pass. It removes
 * duplicate lists by id, fills blank ids with fresh UUID-based ids, trims titles, forces colors
 * into the allowed set and cleans each list's items with normalizeTaskItems. When no list
 * survives, the default lists are used.
 */
@file:JvmName("TasksPrefsKt")

package com.example.calendarapp.core.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.core.DataStore
import java.util.UUID
import kotlinx.serialization.json.Json

const val DEFAULT_TASK_TAB_COLOR_ID = "sky"
const val LONG_TERM_TASK_LIST_ID = "task_list_long_term"
const val QUICK_TASK_LIST_ID = "task_list_quick"

val Context.tasksDataStore: DataStore<Preferences> by preferencesDataStore(name = "tasks")

/**
 * ignoreUnknownKeys lets stored JSON with extra fields still decode.
 */
internal val tasksJson = Json { ignoreUnknownKeys = true }

fun defaultTasksState(): TasksState =
    TasksState(
        lists = listOf(
            TaskListEntry(
                id = QUICK_TASK_LIST_ID,
                title = "Быстрые",
                colorId = "sky",
            ),
            TaskListEntry(
                id = LONG_TERM_TASK_LIST_ID,
                title = "Долгосрочные",
                colorId = "mint",
            ),
        ),
    )

fun sanitizeTaskTabColorId(colorId: String): String {
    // Any id outside validTaskTabColorIds becomes "sky".
    return if (colorId in validTaskTabColorIds) colorId else DEFAULT_TASK_TAB_COLOR_ID
}

fun createCustomTaskList(title: String, colorId: String = DEFAULT_TASK_TAB_COLOR_ID): TaskListEntry {
    return TaskListEntry(
        id = nextTaskListId(),
        title = title.trim().ifBlank { "Новая вкладка" },
        colorId = sanitizeTaskTabColorId(colorId),
    )
}

fun createEmptyTaskItem(id: String = nextTaskItemId()): TaskItem {
    return TaskItem(
        id = id,
        text = "",
        isChecked = false,
    )
}

fun nextTaskListId(): String = nextTaskEntityId("task_list")

fun nextTaskItemId(): String = nextTaskEntityId("task_item")

fun normalizeTaskItems(items: List<TaskItem>): List<TaskItem> {
    val sanitized = items
        .map { item ->
            val text = item.text.replace("\r\n", "\n").replace('\r', '\n').replace("\n", "")
            item.copy(
                id = item.id.ifBlank { nextTaskItemId() },
                text = text,
                isChecked = item.isChecked && text.isNotBlank(),
            )
        }
    val withoutEmpty = sanitized.filter { it.text.isNotBlank() }
    // A trailing blank item is kept (unchecked) as the row being edited.
    val editingTail = sanitized.lastOrNull()?.takeIf { it.text.isBlank() }?.copy(isChecked = false)
    val normalized = withoutEmpty + listOfNotNull(editingTail)
    // An empty input list yields one fresh empty item.
    return normalized.ifEmpty { listOf(createEmptyTaskItem()) }
}

internal fun sanitizeTasksState(state: TasksState): TasksState {
    val uniqueLists = LinkedHashMap<String, TaskListEntry>()
    state.lists.forEach { list ->
        val id = list.id.ifBlank { nextTaskListId() }
        // The first list with a given id wins, and LinkedHashMap keeps the original order.
        if (id in uniqueLists) return@forEach
        uniqueLists[id] = list.copy(
            id = id,
            title = list.title.trim().ifBlank { "Новая вкладка" },
            colorId = sanitizeTaskTabColorId(list.colorId),
            items = normalizeTaskItems(list.items),
        )
    }
    val lists = uniqueLists.values.toList().ifEmpty { defaultTasksState().lists }
    return TasksState(lists = lists)
}

/**
 * Produces ids such as "task_item-" followed by a random UUID.
 */
private fun nextTaskEntityId(prefix: String): String = "$prefix-${UUID.randomUUID()}"

private val validTaskTabColorIds = setOf(
    "sky",
    "mint",
    "peach",
    "rose",
    "lavender",
)
