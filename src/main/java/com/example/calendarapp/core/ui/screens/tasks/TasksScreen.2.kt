package com.example.calendarapp.core.ui.screens.tasks

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.example.calendarapp.core.data.TaskListEntry
import com.example.calendarapp.core.data.TasksPrefs
import com.example.calendarapp.core.data.TasksState
import com.example.calendarapp.core.data.sanitizeTaskTabColorId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

private fun TasksScreen_persistTasksState(
    scope: CoroutineScope,
    tasksState: MutableState<TasksState>,
    context: Context,
    updatedState: TasksState,
) {
    // In-memory state changes synchronously so the UI updates at once. The write to TasksPrefs
    // runs later and is lost if the scope is cancelled first.
    tasksState.value = updatedState
    scope.launch {
        TasksPrefs.setState(context, updatedState)
    }
}

private fun TasksScreen_startRenameTaskList(
    entryState: MutableState<TaskListEntry?>,
    titleState: MutableState<TextFieldValue>,
    colorState: MutableState<String>,
    entry: TaskListEntry,
) {
    entryState.value = entry
    titleState.value = TextFieldValue(
        text = entry.title,
        selection = TextRange(entry.title.length),
    )
    colorState.value = sanitizeTaskTabColorId(entry.colorId)
}

private fun TasksScreen_closeAddListDialog(
    showAddState: MutableState<Boolean>,
    showAddDialogState: MutableState<Boolean>,
    nameState: MutableState<TextFieldValue>,
    colorState: MutableState<String>,
) {
    showAddState.value = false
    showAddDialogState.value = false
    nameState.value = TextFieldValue("", TextRange.Zero)
    colorState.value = "sky"
}

private fun TasksScreen_requestCloseAddListDialog(
    nameState: MutableState<TextFieldValue>,
    colorState: MutableState<String>,
    confirmState: MutableState<Boolean>,
    showAddState: MutableState<Boolean>,
) {
    // A dialog counts as dirty when a name was typed or the color differs from the "sky" default.
    // Only a dirty dialog asks for confirmation.
    val isDirty = nameState.value.text.isNotBlank() || colorState.value != "sky"

    if (!isDirty) {
        // Passing confirmState as the second flag also clears any pending confirmation.
        TasksScreen_closeAddListDialog(showAddState, confirmState, nameState, colorState)
    } else {
        confirmState.value = true
    }
}

private fun TasksScreen_closeRenameListDialog(
    entryState: MutableState<TaskListEntry?>,
    renameState: MutableState<Boolean>,
    titleState: MutableState<TextFieldValue>,
    colorState: MutableState<String>,
) {
    entryState.value = null
    renameState.value = false
    titleState.value = TextFieldValue("", TextRange.Zero)
    colorState.value = "sky"
}

private fun TasksScreen_requestCloseRenameListDialog(
    entryState: MutableState<TaskListEntry?>,
    titleState: MutableState<TextFieldValue>,
    colorState: MutableState<String>,
    confirmState: MutableState<Boolean>,
) {
    val entry = entryState.value

    // Compares against the sanitized color because the editor holds that form. With no entry,
    // closing simply resets.
    val isDirty = entry != null && (
        titleState.value.text != entry.title ||
            colorState.value != sanitizeTaskTabColorId(entry.colorId)
        )

    if (isDirty) {
        confirmState.value = true
    } else {
        TasksScreen_closeRenameListDialog(entryState, confirmState, titleState, colorState)
    }
}

private fun TasksScreen_deleteTaskList(
    list: List<TaskListEntry>,
    state: TasksState,
    selectedListId: MutableState<String>,
    editorListId: MutableState<String?>,
    scope: CoroutineScope,
    tasksState: MutableState<TasksState>,
    context: Context,
    entry: TaskListEntry,
) {
    // The last remaining list can never be deleted.
    if (list.size <= 1) return

    val removedIndex = list.indexOfFirst { it.id == entry.id }
    if (removedIndex == -1) return

    // filterNot drops every entry sharing this id, so the empty check stays as a guard.
    val updatedLists = list.filterNot { it.id == entry.id }
    if (updatedLists.isEmpty()) return

    // Selection moves to whichever list now occupies the removed slot, or to the new last list.
    // Example: [a, b, c] with c selected leaves [a, b], and index 2 is coerced to 1, which selects
    // b. Clearing editorListId makes the editor load the new list.
    if (selectedListId.value == entry.id) {
        selectedListId.value = updatedLists[removedIndex.coerceAtMost(updatedLists.lastIndex)].id
        editorListId.value = null
    }

    TasksScreen_persistTasksState(
        scope = scope,
        tasksState = tasksState,
        context = context,
        updatedState = state.copy(lists = updatedLists),
    )
}

/**
 * A swipe shorter than the threshold, or with only one list, does nothing. A negative offset moves
 * to the next list and a positive one to the previous. At either end getOrNull yields null, so
 * there is no wrap-around.
 */
private fun TasksScreen_selectAdjacentListBySwipe(
    swipeThreshold: Float,
    list: List<TaskListEntry>,
    manager: FocusManager,
    controller: SoftwareKeyboardController?,
    entry: TaskListEntry,
    selectedListId: MutableState<String>,
    dragOffset: Float,
) {
    if (abs(dragOffset) < swipeThreshold || list.size <= 1) return

    val currentIndex = list.indexOfFirst { it.id == entry.id }
    if (currentIndex == -1) return

    val targetIndex = if (dragOffset < 0f) currentIndex + 1 else currentIndex - 1
    val targetEntry = list.getOrNull(targetIndex) ?: return

    manager.clearFocus(force = true)
    controller?.hide()
    selectedListId.value = targetEntry.id
}

private fun TasksScreen_requestFocus(
    keyboardCollapsed: MutableState<Boolean>,
    focusCounter: MutableLongState,
    focusRequest: MutableState<TaskFocusRequest?>,
    target: TaskFocusTarget,
) {
    keyboardCollapsed.value = false
    // The counter makes every request a distinct value, so asking twice for the same item still
    // counts as a new request.
    focusCounter.longValue += 1L
    focusRequest.value = TaskFocusRequest(target.itemId, focusCounter.longValue)
}

private fun TasksScreen_requestKeyboardCollapseAfterListUpdate(
    manager: FocusManager,
    controller: SoftwareKeyboardController?,
    focusRequest: MutableState<TaskFocusRequest?>,
    focusTargetState: MutableState<TaskFocusTarget?>,
    focusSuppressed: MutableState<Boolean>,
    keyboardCollapsed: MutableState<Boolean>,
    collapseCounter: MutableLongState,
) {
    focusRequest.value = null
    focusTargetState.value = null
    focusSuppressed.value = false
    keyboardCollapsed.value = true
    manager.clearFocus(force = true)
    controller?.hide()
    // Bumping the counter marks a new collapse even when keyboardCollapsed was already true.
    collapseCounter.longValue += 1L
}

private fun TasksScreen_collapseKeyboardForUiAction(
    manager: FocusManager,
    controller: SoftwareKeyboardController?,
    focusRequest: MutableState<TaskFocusRequest?>,
    focusTargetState: MutableState<TaskFocusTarget?>,
    focusSuppressed: MutableState<Boolean>,
    keyboardCollapsed: MutableState<Boolean>,
    collapseCounter: MutableLongState,
) {
    focusRequest.value = null
    focusTargetState.value = null
    focusSuppressed.value = false
    keyboardCollapsed.value = true
    manager.clearFocus(force = true)
    controller?.hide()
    collapseCounter.longValue += 1L
}

private fun TasksScreen_persistEditorItems(
    state: TasksState,
    entry: TaskListEntry,
    scope: CoroutineScope,
    editorItems: MutableState<List<EditableTaskItem>>,
    tasksState: MutableState<TasksState>,
    keyboardCollapsed: MutableState<Boolean>,
    focusCounter: MutableLongState,
    focusRequest: MutableState<TaskFocusRequest?>,
    context: Context,
    list: List<EditableTaskItem>,
    target: TaskFocusTarget? = null,
) {
    val normalizedItems = normalizeEditableTaskItems(
        list,
        preferredFocus = target,
    )

    editorItems.value = normalizedItems
    val updatedState = state.withUpdatedListItems(entry.id, normalizedItems.toPersistedItems())
    tasksState.value = updatedState

    // Focus is requested only if the target item survives normalization.
    target?.takeIf { focus ->
        normalizedItems.any { it.id == focus.itemId }
    }?.let { focus ->
        TasksScreen_requestFocus(keyboardCollapsed, focusCounter, focusRequest, focus)
    }

    scope.launch {
        TasksPrefs.setState(context, updatedState)
    }
}

private fun TasksScreen_initializeEditorFor(
    editorListId: MutableState<String?>,
    editorItems: MutableState<List<EditableTaskItem>>,
    focusTargetState: MutableState<TaskFocusTarget?>,
    entry: TaskListEntry,
    focusLastItem: Boolean = false,
) {
    val mappedItems = entry.toEditableItems()
    editorListId.value = entry.id
    editorItems.value = mappedItems
    focusTargetState.value = if (focusLastItem) {
        // An empty list gives no focus target; otherwise the cursor lands at the end of the last
        // item.
        mappedItems.lastOrNull()?.let { TaskFocusTarget(it.id, it.value.text.length) }
    } else {
        null
    }
}

private fun TasksScreen_handleCheckboxToggle(
    editorItems: MutableState<List<EditableTaskItem>>,
    manager: FocusManager,
    controller: SoftwareKeyboardController?,
    focusRequest: MutableState<TaskFocusRequest?>,
    focusTargetState: MutableState<TaskFocusTarget?>,
    focusSuppressed: MutableState<Boolean>,
    keyboardCollapsed: MutableState<Boolean>,
    collapseCounter: MutableLongState,
    currentState: TasksState,
    entry: TaskListEntry,
    scope: CoroutineScope,
    tasksState: MutableState<TasksState>,
    focusCounter: MutableLongState,
    context: Context,
    it: Int,
    isChecked: Boolean,
) {
    // An index that no longer exists is ignored.
    val item = editorItems.value.getOrNull(it) ?: return

    // Blank items can't be toggled
    if (item.value.text.isBlank()) return

    TasksScreen_requestKeyboardCollapseAfterListUpdate(
        manager = manager,
        controller = controller,
        focusRequest = focusRequest,
        focusTargetState = focusTargetState,
        focusSuppressed = focusSuppressed,
        keyboardCollapsed = keyboardCollapsed,
        collapseCounter = collapseCounter,
    )

    val newItems = editorItems.value.toMutableList()
    newItems[it] = item.copy(isChecked = isChecked)

    // --- Re-ordering Logic ---
    // Move the item to the correct position based on its new checked state.
    val movedItem = newItems.removeAt(it)

    // Example: [A✓, B✓, C, D] with D checked becomes [A✓, B✓, C] after removal. Two items are
    // checked, so D goes in at index 2, giving [A✓, B✓, D✓, C].
    if (isChecked) {
        // The item is now checked.
        // Insert it at the index equal to the number of other checked items.
        val finalCheckedPlacement = newItems.count { it.isChecked }
        // Coerce to a valid insertion range [0, size] to prevent out-of-bounds errors.
        val insertionIndex = finalCheckedPlacement.coerceIn(0, newItems.size)
        newItems.add(insertionIndex, movedItem)
    } else {
        // The item is now unchecked.
        // Put it in front of the first blank row, or at the end if there is none.
        val firstBlankIndex = newItems.indexOfFirst { it.value.text.isBlank() }
        val insertionIndex = if (firstBlankIndex == -1) newItems.size else firstBlankIndex
        newItems.add(insertionIndex, movedItem)
    }

    TasksScreen_persistEditorItems(
        state = currentState,
        entry = entry,
        scope = scope,
        editorItems = editorItems,
        tasksState = tasksState,
        keyboardCollapsed = keyboardCollapsed,
        focusCounter = focusCounter,
        focusRequest = focusRequest,
        context = context,
        list = newItems,
    )

    // This runs again after persisting, so focus state ends cleared once the list has been
    // rewritten and collapseCounter advances once more.
    TasksScreen_requestKeyboardCollapseAfterListUpdate(
        manager = manager,
        controller = controller,
        focusRequest = focusRequest,
        focusTargetState = focusTargetState,
        focusSuppressed = focusSuppressed,
        keyboardCollapsed = keyboardCollapsed,
        collapseCounter = collapseCounter,
    )
}
