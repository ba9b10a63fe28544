/*
 * Editing actions and composables for the task-list screen. They cover checklist rows (reorder,
 * clear, splitting multi-line input, focusing an empty row, removal prompts), exporting a list by
 * clipboard or share sheet, the top bar menu, the screen body with tabs and swipe navigation, and
 * the add, rename and delete list dialogs. State lives in MutableState holders passed in by the
 * caller, and the functions read and write it through small getter and setter helpers. Most row
 * edits build a new list and hand it, with the focus holders and an optional focus target, to
 * persistEditorItems. List-level changes copy TasksState into its holder and save in the
 * background.
 */
package com.example.calendarapp.core.ui.screens.tasks

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.example.calendarapp.R
import com.example.calendarapp.core.data.TaskListEntry
import com.example.calendarapp.core.data.TasksState
import com.example.calendarapp.core.data.nextTaskItemId
import com.example.calendarapp.core.ui.bars.AppTopBar
import com.example.calendarapp.core.ui.theme.AppChromeColors
import kotlinx.coroutines.CoroutineScope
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import com.example.calendarapp.core.data.createCustomTaskList
import com.example.calendarapp.core.data.saveTasksState
import com.example.calendarapp.core.ui.overlays.day_actions.CenteredActionCard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.ui.Alignment
import com.example.calendarapp.core.data.sanitizeTaskTabColorId

// Moves a checklist row by the given offset in the editor list and saves the new order.
// Rows are never moved onto a blank target position.
internal fun reorderTaskItem(
    editorItems: MutableState<List<EditableTaskItem>>,
    tasksState: TasksState,
    entry: TaskListEntry,
    scope: CoroutineScope,
    tasksStateHolder: MutableState<TasksState>,
    focusPending: MutableState<Boolean>,
    focusNonce: MutableLongState,
    focusRequest: MutableState<TaskFocusRequest>,
    context: Context,
    itemId: String,
    offset: Int,
) {
    // The row is found by id at call time, not by a stored index, so an id that no longer exists
    // in the editor simply returns without moving anything.
    val currentIndex = getEditorItems(editorItems).indexOfFirst { it.id == itemId }
    if (currentIndex == -1) {
        return
    }
    // The target is clamped to the list bounds. With 5 rows, the row at index 4 and offset +1
    // gives 5, clamped to 4, which equals the current index, so nothing moves. The earlier return
    // for -1 also means an empty list never reaches coerceIn with the range 0..-1, which would
    // throw.
    val targetIndex = (currentIndex + offset).coerceIn(0, getEditorItems(editorItems).lastIndex)
    if (targetIndex == currentIndex) {
        return
    }
    val targetItem = getEditorItems(editorItems).getOrNull(targetIndex)
    // A filled row is never moved into the slot of a blank row, so moving toward an empty row is a
    // no-op.
    if (targetItem == null || targetItem.value.text.isBlank()) {
        return
    }
    // The target index comes from the original list, and removing first shifts the later rows
    // down, which produces a swap of neighbours. For [A,B,C,D], moving B by +1 removes it to give
    // [A,C,D], then inserts it at 2, giving [A,C,B,D]. Moving C by -1 gives [A,C,B,D] as well.
    val reorderedItems = getEditorItems(editorItems).toMutableList().apply {
        add(targetIndex, removeAt(currentIndex))
    }
    // The reordered list is a fresh copy from toMutableList, so the current editor list is not
    // mutated in place. No focus target is passed for a reorder.
    persistEditorItems(
        tasksState = tasksState,
        entry = entry,
        scope = scope,
        editorItems = editorItems,
        tasksStateHolder = tasksStateHolder,
        focusPending = focusPending,
        focusNonce = focusNonce,
        focusRequest = focusRequest,
        context = context,
        items = reorderedItems,
    )
}

// Clears every item from the open task list to an empty state without deleting
// the list itself.
private fun clearSelectedTaskList(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    focusTarget: MutableState<TaskFocusTarget?>,
    tasksState: TasksState,
    entry: TaskListEntry,
    scope: CoroutineScope,
    editorItems: MutableState<List<EditableTaskItem>>,
    tasksStateHolder: MutableState<TasksState>,
    focusPending: MutableState<Boolean>,
    focusNonce: MutableLongState,
    focusRequest: MutableState<TaskFocusRequest>,
    context: Context,
) {
    // The focus target is dropped first and focus is force-cleared, so no field keeps a cursor on
    // a row that is about to disappear. The keyboard controller may be null, hence the safe call.
    setFocusTarget(focusTarget, null)
    focusManager.clearFocus(force = true)
    keyboardController?.hide()
    // An empty item list empties the checklist while the TaskListEntry itself stays in the state.
    persistEditorItems(
        tasksState = tasksState,
        entry = entry,
        scope = scope,
        editorItems = editorItems,
        tasksStateHolder = tasksStateHolder,
        focusPending = focusPending,
        focusNonce = focusNonce,
        focusRequest = focusRequest,
        context = context,
        items = emptyList(),
    )
}

// Builds a plain-text representation of the currently selected task list,
// starting from the given entry and current editor items.
private fun buildSelectedListText(
    entry: TaskListEntry,
    editorItems: MutableState<List<EditableTaskItem>>,
): String = buildTaskListText(entry.title, getEditorItems(editorItems))

// Copies the selected task list to the system clipboard.
private fun copySelectedTaskList(
    clipboardManager: ClipboardManager,
    context: Context,
    entry: TaskListEntry,
    editorItems: MutableState<List<EditableTaskItem>>,
) {
    // Blank export text means there is nothing to copy, so neither the clipboard write nor the
    // toast happens. This guards direct calls, even though the menu item is also disabled without
    // filled rows.
    val text = buildSelectedListText(entry = entry, editorItems = editorItems)
    if (text.isBlank()) {
        return
    }
    // ClipboardManager.setText takes an AnnotatedString, so the plain text is wrapped. A short
    // toast confirms the copy.
    clipboardManager.setText(AnnotatedString(text))
    Toast.makeText(context, "Список скопирован", Toast.LENGTH_SHORT).show()
}

// Shares the selected task list through the system share sheet.
private fun shareSelectedTaskList(
    context: Context,
    entry: TaskListEntry,
    editorItems: MutableState<List<EditableTaskItem>>,
) {
    // The same blank guard as for copying, so the share sheet never opens with empty content.
    val text = buildSelectedListText(entry = entry, editorItems = editorItems)
    if (text.isBlank()) {
        return
    }
    // A plain-text ACTION_SEND intent. The list title goes in the subject extra and the built list
    // text in the body extra.
    val shareIntent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, entry.title)
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // createChooser makes the system show the app picker each time instead of going straight to a
    // remembered default.
    context.startActivity(Intent.createChooser(shareIntent, "Отправить список"))
}

// Handles a backspace on an empty item by marking that item as pending removal.
internal fun handleEmptyBackspace(
    editorItems: MutableState<List<EditableTaskItem>>,
    pendingRemovalId: MutableState<String?>,
    index: Int,
) {
    // A list with one row never gets a removal prompt from backspace, so this path cannot empty
    // the editor completely.
    if (getEditorItems(editorItems).size <= 1) {
        return
    }
    // getOrNull turns an out-of-range index into null. That null is passed on, which clears any
    // pending removal id instead of setting one.
    val item = getEditorItems(editorItems).getOrNull(index)
    // This only records which row awaits removal; no row is removed here.
    setPendingRemovalId(pendingRemovalId, item?.id)
}

// Moves keyboard focus into an empty checklist field, creating one if none exist.
internal fun moveFocusToEmptyTask(
    editorItems: MutableState<List<EditableTaskItem>>,
    focusPending: MutableState<Boolean>,
    focusNonce: MutableLongState,
    focusRequest: MutableState<TaskFocusRequest>,
    tasksState: TasksState,
    entry: TaskListEntry,
    scope: CoroutineScope,
    tasksStateHolder: MutableState<TasksState>,
    context: Context,
) {
    // The first blank row is reused; whitespace-only text counts as blank. Repeated calls
    // therefore focus the same row instead of piling up empty rows.
    val existingEmptyItem = getEditorItems(editorItems).firstOrNull { it.value.text.isBlank() }
    if (existingEmptyItem != null) {
        // Focus goes to the start of the existing blank row, and the return skips creating a new
        // one.
        requestFocus(
            focusPending, focusNonce, focusRequest,
            TaskFocusTarget(itemId = existingEmptyItem.id, cursorIndex = 0),
        )
        return
    }
    // The new row gets a fresh id from nextTaskItemId, starts unchecked and holds empty text.
    val newItem = EditableTaskItem(
        id = nextTaskItemId(),
        isChecked = false,
        value = TextFieldValue(""),
    )
    // The row is appended after all current rows. Its focus target is handed to persistEditorItems
    // together with the new list, so focusing the row travels with the save.
    persistEditorItems(
        tasksState = tasksState,
        entry = entry,
        scope = scope,
        editorItems = editorItems,
        tasksStateHolder = tasksStateHolder,
        focusPending = focusPending,
        focusNonce = focusNonce,
        focusRequest = focusRequest,
        context = context,
        items = getEditorItems(editorItems) + newItem,
        focusTarget = TaskFocusTarget(itemId = newItem.id, cursorIndex = 0),
    )
}

// Applies a text change to one checklist item, splitting multi-line pastes into
// separate unchecked rows and marking a row cleared to empty as pending removal.
internal fun handleItemValueChange(
    editorItems: MutableState<List<EditableTaskItem>>,
    tasksState: TasksState,
    entry: TaskListEntry,
    scope: CoroutineScope,
    tasksStateHolder: MutableState<TasksState>,
    focusPending: MutableState<Boolean>,
    focusNonce: MutableLongState,
    focusRequest: MutableState<TaskFocusRequest>,
    context: Context,
    promptState: MutableState<String?>,
    index: Int,
    oldValue: TextFieldValue,
    newValue: TextFieldValue,
) {
    // An index outside the current rows ends the call with no change.
    val currentItem = getEditorItems(editorItems).getOrNull(index) ?: return
    // "\r\n" is replaced before lone '\r', so "a\r\nb" becomes "a\nb" and not "a\n\nb".
    val normalizedText = newValue.text.replace("\r\n", "\n").replace('\r', '\n')
    // When normalization shortened the text, the selection is collapsed to the old end, clamped
    // into the new length. For example, "ab\r\n" with the cursor at 4 becomes "ab\n" with the
    // cursor at 3.
    val normalizedValue = if (normalizedText == newValue.text) {
        newValue
    } else {
        newValue.copy(
            text = normalizedText,
            selection = TextRange(newValue.selection.end.coerceIn(0, normalizedText.length)),
        )
    }
    // Any newline, whether typed or pasted, sends the row through the split path, so a single row
    // never keeps a multi-line value. The branch below depends only on how many items the parse
    // returns.
    if (normalizedValue.text.contains('\n')) {
        val parsedItems = parsePastedChecklistItems(normalizedValue.text)
        when {
            // When the parse yields nothing, the row is reset to empty and unchecked, and focus
            // stays on it at position 0.
            parsedItems.isEmpty() -> {
                val resetItems = getEditorItems(editorItems).toMutableList().apply {
                    this[index] = currentItem.copy(
                        isChecked = false,
                        value = TextFieldValue(""),
                    )
                }
                persistEditorItems(
                    tasksState = tasksState,
                    entry = entry,
                    scope = scope,
                    editorItems = editorItems,
                    tasksStateHolder = tasksStateHolder,
                    focusPending = focusPending,
                    focusNonce = focusNonce,
                    focusRequest = focusRequest,
                    context = context,
                    items = resetItems,
                    focusTarget = TaskFocusTarget(itemId = currentItem.id, cursorIndex = 0),
                )
            }
            // With exactly one item, the row takes that text unchecked with the cursor at its end.
            // moveFocusToEmptyTask then reads editorItems again and focuses a blank row or appends
            // one.
            parsedItems.size == 1 -> {
                val singleValue = parsedItems.first()
                val updatedItems = getEditorItems(editorItems).toMutableList().apply {
                    this[index] = currentItem.copy(
                        isChecked = false,
                        value = TextFieldValue(text = singleValue, selection = TextRange(singleValue.length)),
                    )
                }
                persistEditorItems(
                    tasksState = tasksState,
                    entry = entry,
                    scope = scope,
                    editorItems = editorItems,
                    tasksStateHolder = tasksStateHolder,
                    focusPending = focusPending,
                    focusNonce = focusNonce,
                    focusRequest = focusRequest,
                    context = context,
                    items = updatedItems,
                )
                moveFocusToEmptyTask(
                    editorItems = editorItems,
                    focusPending = focusPending,
                    focusNonce = focusNonce,
                    focusRequest = focusRequest,
                    tasksState = tasksState,
                    entry = entry,
                    scope = scope,
                    tasksStateHolder = tasksStateHolder,
                    context = context,
                )
            }
            else -> {
                // With several items, the first replaces the current row's text and the rest are
                // inserted directly after it, all unchecked.
                val firstValue = parsedItems.first()
                // This branch always has at least two items, so the loop below always overwrites
                // this starting value with the id of the last inserted row.
                var lastCreatedId = currentItem.id
                val updatedItems = getEditorItems(editorItems).toMutableList().apply {
                    this[index] = currentItem.copy(
                        isChecked = false,
                        value = TextFieldValue(
                            text = firstValue,
                            selection = TextRange(firstValue.length),
                        ),
                    )
                    // insertAt moves forward with each insert, which keeps the pasted order.
                    // Pasting x, y, z into row B of [A,B,C] gives [A,x,y,z,C].
                    var insertAt = index + 1
                    parsedItems.drop(1).forEach { itemText ->
                        val extraItem = EditableTaskItem(
                            id = nextTaskItemId(),
                            isChecked = false,
                            value = TextFieldValue(
                                text = itemText,
                                selection = TextRange(itemText.length),
                            ),
                        )
                        lastCreatedId = extraItem.id
                        add(insertAt, extraItem)
                        insertAt += 1
                    }
                }
                // Focus lands on the last inserted row, with the cursor at the end of its text.
                persistEditorItems(
                    tasksState = tasksState,
                    entry = entry,
                    scope = scope,
                    editorItems = editorItems,
                    tasksStateHolder = tasksStateHolder,
                    focusPending = focusPending,
                    focusNonce = focusNonce,
                    focusRequest = focusRequest,
                    context = context,
                    items = updatedItems,
                    focusTarget = TaskFocusTarget(
                        itemId = lastCreatedId,
                        cursorIndex = parsedItems.last().length,
                    ),
                )
            }
        }
        // Returning here keeps the single-line update below from overwriting the split result.
        return
    }
    // For a single-line edit, the check mark survives only while the text is non-blank, so
    // clearing a checked row also unchecks it.
    val updatedItems = getEditorItems(editorItems).toMutableList().apply {
        this[index] = currentItem.copy(
            isChecked = currentItem.isChecked && normalizedValue.text.isNotBlank(),
            value = normalizedValue,
        )
    }
    // This applies when a row was just emptied (it had text, now has none), more than one row
    // exists and no removal prompt is pending. The empty value is then shown through
    // setEditorItems without persisting, and the row becomes the pending removal. Whitespace-only
    // text fails isEmpty and takes the normal save below, and only one prompt is raised at a time.
    if (normalizedValue.text.isEmpty() && oldValue.text.isNotEmpty() && getEditorItems(editorItems).size > 1 && getPendingRemovalId(promptState) == null) {
        setEditorItems(editorItems, updatedItems)
        setPendingRemovalId(promptState, currentItem.id)
        return
    }
    // Every other single-line edit, including typing into an already empty row, is persisted
    // straight away.
    persistEditorItems(
        tasksState = tasksState,
        entry = entry,
        scope = scope,
        editorItems = editorItems,
        tasksStateHolder = tasksStateHolder,
        focusPending = focusPending,
        focusNonce = focusNonce,
        focusRequest = focusRequest,
        context = context,
        items = updatedItems,
    )
}

// Top bar for the open task list with an overflow menu of list actions.
@Composable
private fun tasksScreenTopBar(
    onBack: () -> Unit,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    colors: AppChromeColors,
    editorItems: MutableState<List<EditableTaskItem>>,
    tasksStateHolder: MutableState<TasksState>,
    focusTarget: MutableState<TaskFocusTarget?>,
    focusPending: MutableState<Boolean>,
    focusRequest: MutableState<TaskFocusRequest>,
    focusNonce: MutableLongState,
    menuOpen: MutableState<Boolean>,
    entry: TaskListEntry,
    clipboardManager: ClipboardManager,
    context: Context,
    confirmDialogOpen: MutableState<Boolean>,
) {
    // The actions slot recomputes hasFilledTasks from the current rows on each recomposition. That
    // value decides whether copy and share are enabled.
    AppTopBar(
        title = "Мои задачи",
        onLeftClick = onBack,
        actions = {
            val hasFilledTasks = getEditorItems(editorItems).any { it.value.text.isNotBlank() }
            val openMenu = remember(focusManager, keyboardController) {
                {
                    // The keyboard is collapsed, with the focus holders passed along, before the
                    // menu opens, so the popup does not appear over an active text field. The
                    // surrounding remember is keyed on focusManager and keyboardController, so the
                    // lambda is rebuilt when either changes.
                    collapseKeyboardForUiAction(
                        focusManager = focusManager,
                        keyboardController = keyboardController,
                        tasksStateHolder = tasksStateHolder,
                        focusTarget = focusTarget,
                        focusPending = focusPending,
                        focusRequest = focusRequest,
                        focusNonce = focusNonce,
                    )
                    // The menu flag is set only after the collapse call returns.
                    setMenuOpen(menuOpen,  true)
                }
            }
            IconButton(onClick = openMenu, modifier = Modifier.size(40.dp)) {
                Icon(
                    painter = painterResource(id = R.drawable.three_dots),
                    contentDescription = "Дополнительно",
                    modifier = Modifier.size(24.dp),
                )
            }
            DropdownMenu(
                expanded = isMenuOpen(menuOpen),
                onDismissRequest = remember { { setMenuOpen(menuOpen,  false) } },
                containerColor = colors.menuSurface,
            ) {
                // Delete does not remove anything itself. It closes the menu and raises the
                // confirmation dialog flag.
                val deleteClick = remember {
                    {
                        setMenuOpen(menuOpen,  false)
                        setDialogVisible(confirmDialogOpen,  true)
                    }
                }
                DropdownMenuItem(
                    text = { Text("Удалить список") },
                    onClick = deleteClick,
                    leadingIcon = {
                        Icon(
                            painter = painterResource(id = R.drawable.tools_trash),
                            contentDescription = null,
                        )
                    },
                )
                // Although editorItems is not a remember key, the lambda reads it through
                // getEditorItems at click time, so the rows current at that moment are copied.
                val copyClick = remember(entry, clipboardManager, context) {
                    {
                        setMenuOpen(menuOpen,  false)
                        copySelectedTaskList(
                            clipboardManager = clipboardManager,
                            context = context,
                            entry = entry,
                            editorItems = editorItems,
                        )
                    }
                }
                // Copying is enabled only when at least one row has non-blank text.
                DropdownMenuItem(
                    text = { Text("Скопировать список") },
                    onClick = copyClick,
                    leadingIcon = {
                        Icon(
                            painter = painterResource(id = R.drawable.copy),
                            contentDescription = null,
                        )
                    },
                    enabled = hasFilledTasks,
                )
                // Built the same way as the copy action: the menu closes first, then the current
                // rows are read when the click happens.
                val shareClick = remember(entry, context) {
                    {
                        setMenuOpen(menuOpen,  false)
                        shareSelectedTaskList(
                            context = context,
                            entry = entry,
                            editorItems = editorItems,
                        )
                    }
                }
                DropdownMenuItem(
                    text = { Text("Отправить список") },
                    onClick = shareClick,
                    leadingIcon = {
                        Icon(
                            painter = painterResource(id = R.drawable.share),
                            contentDescription = null,
                        )
                    },
                    enabled = hasFilledTasks,
                )
            }
        },
    )
}

/**
 * The screen body is a tab row above a notebook-grid surface that hosts the checklist editor. All
 * state arrives as holders and callbacks from the caller.
 */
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
    // The background is applied before the padding, so the screen colour also fills the inset
    // area. IME padding is left out while suppressed, and navigation-bar padding is added only
    // when the caller has not handled the bottom inset.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.screenBackground)
            .padding(padding)
            // IME padding is skipped while it is suppressed
            .then(if (imePaddingSuppressedState.value) Modifier else Modifier.imePadding())
            .then(if (!bottomInsetHandled) Modifier.navigationBarsPadding() else Modifier)
    ) {
        // A tap on a tab clears both focus holders before force-clearing focus and hiding the
        // keyboard, and only then switches the selected id. This way the newly shown list does not
        // inherit a focus request meant for the old one.
        TaskTabsRow(
            taskLists,
            selectedEntry.id,
            { listId ->
                focusRequestState.value = null
                focusTargetState.value = null
                focusManager.clearFocus(force = true)
                keyboardController?.hide()
                selectedListIdState.value = listId
            },
            onTabAction,
            { editingEntryState.value = it },
            {
                // Adding a list collapses the keyboard first, then shows the add-list dialog.
                collapseKeyboardForUiAction()
                showAddListState.value = true
            }
        )
        // A zero-radius shape keeps the checklist surface square-edged against the tab row.
        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(0.dp),
            color = colors.surface
        ) {
            // pointerInput restarts its gesture block when the lists, the selected id or the
            // threshold change, so onDragEnd always works with the current index and list.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .notebookGridBackground()
                    .pointerInput(taskLists, selectedEntry.id, swipeThresholdPx) {
                        // Horizontal swipes past the threshold switch to the neighbouring list
                        var dragTotal = 0f
                        // dragTotal starts at zero on each drag and sums the horizontal deltas.
                        // With a 100 px threshold, a drag ending at -130 px selects the next list
                        // (index + 1), and one at +130 px selects the previous list. getOrNull
                        // returns null past either end, so there is no wrap-around.
                        detectHorizontalDragGestures(
                            onDragStart = { dragTotal = 0f },
                            onDragEnd = {
                                val index = taskLists.indexOfFirst { it.id == selectedEntry.id }
                                val target = when {
                                    // If the selected id is not among the lists, no swipe target
                                    // is chosen.
                                    index < 0 -> null
                                    dragTotal <= -swipeThresholdPx -> taskLists.getOrNull(index + 1)
                                    dragTotal >= swipeThresholdPx -> taskLists.getOrNull(index - 1)
                                    else -> null
                                }
                                if (target != null) {
                                    // A swipe only clears focus and hides the keyboard before
                                    // switching; the focus holders are left as they are.
                                    focusManager.clearFocus(force = true)
                                    keyboardController?.hide()
                                    selectedListIdState.value = target.id
                                }
                            }
                        ) { _, dragAmount -> dragTotal += dragAmount }
                    }
            ) {
                // The editor receives the rows, focus request and active flag as values read at
                // this composition. The last callback only turns IME padding back on when a field
                // gains focus; losing focus does not suppress it.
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
                            imePaddingSuppressedState.value = false
                        }
                    }
                )
            }
        }
    }
}

// ── Диалог добавления списка ──────────────────────────────────────────────
@Composable
private fun AddListDialog(
    state: TasksState,
    scope: CoroutineScope,
    context: android.content.Context,
    tasksStateHolder: androidx.compose.runtime.MutableState<TasksState>,
    selectedListIdHolder: androidx.compose.runtime.MutableState<String>,
    isColorPickerShownHolder: androidx.compose.runtime.MutableState<Boolean>,
    isAddListDialogShownHolder: androidx.compose.runtime.MutableState<Boolean>,
    addListNameHolder: androidx.compose.runtime.MutableState<TextFieldValue>,
    addListColorHolder: androidx.compose.runtime.MutableState<String>,
    colors: AppChromeColors,
) {
    // Dismissing passes all four dialog holders to requestCloseAddListDialog. Confirming stays
    // disabled until the name has non-blank text, so addListConfirm is never reached from the
    // button with a blank name.
    CenteredActionCard(
        onDismiss = { requestCloseAddListDialog(addListNameHolder, addListColorHolder, isColorPickerShownHolder, isAddListDialogShownHolder) },
        onConfirm = { addListConfirm(state, scope, addListNameHolder, addListColorHolder, tasksStateHolder, selectedListIdHolder, isAddListDialogShownHolder, context) },
        confirmEnabled = addListName(addListNameHolder).text.isNotBlank(),
    ) {
        // The dialog heading uses the primary text colour of the current chrome colours.
        Text("Новая вкладка", color = colors.primaryText)
        Column(modifier = Modifier.padding(top = 14.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // The name field is single-line and writes each change straight back into its holder.
            OutlinedTextField(
                value = addListName(addListNameHolder), onValueChange = { setAddListName(addListNameHolder, it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Название вкладки") },
                singleLine = true,
            )
            // The picker shows the colour key held in the dialog state and writes the chosen key
            // back into it.
            TaskTabColorPicker(
                selectedColorKey = addListColor(addListColorHolder),
                onColorChange = { setAddListColor(addListColorHolder, it) },
            )
        }
    }
}

// Adds the new list, selects it, resets the dialog input and saves the result in the background.
private fun addListConfirm(
    state: TasksState,
    scope: CoroutineScope,
    addListNameHolder: androidx.compose.runtime.MutableState<TextFieldValue>,
    addListColorHolder: androidx.compose.runtime.MutableState<String>,
    tasksStateHolder: androidx.compose.runtime.MutableState<TasksState>,
    selectedListIdHolder: androidx.compose.runtime.MutableState<String>,
    isAddListDialogShownHolder: androidx.compose.runtime.MutableState<Boolean>,
    context: android.content.Context,
) {
    // The name is trimmed, so "  Shop " becomes "Shop". The list is created with the colour key
    // currently held by the dialog.
    val newList = createCustomTaskList(
        name = addListName(addListNameHolder).text.trim(),
        colorKey = addListColor(addListColorHolder),
    )
    // The new list is appended to the end of the lists in the state snapshot passed in, not to the
    // holder's current value.
    val updated = state.copy(lists = state.lists + newList)
    // The holder is updated and the new list selected before saving starts, so the screen switches
    // to it at once. The coroutine saves the captured updated snapshot on Dispatchers.IO.
    setTasksState(tasksStateHolder, updated)
    setSelectedListId(selectedListIdHolder, newList.id)
    setAddListDialogShown(isAddListDialogShownHolder, false)
    setAddListName(addListNameHolder, TextFieldValue(""))
    // The dialog inputs are reset for the next opening: empty name and colour key "sky".
    setAddListColor(addListColorHolder, "sky")
    scope.launch {
        withContext(Dispatchers.IO) { saveTasksState(context, updated) }
    }
}

// ── Диалог удаления списка ────────────────────────────────────────────────
private fun deleteListConfirm(
    entry: TaskListEntry,
    pendingListDeleteHolder: androidx.compose.runtime.MutableState<TaskListEntry?>,
    lists: List<TaskListEntry>,
    state: TasksState,
    selectedListIdHolder: androidx.compose.runtime.MutableState<String>,
    listColorHolder: androidx.compose.runtime.MutableState<String>,
    scope: CoroutineScope,
    tasksStateHolder: androidx.compose.runtime.MutableState<TasksState>,
    context: android.content.Context,
) {
    // The pending-delete holder is cleared before deleteTaskList runs, so the confirmation dialog
    // closes whatever the deletion does.
    setPendingDelete(pendingListDeleteHolder, null)
    deleteTaskList(lists, state, selectedListIdHolder, listColorHolder, scope, tasksStateHolder, context, entry)
}

// Content of the rename-tab dialog; confirming stores the trimmed name and the chosen colour
// on the matching list entry and resets the dialog state.
@Composable
private fun renameTabDialogContent(
    tasksState: TasksState,
    lists: List<TaskListEntry>,
    entry: TaskListEntry,
    scope: CoroutineScope,
    context: Context,
    renameEntry: MutableState<TaskListEntry?>,
    renameFieldValue: MutableState<TextFieldValue>,
    renameColorId: MutableState<String>,
    renameDialogOpen: MutableState<Boolean>,
    tasksStateHolder: MutableState<TasksState>,
    colors: AppChromeColors
) {
    // Closing passes all four rename holders, including the open flag, to
    // requestCloseRenameListDialog.
    val requestClose = {
        requestCloseRenameListDialog(
            renameEntry,
            renameFieldValue,
            renameColorId,
            renameDialogOpen
        )
    }
    // Confirming trims the typed name and rewrites only the entry whose id matches, with its
    // colour passed through sanitizeTaskTabColorId. It persists the copied state and then resets
    // the entry, field and colour holders, with the colour set to "sky".
    val confirm = {
        val newName = renameFieldValue.value.text.trim()
        val updatedLists = lists.map {
            // Entries are matched by id, so a rename still applies when the entry object held by
            // the dialog is an older copy of that list.
            if (it.id == entry.id) {
                it.copy(name = newName, tabColorId = sanitizeTaskTabColorId(renameColorId.value))
            } else {
                it
            }
        }
        persistTasksState(scope, tasksStateHolder, context, tasksState.copy(updatedLists))
        renameEntry.value = null
        renameFieldValue.value = TextFieldValue("")
        renameColorId.value = "sky"
    }
    // The arguments are positional: dismiss, confirm, then the enabled flag, which stays false
    // while the field is blank.
    CenteredActionCard(
        requestClose,
        confirm,
        renameFieldValue.value.text.isNotBlank()
    ) {
        Text("Редактировать вкладку", color = colors.primaryText)
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(top = 14.dp)
        ) {
            // Each keystroke goes straight into renameFieldValue, and that same holder drives the
            // confirm flag above.
            OutlinedTextField(
                value = renameFieldValue.value,
                onValueChange = { renameFieldValue.value = it },
                label = { Text("Название") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // The picker shows the colour id held in the rename state and stores the user's choice
            // back into it.
            TaskTabColorPicker(
                renameColorId.value
            ) { renameColorId.value = it }
        }
    }
}
