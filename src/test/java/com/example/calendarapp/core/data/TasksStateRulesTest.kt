package com.example.calendarapp.core.data

import org.junit.Assert.assertEquals
import org.junit.Test

class TasksStateRulesTest {
    @Test
    fun itemsKeepOnlyFilledRowsPlusOneEditingTail() {
        val items = normalizeTaskItems(
            listOf(
                TaskItem("a", "milk", isChecked = true),
                TaskItem("b", "  ", isChecked = true),
                TaskItem("c", "br\r\nead"),
                TaskItem("", "", isChecked = true),
            )
        )
        // Checked-off text stays checked, the blank middle row is dropped, line breaks are removed
        // and the blank tail is kept unchecked with a fresh id.
        assertEquals(listOf("milk" to true, "bread" to false, "" to false), items.map { it.text to it.isChecked })
        // Kept rows keep their ids; only the tail gets a new one, even though its input id was
        // empty.
        assertEquals(listOf("a", "c"), items.take(2).map { it.id })
        assertEquals(true, items.last().id.startsWith("task_item-"))
        // An empty input still yields one blank row to type into.
        assertEquals(listOf(""), normalizeTaskItems(emptyList()).map { it.text })
    }

    @Test
    fun stateDropsDuplicateListsAndNeverEndsEmpty() {
        // A blank title and an unknown color id both fall back to defaults.
        val added = createCustomTaskList("  ", colorId = "neon")
        assertEquals("Новая вкладка" to "sky", added.title to added.colorId)
        // Two lists share the id "x": the first one is kept and the later one dropped.
        val state = sanitizeTasksState(
            TasksState(listOf(TaskListEntry("x", "One", "mint"), TaskListEntry("x", "Two"), added))
        )
        assertEquals(listOf("One", "Новая вкладка"), state.lists.map { it.title })
        // Deleting every list brings back the two default ones.
        assertEquals(listOf(QUICK_TASK_LIST_ID, LONG_TERM_TASK_LIST_ID), sanitizeTasksState(TasksState(emptyList())).lists.map { it.id })
    }
}
