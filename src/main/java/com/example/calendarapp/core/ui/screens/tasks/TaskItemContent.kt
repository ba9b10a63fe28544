/*
 * Draws one row of the editable task list inside a lazy list: it looks up the item by index,
 * builds a drag modifier for it, then shows the checklist row with callbacks bound to that row.
 * All rows share two pieces of drag state: the id of the dragged item and the accumulated vertical
 * offset. The start, read, write and end actions all act on these. Each callback object is
 * remembered, so it is rebuilt only when the callback or the item or index it binds changes.
 */
package com.example.calendarapp.core.ui.screens.tasks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue

internal class TaskItemContent(
    private val items: List<EditableTaskItem>,
    private val dragStepPx: Float,
    private val onCollapseKeyboard: () -> Unit,
    private val onReorderItem: (String, Int) -> Unit,
    private val focusRequest: TaskFocusRequest?,
    private val textFieldsCanFocus: Boolean,
    private val onItemValueChange: (Int, TextFieldValue, TextFieldValue) -> Unit,
    private val onToggleChecked: (Int, Boolean) -> Unit,
    private val onEmptyBackspace: (Int) -> Unit,
    private val onMoveToEmptyTask: () -> Unit,
    private val onTaskFocusChange: (Boolean) -> Unit,
    private val draggingItemIdState: MutableState<String?>,
    private val accumulatedDragYState: MutableFloatState,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val itemModifier = with(scope) { Modifier.animateItem() }
        // A row whose text is empty or only whitespace, such as "  ", gets canMoveUp set to false.
        val hasText = item.value.text.isNotBlank()
        // Only the row whose id matches the shared dragged id counts as dragging, and while that
        // id is null no row does.
        val isDragging = draggingItemIdState.value == item.id
        val modifier = taskItemDragModifier(
            itemModifier = itemModifier,
            itemId = item.id,
            canMoveUp = hasText,
            isDragging = isDragging,
            dragStepPx = dragStepPx,
            readAccumulatedDragY = remember { DragYReader(accumulatedDragYState) },
            writeAccumulatedDragY = remember { DragYWriter(accumulatedDragYState) },
            onStartDrag = remember(item, onCollapseKeyboard) {
                DragStartAction(item, onCollapseKeyboard, draggingItemIdState, accumulatedDragYState)
            },
            onMoveStep = remember(onReorderItem, item) {
                ReorderAction(onReorderItem, item)
            },
            onEndDrag = remember {
                ClearDragAction(draggingItemIdState, accumulatedDragYState)
            },
        )
        // Only the row named by the pending focus request receives it, and every other row gets
        // null.
        val focusRequestForItem = focusRequest?.takeIf { it.itemId == item.id }
        TaskChecklistRow(
            modifier = modifier,
            item = item,
            focusRequest = focusRequestForItem,
            textFieldsCanFocus = textFieldsCanFocus,
            onValueChange = remember(onItemValueChange, index) {
                ItemValueChangeAction(onItemValueChange, index)
            },
            onToggleChecked = remember(onToggleChecked, index) {
                CheckToggleAction(onToggleChecked, index)
            },
            onEmptyBackspace = remember(onEmptyBackspace, index) {
                EmptyBackspaceAction(onEmptyBackspace, index)
            },
            onMoveToEmptyTask = onMoveToEmptyTask,
            onCollapseKeyboard = onCollapseKeyboard,
            onTaskFocusChange = onTaskFocusChange,
        )
    }
}
