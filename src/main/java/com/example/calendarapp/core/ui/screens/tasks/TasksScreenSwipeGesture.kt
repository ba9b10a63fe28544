/*
 * Tracks a horizontal drag over the tasks screen and, when the drag ends, hands the summed
 * horizontal movement to selectAdjacentListBySwipe. It also passes the threshold, the list
 * entries, the focus and keyboard controllers and the selected list id state. Each drag move is
 * consumed so other handlers do not also act on it.
 */
package com.example.calendarapp.core.ui.screens.tasks

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.example.calendarapp.core.data.TaskListEntry

internal class TasksScreenSwipeGesture(
    private val swipeThresholdPx: Float,
    private val lists: List<TaskListEntry>,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val selectedList: TaskListEntry?,
    private val selectedListId: MutableState<String?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Holds the sum of dragAmount since the drag started, and is reset on start and on cancel
        // so a cancelled drag never carries into the next one. For example, moves of 30, 25 and -5
        // px give 50 at drag end.
        var dragTotal = 0f
        detectHorizontalDragGestures(
            onDragStart = { dragTotal = 0f },
            onDragEnd = {
                selectAdjacentListBySwipe(
                    swipeThresholdPx = swipeThresholdPx,
                    lists = lists,
                    focusManager = focusManager,
                    keyboardController = keyboardController,
                    selectedList = selectedList,
                    selectedListId = selectedListId,
                    dragTotal = dragTotal,
                )
            },
            onDragCancel = { dragTotal = 0f },
            onHorizontalDrag = { change, dragAmount ->
                dragTotal += dragAmount
                change.consume()
            },
        )
    }
}
