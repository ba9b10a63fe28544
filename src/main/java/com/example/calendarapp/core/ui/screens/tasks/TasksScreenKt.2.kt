package com.example.calendarapp.core.ui.screens.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.data.TaskListEntry
import com.example.calendarapp.core.ui.theme.AppChromeColors

@Composable
private fun TasksScreenContent(
    padding: PaddingValues,
    colors: AppChromeColors,
    bottomInsetHandled: Boolean,
    imePaddingSuppressedState: MutableState<Boolean>,
    taskLists: List<TaskListEntry>,
    selectedEntry: TaskListEntry,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    focusRequestState: MutableState<TaskFocusRequest?>,
    focusTargetState: MutableState<TaskFocusTarget?>,
    selectedListIdState: MutableState<String>,
    editingEntryState: MutableState<TaskListEntry?>,
    editorActiveState: MutableState<Boolean>,
    showAddListState: MutableState<Boolean>,
    swipeThresholdPx: Float,
    listState: LazyListState,
    editableTasksState: MutableState<List<EditableTaskItem>>,
    collapseKeyboardForUiAction: () -> Unit,
    onTabAction: (TaskListEntry) -> Unit,
    onAddAfter: (Long, Int, Int?) -> Unit,
    onCheckedChange: (Long, Boolean) -> Unit,
    onTitleChange: (Long, String) -> Unit,
    onToggleSelection: (Long) -> Unit,
    onAddBelow: () -> Unit
) {
    // The background is applied before padding, so it also fills the inset areas. Navigation bar
    // padding is added only when the caller has not already handled the bottom inset.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.screenBackground)
            .padding(padding)
            // IME padding is skipped while it is suppressed
            .then(if (imePaddingSuppressedState.value) Modifier else Modifier.imePadding())
            .then(if (!bottomInsetHandled) Modifier.navigationBarsPadding() else Modifier)
    ) {
        TaskTabsRow(
            taskLists,
            selectedEntry.id,
            { listId ->
                focusRequestState.value = null
                // Pending focus requests are dropped before the list changes, so they are not
                // applied to fields of the newly selected list.
                focusTargetState.value = null
                focusManager.clearFocus(force = true)
                keyboardController?.hide()
                selectedListIdState.value = listId
            },
            onTabAction,
            { editingEntryState.value = it },
            {
                collapseKeyboardForUiAction()
                showAddListState.value = true
            }
        )
        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(0.dp),
            color = colors.surface
        ) {
            // pointerInput restarts when the lists, the selection or the threshold change, so
            // onDragEnd never reads stale values.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .notebookGridBackground()
                    .pointerInput(taskLists, selectedEntry.id, swipeThresholdPx) {
                        // Horizontal swipes past the threshold switch to the neighbouring list
                        var dragTotal = 0f
                        // The drag total is reset on every start and checked only on release, so a
                        // slow drag still counts once it ends past the threshold.
                        detectHorizontalDragGestures(
                            onDragStart = { dragTotal = 0f },
                            onDragEnd = {
                                val index = taskLists.indexOfFirst { it.id == selectedEntry.id }
                                val target = when {
                                    // If the selected entry is no longer in taskLists, a swipe
                                    // does nothing.
                                    index < 0 -> null
                                    // A leftward drag (negative total) moves to the next list and
                                    // a rightward one to the previous. getOrNull stops at either
                                    // end rather than wrapping. For example, with a 100 px
                                    // threshold, a total of -150 from index 2 selects index 3.
                                    dragTotal <= -swipeThresholdPx -> taskLists.getOrNull(index + 1)
                                    dragTotal >= swipeThresholdPx -> taskLists.getOrNull(index - 1)
                                    else -> null
                                }
                                if (target != null) {
                                    focusManager.clearFocus(force = true)
                                    keyboardController?.hide()
                                    selectedListIdState.value = target.id
                                }
                            }
                        ) { _, dragAmount -> dragTotal += dragAmount }
                    }
            ) {
                TaskChecklistEditor(
                    editableTasksState.value,
                    listState,
                    focusRequestState.value,
                    editorActiveState.value,
                    onAddAfter,
                    onCheckedChange,
                    onTitleChange,
                    onToggleSelection,
                    onAddBelow,
                    collapseKeyboardForUiAction,
                    { focused ->
                        // A focused field brings the IME padding back
                        if (focused) {
                            // Focus only lifts the suppression; losing focus leaves the flag
                            // unchanged.
                            imePaddingSuppressedState.value = false
                        }
                    }
                )
            }
        }
    }
}
