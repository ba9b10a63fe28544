package com.example.calendarapp.core.ui.screens.tasks

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.example.calendarapp.core.data.TaskItem
import com.example.calendarapp.core.data.TaskListEntry
import com.example.calendarapp.core.data.TasksState
import com.example.calendarapp.core.data.normalizeTaskItems
import com.example.calendarapp.core.data.sanitizeTaskTabColorId

private fun taskChecklistRowTextChanged(
    onValueChange: (TextFieldValue, TextFieldValue) -> Unit,
    item: EditableTaskItem,
    nextValue: TextFieldValue,
) {
    // Passes the previous value together with the new one
    onValueChange(item.value, nextValue)
}

private fun taskChecklistRowFocusChanged(
    onFocusChanged: (Boolean) -> Unit,
    hasFocusState: MutableState<Boolean>,
    focusState: FocusState,
) {
    // Local focus state is updated before the caller hears about the change.
    setTaskChecklistFocus(hasFocusState, focusState.isFocused)
    onFocusChanged(focusState.isFocused)
}

private fun Modifier.taskItemDragModifier(
    itemId: String,
    canDrag: Boolean,
    isDragging: Boolean,
    dragStepPx: Float,
    accumulatedDragY: () -> Float,
    onAccumulatedDragYChange: (Float) -> Unit,
    onDragStart: () -> Unit,
    onMove: (Int) -> Unit,
    onDragEnd: () -> Unit,
): Modifier {
    if (!canDrag) return this
    return this
        .background(
            if (isDragging) {
                Color(0xFFE1E1E1).copy(alpha = 0.42f)
            } else {
                Color.Transparent
            }
        )
        .pointerInput(itemId, dragStepPx) {
            detectDragGesturesAfterLongPress(
                onDragStart = { onDragStart() },
                onDragEnd = { onDragEnd() },
                onDragCancel = { onDragEnd() },
                onDrag = { change, dragAmount ->
                    change.consume()
                    val total = accumulatedDragY() + dragAmount.y
                    var remaining = total
                    // Every full step of vertical drag moves the item by one position
                    while (remaining > dragStepPx) {
                        onMove(1)
                        remaining -= dragStepPx
                    }
                    while (remaining < -dragStepPx) {
                        onMove(-1)
                        remaining += dragStepPx
                    }
                    onAccumulatedDragYChange(remaining)
                }
            )
        }
}

private fun Modifier.notebookGridBackground(): Modifier {
    return this.drawBehind {
        val lineColor = Color(0xFF9E8E58).copy(alpha = 0.22f)
        val spacing = 24.dp.toPx()
        val strokeWidth = 1.dp.toPx()

        var x = 0f
        // The check uses <=, so a line is also drawn on the far edge when the width is an exact
        // multiple of the spacing.
        while (x <= size.width) {
            drawLine(
                color = lineColor,
                start = Offset(x, 0f),
                end = Offset(x, size.height),
                strokeWidth = strokeWidth
            )
            x += spacing
        }

        var y = 0f
        while (y <= size.height) {
            drawLine(
                color = lineColor,
                start = Offset(0f, y),
                end = Offset(size.width, y),
                strokeWidth = strokeWidth
            )
            y += spacing
        }
    }
}

private fun TaskListEntry.toEditableItems(): List<EditableTaskItem> {
    return normalizeTaskItems(items).map { item ->
        EditableTaskItem(
            id = item.id,
            isChecked = item.isChecked,
            value = TextFieldValue(
                text = item.text,
                selection = TextRange(item.text.length),
            )
        )
    }
}

private fun List<EditableTaskItem>.toPersistedItems(): List<TaskItem> {
    return map { item ->
        TaskItem(
            id = item.id,
            text = item.value.text,
            isChecked = item.isChecked,
        )
    }
}

private fun buildTaskListText(title: String, items: List<EditableTaskItem>): String {
    val normalizedItems = items
        .map { item -> item.copy(value = item.value.copy(text = item.value.text.trim())) }
        .filter { item -> item.value.text.isNotEmpty() }

    // When every item is blank after trimming, the result is empty and the title is dropped too.
    if (normalizedItems.isEmpty()) return ""

    val doneItems = normalizedItems.filter { it.isChecked }
    val pendingItems = normalizedItems.filterNot { it.isChecked }

    return buildString {
        append(title)
        append('\n')

        // The Готовые and Не готовые sections appear only when both kinds exist. Otherwise the
        // items are listed flat in their original order.
        if (doneItems.isNotEmpty() && pendingItems.isNotEmpty()) {
            append("\nГотовые:\n")
            doneItems.forEach { item ->
                append("- ${item.value.text}")
                append('\n')
            }

            append("\nНе готовые:\n")
            pendingItems.forEach { item ->
                append("- ${item.value.text}")
                append('\n')
            }
        } else {
            normalizedItems.forEach { item ->
                append("- ${item.value.text}")
                append('\n')
            }
        }
    }.trimEnd()
}

private fun taskTabColorOption(colorId: String): TaskTabColorOption {
    val sanitizedId = sanitizeTaskTabColorId(colorId)
    return taskTabColorOptions.firstOrNull { option -> option.id == sanitizedId }
        ?: taskTabColorOptions.first()
}

@Composable
private fun tasksImeVisibleCompat(): Boolean {
    val view = LocalView.current
    val insetsVisible = remember { mutableStateOf(false) }
    val globalLayoutVisible = remember { mutableStateOf(false) }

    DisposableEffect(view) {
        val insetsListenerView = view
        ViewCompat.setOnApplyWindowInsetsListener(insetsListenerView) { _, insets ->
            insetsVisible.value = insets.isVisible(WindowInsetsCompat.Type.ime())
            insets
        }

        val bounds = Rect()
        val rootView = view.rootView
        // Fallback: treat a large shrink of the visible frame as an open keyboard
        val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            rootView.getWindowVisibleDisplayFrame(bounds)
            val heightDiff = rootView.height - bounds.height()
            // The threshold is 15% of the root height but never below 120 px. A 2000 px root needs
            // more than 300 px, and a 600 px root needs more than 120 px.
            val threshold = maxOf((rootView.height * 0.15f).toInt(), 120)
            globalLayoutVisible.value = heightDiff > threshold
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)

        onDispose {
            view.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        }
    }

    val systemImeVisible = WindowInsets.ime.asPaddingValues().calculateBottomPadding() > 0.dp
    // Any one of the three signals is enough to count the keyboard as visible.
    return insetsVisible.value || globalLayoutVisible.value || systemImeVisible
}

private fun normalizeEditableTaskItems(
    rawItems: List<EditableTaskItem>,
    preferredFocus: TaskFocusTarget? = null,
): List<EditableTaskItem> {
    val nextItemsById = rawItems.associateBy { it.id }
    val normalizedItems = normalizeTaskItems(rawItems.toPersistedItems())

    return normalizedItems.mapIndexed { index, item ->
        val previousItem = nextItemsById[item.id]
        val targetCursor = when {
            // The requested cursor is clamped to the normalized text, because normalization can
            // shorten it.
            preferredFocus?.itemId == item.id -> preferredFocus.cursor.coerceIn(0, item.text.length)
            previousItem != null -> previousItem.value.selection.end.coerceIn(0, item.text.length)
            index == normalizedItems.lastIndex -> item.text.length
            else -> item.text.length
        }

        EditableTaskItem(
            id = item.id,
            isChecked = item.isChecked,
            value = if (
                preferredFocus?.itemId == item.id ||
                previousItem == null ||
                previousItem.value.text != item.text
            ) {
                TextFieldValue(
                    text = item.text,
                    selection = TextRange(targetCursor),
                )
            } else {
                // The previous value is reused when its text is unchanged and it is not the focus
                // target, so its selection and composition survive normalization.
                previousItem.value
            }
        )
    }
}

private fun TasksState.withUpdatedListItems(listId: String, items: List<TaskItem>): TasksState {
    return copy(
        lists = lists.map { entry ->
            if (entry.id == listId) {
                // Only the list with a matching id changes, and its items are normalized on the
                // way in. With no match, the lists come back unchanged.
                entry.copy(items = normalizeTaskItems(items))
            } else {
                entry
            }
        }
    )
}
