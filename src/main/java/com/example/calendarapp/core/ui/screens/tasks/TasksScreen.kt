/*
 * Shows several named checklists as coloured tabs above an editable checklist, and stores them
 * through TasksPrefs. Data reaches the editor in one direction: the preference flow seeds
 * localState once, and the selected list is copied into editorItems. Each edit goes back through
 * persistEditorItems, which replaces localState at once and saves the whole TasksState in a
 * launched coroutine. Focus and keyboard changes are requests carried by counters, so effects
 * keyed on them run again even when the same row is asked for twice. After TasksScreen come
 * helpers that do similar steps on MutableState parameters, plus a tab row, a colour picker, a
 * drag-to-reorder modifier, text export and a grid background.
 */
package com.example.calendarapp.core.ui.screens.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.calendarapp.ads.YandexBanner
import com.example.calendarapp.core.data.TaskListEntry
import com.example.calendarapp.core.data.TasksPrefs
import com.example.calendarapp.core.data.TasksState
import com.example.calendarapp.core.data.defaultTasksState
import com.example.calendarapp.core.data.normalizeTaskItems
import com.example.calendarapp.core.store.StoreFeatures
import com.example.calendarapp.core.ui.components.AppConfirmationDialog
import com.example.calendarapp.core.ui.components.AppDialogTone
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.util.UUID
import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.launch
import kotlin.ranges.coerceAtLeast
import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import com.example.calendarapp.core.data.sanitizeTaskTabColorId
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import com.example.calendarapp.core.ui.theme.AppChromeColors
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.example.calendarapp.core.data.TaskItem

/**
 * Names are what gets stored as a list's colorId. The first entry doubles as the fallback for
 * unknown names.
 */
private val taskTabColorOptions =
    listOf(
        TaskTabColorOption("sky", Color(0xFFE5F5FF), Color(0xFFB8E3FF)),
        TaskTabColorOption("mint", Color(0xFFE4F8EC), Color(0xFFBCECCF)),
        TaskTabColorOption("peach", Color(0xFFFFEBDD), Color(0xFFFFD2AD)),
        TaskTabColorOption("rose", Color(0xFFFFE5EB), Color(0xFFFFC1D0)),
        TaskTabColorOption("lavender", Color(0xFFEDE8FF), Color(0xFFD6CAFF)),
    )

/**
 * Dark text colour for tab labels, the tab close icon and the border of the chosen swatch, drawn
 * on the fixed pale option colours rather than on theme colours.
 */
private val taskTabTextColor = Color(0xFF1C1C1C)

@Composable
fun TasksScreen(onBack: () -> Unit) {
    val chrome = AppChromeTheme.colors
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val density = LocalDensity.current
    val hiddenEditorCollapseOffsetPx = with(density) { 80.dp.toPx() }
    val configuration = LocalConfiguration.current
    // Screens at most 740dp tall count as compact. On those, the ad bar is dropped while the
    // keyboard shows (see showAds).
    val compactScreen = configuration.screenHeightDp <= 740
    // True if any of three keyboard signals reports the keyboard as open; see
    // tasksImeVisibleCompat.
    val isImeVisible = tasksImeVisibleCompat()
    // Stays null until the preference flow emits its first value, which lets stateReady tell
    // loading apart from stored data.
    val persistedState by TasksPrefs.stateFlow(context).collectAsState(initial = null)
    // In-memory copy of the tasks. Once it is set it takes precedence over persistedState, so
    // later flow emissions never replace edits made on this screen.
    var localState by remember { mutableStateOf<TasksState?>(null) }
    // Starts as a fixed default id. The effect on lists switches it to the first list when no list
    // has this id.
    var selectedListId by remember { mutableStateOf("task_list_quick") }
    // Id of the list that editorItems currently holds. When it differs from the selected list, the
    // reset effect reloads the editor. Setting it to null forces that reload.
    var editorListId by remember { mutableStateOf<String?>(null) }
    // Working copy of the selected list's rows, holding each row's cursor and selection as well as
    // its text and checked state.
    var editorItems by remember { mutableStateOf<List<EditableTaskItem>>(emptyList()) }
    var addListDialogOpen by remember { mutableStateOf(false) }
    var addListConfirmDiscardOpen by remember { mutableStateOf(false) }
    var clearListConfirmOpen by remember { mutableStateOf(false) }
    var deleteTargetList by remember { mutableStateOf<TaskListEntry?>(null) }
    var menuExpanded by remember { mutableStateOf(false) }
    var newListName by remember { mutableStateOf(TextFieldValue("")) }
    var newListTabColor by remember { mutableStateOf("sky") }
    var renameListTarget by remember { mutableStateOf<TaskListEntry?>(null) }
    var renameListConfirmDiscardOpen by remember { mutableStateOf(false) }
    var renameListName by remember { mutableStateOf(TextFieldValue("")) }
    var renameListColor by remember { mutableStateOf("sky") }
    // The row that should take focus next. TaskChecklistRow reacts to its requestKey, and the
    // scroll effect below reacts as well.
    var focusRequest by remember { mutableStateOf<TaskFocusRequest?>(null) }
    // Grows by one per request, so each TaskFocusRequest gets a new requestKey. Asking twice for
    // the same row gives keys 1 and 2, and both trigger the keyed effects.
    var focusRequestCounter by remember { mutableLongStateOf(0L) }
    // Bumped by collapseKeyboard; the effect keyed on it runs the collapse that is spread over
    // several frames.
    var keyboardCollapseRequest by remember { mutableLongStateOf(0L) }
    // While false, the text field of every row refuses focus through focusProperties.
    var textFieldsEnabled by remember { mutableStateOf(true) }
    // While true, the content column skips imePadding. requestFocus sets it; it is cleared when a
    // row reports focus or when the keyboard is collapsed.
    var suppressHiddenEditorImePadding by remember { mutableStateOf(false) }
    // Row and cursor to focus once a freshly loaded list has been laid out in the editor; consumed
    // by the initial-focus effect.
    var pendingInitialEditorFocus by remember { mutableStateOf<TaskFocusTarget?>(null) }
    // Id of a row to remove on the next frame, set when Backspace is pressed in an empty row.
    var scheduledRemovalId by remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    // Copies the flow value only while localState is still null, so only the first non-null
    // emission is taken over.
    LaunchedEffect(persistedState) {
        if (localState == null && persistedState != null) {
            localState = persistedState
        }
    }
    val stateReady = localState != null || persistedState != null
    // Falls back to defaultTasksState while nothing is loaded, so the screen can draw before the
    // store answers.
    val tasksState = localState ?: persistedState ?: defaultTasksState()
    val lists = tasksState.lists
    LaunchedEffect(lists) {
        if (lists.none { it.id == selectedListId }) {
            selectedListId = lists.firstOrNull()?.id ?: "task_list_quick"
        }
    }
    // lists must be non-empty, since lists.first() throws otherwise. This fallback covers the
    // frame before the effect above corrects selectedListId.
    val selectedList = lists.firstOrNull { it.id == selectedListId } ?: lists.first()
    // Ads show when the store features allow them. On compact screens they are also hidden while
    // the keyboard is up; on taller screens the keyboard state does not matter.
    val showAds = StoreFeatures.shouldShowAds && (!compactScreen || !isImeVisible)

    // Each call creates a new request, even for the same row. The effect keyed on requestKey
    // scrolls the row into view and the matching row takes focus.
    fun requestFocus(target: TaskFocusTarget) {
        suppressHiddenEditorImePadding = true
        focusRequestCounter += 1
        focusRequest = TaskFocusRequest(target.itemId, focusRequestCounter)
    }

    // Writes the persisted form of nextItems into selectedList (not into the list named by
    // editorListId). It sets localState and editorItems from the same items, so the reset effect
    // finds them equal after normalization and does not reload. A focus target, if given, is
    // requested after the update.
    fun persistEditorItems(
        nextItems: List<EditableTaskItem>,
        nextFocus: TaskFocusTarget? = null,
    ) {
        val updatedLists =
            tasksState.lists.map { entry ->
                if (entry.id == selectedList.id) {
                    entry.copy(items = nextItems.toPersistedItems())
                } else {
                    entry
                }
            }
        val nextTasksState = tasksState.copy(lists = updatedLists)
        localState = nextTasksState
        editorItems = nextItems
        if (nextFocus != null) {
            requestFocus(nextFocus)
        }
        // The write runs in the screen's scope without being awaited; the UI already shows
        // nextTasksState.
        scope.launch { TasksPrefs.setState(context, nextTasksState) }
    }

    // Drops focus and cancels any pending initial focus before storing an empty item list, so no
    // request points at a row that no longer exists.
    fun clearSelectedTaskList() {
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
        pendingInitialEditorFocus = null
        persistEditorItems(emptyList())
    }

    // Drops focus and hides the keyboard; the text fields are re-enabled by the collapse effect below.
    fun collapseKeyboard() {
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
        focusRequest = null
        pendingInitialEditorFocus = null
        suppressHiddenEditorImePadding = false
        // Every row's field refuses focus until the collapse effect turns this back on, so focus
        // cannot return while the keyboard is being hidden.
        textFieldsEnabled = false
        // A new value restarts the keyed effect, even while an earlier collapse is still running.
        keyboardCollapseRequest += 1
    }

    // Resets name and colour to the defaults that hasAddListDraft treats as no draft.
    fun closeAddListDialog() {
        addListDialogOpen = false
        addListConfirmDiscardOpen = false
        newListName = TextFieldValue("")
        newListTabColor = "sky"
    }

    // A name of only spaces together with the default "sky" colour is no draft, so closing then
    // skips the discard prompt.
    fun hasAddListDraft(): Boolean = newListName.text.trim().isNotEmpty() || newListTabColor != "sky"

    fun requestCloseAddListDialog() {
        if (hasAddListDraft()) {
            addListConfirmDiscardOpen = true
        } else {
            closeAddListDialog()
        }
    }

    // A blank name returns early and leaves the dialog open. The new list gets a random UUID, is
    // appended last and becomes selected. The reset effect then loads it into the editor; it has
    // no rows, so no focus is pending.
    fun createTaskList() {
        val trimmedName = newListName.text.trim()
        if (trimmedName.isEmpty()) return
        val nextList =
            TaskListEntry(
                id = UUID.randomUUID().toString(),
                title = trimmedName,
                items = emptyList(),
                colorId = newListTabColor,
            )
        val nextState = tasksState.copy(lists = tasksState.lists + nextList)
        localState = nextState
        selectedListId = nextList.id
        closeAddListDialog()
        scope.launch { TasksPrefs.setState(context, nextState) }
    }

    // A non-null renameListTarget is what shows the rename dialog below. Name and colour start
    // from the list's current values.
    fun openRenameListDialog(listEntry: TaskListEntry) {
        renameListTarget = listEntry
        renameListName = TextFieldValue(listEntry.title)
        renameListColor = listEntry.colorId
    }

    // The trimmed name is compared, so adding only leading or trailing spaces does not count as a
    // change.
    fun hasRenameListChanges(): Boolean {
        val originalList = renameListTarget ?: return false
        return renameListName.text.trim() != originalList.title || renameListColor != originalList.colorId
    }

    fun closeRenameListDialog() {
        renameListTarget = null
        renameListConfirmDiscardOpen = false
        renameListName = TextFieldValue("")
        renameListColor = "sky"
    }

    fun requestCloseRenameListDialog() {
        if (hasRenameListChanges()) {
            renameListConfirmDiscardOpen = true
        } else {
            closeRenameListDialog()
        }
    }

    // A blank name returns early with the dialog still open. Otherwise the title and colour of the
    // list with the same id are replaced, and all lists keep their order.
    fun saveRenamedTaskList(originalList: TaskListEntry) {
        val trimmedName = renameListName.text.trim()
        if (trimmedName.isEmpty()) return
        val updatedLists =
            tasksState.lists.map { entry ->
                if (entry.id == originalList.id) {
                    entry.copy(title = trimmedName, colorId = renameListColor)
                } else {
                    entry
                }
            }
        val nextState = tasksState.copy(lists = updatedLists)
        localState = nextState
        closeRenameListDialog()
        scope.launch { TasksPrefs.setState(context, nextState) }
    }

    // Loads a list into the editor with each cursor at the end of its text. With
    // requestInitialFocus, the last row becomes the pending focus: a last row "milk" gives cursor
    // 4. An empty list leaves nothing pending.
    fun initializeEditorFor(listEntry: TaskListEntry, requestInitialFocus: Boolean = true) {
        val nextItems = listEntry.toEditableItems()
        editorListId = listEntry.id
        editorItems = nextItems
        if (requestInitialFocus) {
            pendingInitialEditorFocus = nextItems.lastOrNull()?.let { lastItem -> TaskFocusTarget(lastItem.id, lastItem.value.text.length) }
        }
    }

    // Waits for the editor rows to be laid out before scrolling to and focusing the pending item.
    LaunchedEffect(stateReady, selectedList.id, editorListId, pendingInitialEditorFocus?.itemId, editorItems.size) {
        // Runs only when a target is pending, the data has loaded and the editor holds the
        // selected list. The keys restart it whenever any of these inputs change.
        val pendingFocus = pendingInitialEditorFocus ?: return@LaunchedEffect
        if (!stateReady || editorListId != selectedList.id) return@LaunchedEffect
        // Two frames give the LazyColumn time to compose and measure the new rows before their
        // indexes are used.
        awaitFrame()
        awaitFrame()
        val targetIndex = editorItems.indexOfFirst { it.id == pendingFocus.itemId }
        // The selected list may have changed during the wait, so this check is repeated.
        if (targetIndex < 0 || editorListId != selectedList.id) return@LaunchedEffect
        // Scrolls so the target sits about two rows below the top: index 7 scrolls to 5, and index
        // 1 scrolls to 0.
        listState.scrollToItem((targetIndex - 2).coerceAtLeast(0))
        // One more frame lets the row compose at its new position before it is asked to take
        // focus.
        awaitFrame()
        requestFocus(TaskFocusTarget(pendingFocus.itemId, pendingFocus.cursor))
        pendingInitialEditorFocus = null
    }
    // Reloads the editor when another list is selected, or when the stored items and the editor
    // rows differ after normalization, as on first load or after a list is deleted. Edits made
    // through persistEditorItems leave both sides equal and cause no reload.
    LaunchedEffect(stateReady, selectedList.id, selectedList.items) {
        if (!stateReady) return@LaunchedEffect
        val needsReset =
            editorListId != selectedList.id ||
                normalizeTaskItems(editorItems.toPersistedItems()) !=
                normalizeTaskItems(selectedList.items)
        if (needsReset) {
            initializeEditorFor(selectedList)
        }
    }
    // Each new requestKey animates the list so the requested row comes into view, two rows below
    // the top where possible. The row takes focus itself in TaskChecklistRow.
    LaunchedEffect(focusRequest?.requestKey) {
        val requestedFocus = focusRequest ?: return@LaunchedEffect
        val targetIndex = editorItems.indexOfFirst { it.id == requestedFocus.itemId }
        if (targetIndex >= 0) {
            listState.animateScrollToItem((targetIndex - 2).coerceAtLeast(0))
        }
    }
    LaunchedEffect(keyboardCollapseRequest) {
        // The counter starts at 0, so no collapse runs on the first composition.
        if (keyboardCollapseRequest == 0L) return@LaunchedEffect
        // Clears focus and hides the keyboard once per frame over three frames. The fields stay
        // unable to take focus for the first two; after they are enabled, the third pass clears
        // any focus taken meanwhile.
        awaitFrame()
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
        awaitFrame()
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
        textFieldsEnabled = true
        awaitFrame()
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
    }
    LaunchedEffect(scheduledRemovalId) {
        val targetId = scheduledRemovalId ?: return@LaunchedEffect
        // The removal happens one frame after the key event that scheduled it, not inside that
        // event.
        awaitFrame()
        val index = editorItems.indexOfFirst { it.id == targetId }
        if (index >= 0) {
            val nextItems =
                editorItems.toMutableList().apply {
                    removeAt(index)
                }
            // Focus moves to the row before the removed one. Removing index 3 of 5 focuses the new
            // index 2, and removing index 0 focuses the new first row. Removing the only row gives
            // index -1 and no focus.
            val nextFocusItem = nextItems.getOrNull((index - 1).coerceAtLeast(0).coerceAtMost(nextItems.lastIndex))
            persistEditorItems(
                nextItems = nextItems,
                nextFocus = nextFocusItem?.let { TaskFocusTarget(it.id, it.value.text.length) },
            )
        }
        // Cleared afterwards, so the next empty-row Backspace sets a new value and restarts the
        // effect.
        scheduledRemovalId = null
    }

    Scaffold(
        topBar = {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(chrome.screenBackground)
                        .statusBarsPadding(),
            ) {
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 4.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The keyboard is hidden before the screen is left.
                    IconButton(
                        onClick = {
                            collapseKeyboard()
                            onBack()
                        },
                    ) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                    Text(
                        text = selectedList.title,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                    )
                    Box {
                        IconButton(onClick = { menuExpanded = true }) {
                            Icon(Icons.Default.MoreVert, contentDescription = null)
                        }
                        DropdownMenu(
                            expanded = menuExpanded,
                            onDismissRequest = { menuExpanded = false },
                        ) {
                            // Copies the text of every row, blank and checked rows included, one
                            // row per line with no check marks.
                            DropdownMenuItem(
                                text = { Text("Копировать") },
                                onClick = {
                                    menuExpanded = false
                                    clipboardManager.setText(AnnotatedString(editorItems.joinToString("\n") { it.value.text }))
                                },
                            )
                            // Hides the keyboard first and then opens the confirmation; the list
                            // is emptied only when the user confirms.
                            DropdownMenuItem(
                                text = { Text("Очистить") },
                                onClick = {
                                    menuExpanded = false
                                    collapseKeyboard()
                                    clearListConfirmOpen = true
                                },
                            )
                        }
                    }
                }
                HorizontalDivider(
                    thickness = 1.dp,
                    color = chrome.divider,
                )
            }
        },
        bottomBar = {
            if (showAds) {
                // This bar exists only while showAds is true, so the content area grows when it is
                // hidden.
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .background(chrome.bottomBarSurface)
                            .navigationBarsPadding(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    HorizontalDivider(
                        thickness = 1.dp,
                        color = chrome.divider,
                    )
                    YandexBanner(
                        "R-M-XXXXXXX-X",
                        showAds,
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    )
                }
            }
        },
        containerColor = chrome.screenBackground,
    ) { innerPadding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .then(if (suppressHiddenEditorImePadding) Modifier else Modifier.imePadding()),
        ) {
            // One tab per list in stored order, followed by the add button.
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tabs are keyed by list id, so each tab keeps its identity when lists are added,
                // removed or renamed.
                items(lists, key = { it.id }) { listEntry ->
                    val isSelected = listEntry.id == selectedList.id
                    // An unknown colorId falls back to the first colour option.
                    val tabOption = taskTabColorOptions.firstOrNull { it.id == listEntry.colorId } ?: taskTabColorOptions.first()
                    Row(
                        modifier =
                            Modifier
                                .background(
                                    if (isSelected) tabOption.activeColor else tabOption.inactiveColor,
                                    RoundedCornerShape(16.dp),
                                )
                                .pointerInput(listEntry.id, listEntry) {
                                    detectTapGestures(
                                        onTap = {
                                            collapseKeyboard()
                                            selectedListId = listEntry.id
                                        },
                                        onLongPress = { openRenameListDialog(listEntry) },
                                    )
                                }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(text = listEntry.title, color = taskTabTextColor)
                        // The close icon appears only on the selected tab and only when more than
                        // one list exists, so the last list cannot be deleted from here.
                        if (isSelected && lists.size > 1) {
                            Icon(
                                Icons.Default.Close,
                                contentDescription = null,
                                tint = taskTabTextColor,
                                modifier =
                                    Modifier
                                        .padding(start = 4.dp)
                                        .size(16.dp)
                                        .clickable { deleteTargetList = listEntry },
                            )
                        }
                    }
                }
                item {
                    IconButton(
                        onClick = {
                            collapseKeyboard()
                            addListDialogOpen = true
                        },
                    ) {
                        Icon(Icons.Default.Add, contentDescription = null)
                    }
                }
            }
            // Takes all the height left between the tabs and the bottom bar.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The checklist editor: a checkbox per row, Done moves to an empty row, Backspace in
                // an empty row removes it.
                TaskChecklistEditor(
                    items = editorItems,
                    listState = listState,
                    request = focusRequest,
                    textFieldsCanFocus = textFieldsEnabled,
                    onItemValueChange = { index, _, newValue ->
                        persistEditorItems(editorItems.mapIndexed { i, it -> if (i == index) it.copy(value = newValue) else it })
                    },
                    onToggleChecked = { index, isChecked ->
                        val item = editorItems.getOrNull(index)
                        // Blank rows can't be toggled.
                        if (item != null && item.value.text.isNotBlank()) {
                            // Hides the keyboard before the row moves, then stores the list with
                            // the row moved to its place by withToggled.
                            collapseKeyboard()
                            persistEditorItems(editorItems.withToggled(index, isChecked))
                        }
                    },
                    onReorderItem = { itemId, offset ->
                        // A row moves by the offset within the list; it never swaps with a blank row.
                        val from = editorItems.indexOfFirst { it.id == itemId }
                        val to = (from + offset).coerceIn(0, editorItems.lastIndex)
                        if (from >= 0 && to != from && editorItems[to].value.text.isNotBlank()) {
                            // With [A, B, C] and A moved by +1, to is 1: A is removed and inserted
                            // at 1, giving [B, A, C]. An offset past either end is clamped, so
                            // dragging the top row up does nothing.
                            persistEditorItems(editorItems.toMutableList().apply { add(to, removeAt(from)) })
                        }
                    },
                    onEmptyBackspace = { index -> scheduledRemovalId = editorItems.getOrNull(index)?.id },
                    onMoveToEmptyTask = {
                        // The first blank row is reused, so repeated Done presses never stack empty rows.
                        val blank = editorItems.firstOrNull { it.value.text.isBlank() }
                        if (blank != null) {
                            // An existing blank row only gets focus at cursor 0; nothing is saved.
                            requestFocus(TaskFocusTarget(blank.id, 0))
                        } else {
                            // Otherwise a new unchecked empty row with a random id is appended,
                            // saved and focused.
                            val newItem = EditableTaskItem(UUID.randomUUID().toString(), false, TextFieldValue(""))
                            persistEditorItems(editorItems + newItem, TaskFocusTarget(newItem.id, 0))
                        }
                    },
                    onCollapseKeyboard = { collapseKeyboard() },
                    onTaskFocusChange = { focused -> if (focused) suppressHiddenEditorImePadding = false },
                )
            }
        }
    }

    if (addListDialogOpen) {
        // Tapping outside the dialog or pressing back goes through requestCloseAddListDialog, so a
        // draft asks before it is discarded.
        Dialog(onDismissRequest = { requestCloseAddListDialog() }) {
            Surface(shape = RoundedCornerShape(20.dp), color = chrome.screenBackground) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    OutlinedTextField(
                        value = newListName,
                        onValueChange = { newListName = it },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // One circle per colour option. The chosen circle gets a border, and
                        // tapping a circle only changes the draft colour.
                        taskTabColorOptions.forEach { option ->
                            Box(
                                modifier =
                                    Modifier
                                        .size(32.dp)
                                        .background(option.activeColor, CircleShape)
                                        .then(
                                            if (option.id == newListTabColor) {
                                                Modifier.border(2.dp, taskTabTextColor, CircleShape)
                                            } else {
                                                Modifier
                                            },
                                        )
                                        .clickable { newListTabColor = option.id },
                            )
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                    ) {
                        TextButton(onClick = { requestCloseAddListDialog() }) { Text("Отмена") }
                        // Does nothing while the trimmed name is empty; the dialog stays open.
                        TextButton(onClick = { createTaskList() }) { Text("Создать") }
                    }
                }
            }
        }
    }

    if (clearListConfirmOpen) {
        AppConfirmationDialog(
            title = "Очистить список?",
            text = "Все задачи в текущей вкладке будут удалены.",
            confirmText = "Очистить",
            dismissText = "Отмена",
            tone = AppDialogTone.Destructive,
            onConfirm = {
                clearListConfirmOpen = false
                clearSelectedTaskList()
            },
            onDismiss = { clearListConfirmOpen = false },
        )
    }

    // Shown over the add dialog when a draft would be lost. Confirming closes both dialogs and
    // resets the draft.
    AppConfirmationDialog(
        visible = addListConfirmDiscardOpen,
        title = "Выйти без сохранения?",
        text = "Новая вкладка задач не будет создана.",
        confirmText = "Выйти",
        dismissText = "Остаться",
        tone = AppDialogTone.Destructive,
        onConfirm = { closeAddListDialog() },
        onDismiss = { addListConfirmDiscardOpen = false },
    )

    // Confirms deletion of the list whose close icon was tapped; deleteTargetList being non-null
    // shows it.
    deleteTargetList?.let { targetList ->
        AppConfirmationDialog(
            title = "Удалить вкладку?",
            text = "Вкладка «" + targetList.title + "» и все задачи в ней будут удалены без восстановления.",
            confirmText = "Удалить",
            dismissText = "Отмена",
            tone = AppDialogTone.Destructive,
            onConfirm = {
                deleteTargetList = null
                val remainingLists = lists.filterNot { it.id == targetList.id }
                if (remainingLists.isNotEmpty()) {
                    val nextState = tasksState.copy(lists = remainingLists)
                    localState = nextState
                    // Deleting the selected list selects the first remaining one. The null
                    // editorListId makes the reset effect load that list into the editor.
                    if (selectedListId == targetList.id) {
                        selectedListId = remainingLists.first().id
                        editorListId = null
                    }
                    scope.launch { TasksPrefs.setState(context, nextState) }
                }
            },
            onDismiss = { deleteTargetList = null },
        )
    }

    // Shown while renameListTarget is set; the list captured here is the one that gets saved.
    renameListTarget?.let { targetList ->
        Dialog(onDismissRequest = { requestCloseRenameListDialog() }) {
            Surface(shape = RoundedCornerShape(20.dp), color = chrome.screenBackground) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    OutlinedTextField(
                        value = renameListName,
                        onValueChange = { renameListName = it },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        taskTabColorOptions.forEach { option ->
                            Box(
                                modifier =
                                    Modifier
                                        .size(32.dp)
                                        .background(option.activeColor, CircleShape)
                                        .then(
                                            if (option.id == renameListColor) {
                                                Modifier.border(2.dp, taskTabTextColor, CircleShape)
                                            } else {
                                                Modifier
                                            },
                                        )
                                        .clickable { renameListColor = option.id },
                            )
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                    ) {
                        TextButton(onClick = { requestCloseRenameListDialog() }) { Text("Отмена") }
                        // Saves for the list captured when the dialog opened, matched by id, so
                        // changes made to that list meanwhile keep its position.
                        TextButton(onClick = { saveRenamedTaskList(targetList) }) { Text("Сохранить") }
                    }
                }
            }
        }
    }

    // Shown over the rename dialog when changes would be lost. Confirming closes both dialogs.
    AppConfirmationDialog(
        visible = renameListConfirmDiscardOpen,
        title = "Выйти без сохранения?",
        text = "Изменения вкладки задач будут потеряны.",
        confirmText = "Выйти",
        dismissText = "Остаться",
        tone = AppDialogTone.Destructive,
        onConfirm = { closeRenameListDialog() },
        onDismiss = { renameListConfirmDiscardOpen = false },
    )
}

/**
 * Updates the state holder at once and writes to TasksPrefs in a coroutine, so readers see the new
 * value before the write finishes.
 */
internal fun persistTasksState(
    scope: CoroutineScope,
    tasksState: MutableState<TasksState>,
    context: Context,
    updatedState: TasksState,
) {
    tasksState.value = updatedState
    scope.launch {
        TasksPrefs.setState(context, updatedState)
    }
}

/**
 * Puts the cursor at the end of the title and passes the stored colour through
 * sanitizeTaskTabColorId before putting it in colorState.
 */
internal fun startRenameTaskList(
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

/**
 * Lowers both flags passed in, then resets the name with an empty selection and the colour to
 * "sky", the values requestCloseAddListDialog treats as clean.
 */
internal fun closeAddListDialog(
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

/**
 * The dialog counts as dirty with a non-blank name or a colour other than "sky". A clean dialog
 * closes at once; a dirty one only raises confirmState.
 */
internal fun requestCloseAddListDialog(
    nameState: MutableState<TextFieldValue>,
    colorState: MutableState<String>,
    confirmState: MutableState<Boolean>,
    showAddState: MutableState<Boolean>,
) {
    val isDirty = nameState.value.text.isNotBlank() || colorState.value != "sky"

    if (!isDirty) {
        closeAddListDialog(showAddState, confirmState, nameState, colorState)
    } else {
        confirmState.value = true
    }
}

internal fun closeRenameListDialog(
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

/**
 * With no entry the dialog counts as clean and closes. The title is compared untrimmed, while the
 * stored colour is sanitized before the comparison, so a stored id differing only by sanitizing is
 * not a change.
 */
internal fun requestCloseRenameListDialog(
    entryState: MutableState<TaskListEntry?>,
    titleState: MutableState<TextFieldValue>,
    colorState: MutableState<String>,
    confirmState: MutableState<Boolean>,
) {
    val entry = entryState.value

    val isDirty = entry != null && (
        titleState.value.text != entry.title ||
            colorState.value != sanitizeTaskTabColorId(entry.colorId)
        )

    if (isDirty) {
        confirmState.value = true
    } else {
        closeRenameListDialog(entryState, confirmState, titleState, colorState)
    }
}

/**
 * Returns without changes when only one list exists or the entry is not found. If the removed list
 * was selected, the list that moves into its index is selected, or the new last list when the last
 * one was removed: for [A, B, C], removing A selects B and removing C also selects B.
 */
internal fun deleteTaskList(
    list: List<TaskListEntry>,
    state: TasksState,
    selectedListId: MutableState<String>,
    editorListId: MutableState<String?>,
    scope: CoroutineScope,
    tasksState: MutableState<TasksState>,
    context: Context,
    entry: TaskListEntry,
) {
    if (list.size <= 1) return

    val removedIndex = list.indexOfFirst { it.id == entry.id }
    if (removedIndex == -1) return

    val updatedLists = list.filterNot { it.id == entry.id }
    if (updatedLists.isEmpty()) return

    if (selectedListId.value == entry.id) {
        selectedListId.value = updatedLists[removedIndex.coerceAtMost(updatedLists.lastIndex)].id
        editorListId.value = null
    }

    persistTasksState(
        scope = scope,
        tasksState = tasksState,
        context = context,
        updatedState = state.copy(lists = updatedLists),
    )
}

/**
 * Offsets shorter than swipeThreshold in either direction are ignored. A negative offset selects
 * the next list and a positive one the previous list. At either end getOrNull returns null and
 * nothing changes. Focus and the keyboard are cleared before switching.
 */
internal fun selectAdjacentListBySwipe(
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

/**
 * Marks the keyboard as not collapsed and bumps the counter first, so the new request carries a
 * key that no earlier request had.
 */
internal fun requestFocus(
    keyboardCollapsed: MutableState<Boolean>,
    focusCounter: MutableLongState,
    focusRequest: MutableState<TaskFocusRequest?>,
    target: TaskFocusTarget,
) {
    keyboardCollapsed.value = false
    focusCounter.longValue += 1L
    focusRequest.value = TaskFocusRequest(target.itemId, focusCounter.longValue)
}

/**
 * Clears any pending focus request and target, marks the keyboard as collapsed, drops focus, hides
 * the keyboard, and bumps collapseCounter so an effect keyed on it runs again.
 */
internal fun requestKeyboardCollapseAfterListUpdate(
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

/**
 * Runs the same steps as requestKeyboardCollapseAfterListUpdate, under a name meant for UI
 * actions.
 */
internal fun collapseKeyboardForUiAction(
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

/**
 * Normalizes the rows, writes them into both state holders and saves in the background. Focus is
 * requested only if the target row survives normalization, so no request names a row that is gone.
 */
internal fun persistEditorItems(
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

    target?.takeIf { focus ->
        normalizedItems.any { it.id == focus.itemId }
    }?.let { focus ->
        requestFocus(keyboardCollapsed, focusCounter, focusRequest, focus)
    }

    scope.launch {
        TasksPrefs.setState(context, updatedState)
    }
}

/**
 * focusLastItem defaults to false here, so a caller must ask for the last row to be focused;
 * otherwise any pending target is cleared.
 */
internal fun initializeEditorFor(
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
        mappedItems.lastOrNull()?.let { TaskFocusTarget(it.id, it.value.text.length) }
    } else {
        null
    }
}

/**
 * Returns for an out-of-range index or a blank row. Otherwise it collapses the keyboard, stores
 * the list reordered by withToggled without a focus target, then runs the collapse steps again, so
 * collapseCounter rises by two per toggle.
 */
internal fun handleCheckboxToggle(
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
    val item = editorItems.value.getOrNull(it) ?: return

    // Blank items can't be toggled
    if (item.value.text.isBlank()) return

    requestKeyboardCollapseAfterListUpdate(
        manager = manager,
        controller = controller,
        focusRequest = focusRequest,
        focusTargetState = focusTargetState,
        focusSuppressed = focusSuppressed,
        keyboardCollapsed = keyboardCollapsed,
        collapseCounter = collapseCounter,
    )

    val newItems = editorItems.value.withToggled(it, isChecked)

    persistEditorItems(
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

    requestKeyboardCollapseAfterListUpdate(
        manager = manager,
        controller = controller,
        focusRequest = focusRequest,
        focusTargetState = focusTargetState,
        focusSuppressed = focusSuppressed,
        keyboardCollapsed = keyboardCollapsed,
        collapseCounter = collapseCounter,
    )
}

/** The list with the row at [index] checked or unchecked and moved to its place. */
internal fun List<EditableTaskItem>.withToggled(index: Int, isChecked: Boolean): List<EditableTaskItem> {
    // index must be within bounds; newItems[index] throws otherwise.
    val newItems = toMutableList()
    newItems[index] = newItems[index].copy(isChecked = isChecked)

    // --- Re-ordering Logic ---
    // Move the item to the correct position based on its new checked state.
    val movedItem = newItems.removeAt(index)

    if (isChecked) {
        // The item is now checked.
        // Insert it at the index equal to the number of other checked items.
        val finalCheckedPlacement = newItems.count { it.isChecked }
        // Coerce to a valid insertion range [0, size] to prevent out-of-bounds errors.
        val insertionIndex = finalCheckedPlacement.coerceIn(0, newItems.size)
        // With [A✓, B, C, D] and C checked, one checked row remains after C is removed, so C is
        // inserted at index 1, giving [A✓, C✓, B, D].
        newItems.add(insertionIndex, movedItem)
    } else {
        // The item is now unchecked.
        // Put it in front of the first blank row, or at the end if there is none.
        val firstBlankIndex = newItems.indexOfFirst { it.value.text.isBlank() }
        val insertionIndex = if (firstBlankIndex == -1) newItems.size else firstBlankIndex
        // With [A✓, B, ""] and A unchecked, the first blank row is at 1 after removal, giving [B,
        // A, ""].
        newItems.add(insertionIndex, movedItem)
    }
    return newItems
}

/**
 * Each tab selects its list on click and opens its own menu on long click. One state holds the
 * entry whose menu is open, so at most one menu shows. Rename and delete are passed to the caller,
 * and delete is disabled while only one list exists.
 */
@Composable
internal fun TaskTabsRow(
    lists: List<TaskListEntry>,
    selectedListId: String,
    onSelectList: (String) -> Unit,
    onRenameList: (TaskListEntry) -> Unit,
    onDeleteList: (TaskListEntry) -> Unit,
    onAddClick: () -> Unit
) {
    val colors = AppChromeTheme.colors
    // Tab whose context menu is currently open, if any
    val menuListId = remember { mutableStateOf<TaskListEntry?>(null) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.spacedBy(0.dp),
        verticalAlignment = Alignment.Top
    ) {
        lists.forEach { list ->
            val isSelected = list.id == selectedListId
            // Goes through taskTabColorOption, so an unknown colour id gets the first option.
            val colorOption = taskTabColorOption(list.colorId)
            // The background animates between the inactive and active colour when the selection
            // changes.
            val backgroundColor by animateColorAsState(
                targetValue = if (isSelected) colorOption.activeColor else colorOption.inactiveColor,
                label = "taskTabColor"
            )
            Box {
                Surface(
                    modifier = Modifier.combinedClickable(
                        onClick = { onSelectList(list.id) },
                        onLongClick = { menuListId.value = list }
                    ),
                    shape = RoundedCornerShape(0.dp),
                    color = backgroundColor,
                    contentColor = taskTabTextColor
                ) {
                    Text(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                        text = list.title,
                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                        color = taskTabTextColor
                    )
                }
                // The menu opens for the tab whose id matches, so it stays with the same tab even
                // if the entry object is replaced by an equal-id copy.
                DropdownMenu(
                    expanded = menuListId.value?.id == list.id,
                    onDismissRequest = { menuListId.value = null },
                    containerColor = colors.menuSurface
                ) {
                    DropdownMenuItem(
                        text = { Text(text = "Переименовать", color = AppChromeTheme.colors.primaryText) },
                        onClick = {
                            menuListId.value = null
                            onRenameList(list)
                        }
                    )
                    DropdownMenuItem(
                        text = { Text(text = "Удалить", color = AppChromeTheme.colors.primaryText) },
                        enabled = lists.size > 1,
                        onClick = {
                            menuListId.value = null
                            onDeleteList(list)
                        }
                    )
                }
            }
        }
        // The add button sits at the end of the scrolling row, after the last tab.
        Surface(
            modifier = Modifier.clickable(onClick = onAddClick),
            shape = RoundedCornerShape(0.dp),
            color = colors.surface
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 13.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = colors.iconTint
                )
                Text(
                    text = "Добавить",
                    color = colors.primaryText,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/**
 * Same dark text colour, used by the colour picker for its content and check mark.
 */
private val TaskTabTextColor = Color(0xFF1C1C1C)

// Dropdown menu content for a task tab: closes the menu, then runs the chosen action.
@Composable
private fun ColumnScope.taskTabMenuItems(
    tab: TaskListEntry,
    localEntries: List<TaskListEntry>,
    allowEditSelected: (TaskListEntry) -> Unit,
    allowDeleteSelected: (TaskListEntry) -> Unit,
    menuTabState: MutableState<TaskListEntry?>
) {
    // Closes the menu before calling back with the tab.
    DropdownMenuItem(
        text = { Text(text = "Редактировать", color = AppChromeTheme.colors.primaryText) },
        onClick = {
            menuTabState.value = null
            allowEditSelected(tab)
        }
    )
    // The last remaining tab cannot be deleted
    val canDelete = localEntries.size > 1
    DropdownMenuItem(
        text = { Text(text = "Удалить", color = AppChromeTheme.colors.primaryText) },
        onClick = {
            menuTabState.value = null
            allowDeleteSelected(tab)
        },
        enabled = canDelete
    )
}

/**
 * Sanitizes the incoming id first, so an unknown id marks whichever option sanitizeTaskTabColorId
 * returns as selected. The selected swatch gets a 2dp border in its active colour and a check
 * mark; the others get a faint 1dp border.
 */
@Composable
internal fun TaskTabColorPicker(
    selectedColorId: String,
    onColorSelected: (String) -> Unit
) {
    val colors = AppChromeTheme.colors
    val selectedId = sanitizeTaskTabColorId(selectedColorId)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = "Цвет вкладки",
            style = MaterialTheme.typography.bodyMedium,
            color = colors.primaryText
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            taskTabColorOptions.forEach { option ->
                val selected = option.id == selectedId
                Surface(
                    modifier = Modifier
                        .size(38.dp)
                        .clickable { onColorSelected(option.id) },
                    shape = RoundedCornerShape(8.dp),
                    color = option.inactiveColor,
                    contentColor = TaskTabTextColor,
                    border = BorderStroke(
                        width = if (selected) 2.dp else 1.dp,
                        color = if (selected) option.activeColor else colors.secondaryText.copy(alpha = 0.35f)
                    )
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        if (selected) {
                            Icon(
                                imageVector = Icons.Default.Check,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = TaskTabTextColor
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lays out one TaskChecklistRow per item, keyed by id, and owns the drag state: which row is being
 * dragged and how far it has moved since its last step. Rows report back by index or id, and the
 * caller decides what to change.
 */
@Composable
internal fun TaskChecklistEditor(
    items: List<EditableTaskItem>,
    listState: androidx.compose.foundation.lazy.LazyListState,
    request: TaskFocusRequest?,
    textFieldsCanFocus: Boolean,
    onItemValueChange: (Int, TextFieldValue, TextFieldValue) -> Unit,
    onToggleChecked: (Int, Boolean) -> Unit,
    onReorderItem: (String, Int) -> Unit,
    onEmptyBackspace: (Int) -> Unit,
    onMoveToEmptyTask: () -> Unit,
    onCollapseKeyboard: () -> Unit,
    onTaskFocusChange: (Boolean) -> Unit,
) {
    val density = LocalDensity.current
    val imeBottom = WindowInsets.ime.asPaddingValues().calculateBottomPadding()
    // Leave room below the last row for the keyboard plus some extra space.
    val bottomPadding = maxOf(12.dp, imeBottom + 80.dp)
    // Used as the drag step: each 42dp of vertical drag moves the dragged row by one place.
    val autoScrollStepPx = with(density) { 42.dp.toPx() }
    val draggingItemId = remember { mutableStateOf<String?>(null) }
    // Drag distance left over after the last whole step; the start and end actions reset it.
    val dragOffsetY = remember { mutableFloatStateOf(0f) }
    // A drag gesture outlives recompositions, so it calls the latest reorder handler.
    val currentOnReorderItem by rememberUpdatedState(onReorderItem)

    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp, 12.dp, 12.dp, bottomPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Rows are keyed by item id, so a row keeps its focus requester and remembered state when
        // rows are reordered.
        itemsIndexed(items, key = { _, item -> item.id }) { index, item ->
            TaskChecklistRow(
                // A long press on a filled row starts a drag; each row height moved shifts it by one.
                modifier = Modifier.taskItemDragModifier(
                    itemId = item.id,
                    canDrag = item.value.text.isNotBlank(),
                    isDragging = draggingItemId.value == item.id,
                    dragStepPx = autoScrollStepPx,
                    accumulatedDragY = DragYReader(dragOffsetY),
                    onAccumulatedDragYChange = DragYWriter(dragOffsetY),
                    onDragStart = DragStartAction(item, onCollapseKeyboard, draggingItemId, dragOffsetY),
                    onMove = ReorderAction({ id, offset -> currentOnReorderItem(id, offset) }, item),
                    onDragEnd = ClearDragAction(draggingItemId, dragOffsetY),
                ),
                item = item,
                // Only the row the request names takes focus.
                request = request?.takeIf { it.itemId == item.id },
                textFieldsCanFocus = textFieldsCanFocus,
                onValueChange = { title, description ->
                    onItemValueChange(index, title, description)
                },
                onCheckedChange = { checked ->
                    onToggleChecked(index, checked)
                },
                onEmptyBackspace = {
                    onEmptyBackspace(index)
                },
                onMoveToEmptyTask = onMoveToEmptyTask,
                onCollapseKeyboard = onCollapseKeyboard,
                onFocusChange = onTaskFocusChange,
            )
        }
    }
}

/**
 * Owns the row's FocusRequester and focus flag. The row takes focus and shows the keyboard when a
 * request addressed to it arrives, and draws checked text in the secondary colour.
 */
@Composable
internal fun TaskChecklistRow(
    modifier: Modifier = Modifier,
    item: EditableTaskItem,
    request: TaskFocusRequest?,
    textFieldsCanFocus: Boolean,
    onValueChange: (TextFieldValue, TextFieldValue) -> Unit,
    onCheckedChange: (Boolean) -> Unit,
    onEmptyBackspace: () -> Unit,
    onMoveToEmptyTask: () -> Unit,
    onCollapseKeyboard: () -> Unit,
    onFocusChange: (Boolean) -> Unit,
) {
    val colors = AppChromeTheme.colors
    val requester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Tracks whether the row's text field is focused; the tap detector in the content is keyed on
    // it.
    val showDescription = remember { mutableStateOf(false) }
    // Animates the text colour between primary and secondary when the row is checked or unchecked.
    val primaryTextColor = animateColorAsState(
        targetValue = if (item.isChecked) colors.secondaryText else colors.primaryText,
        label = "taskTextColor",
    )
    val placeholderColor = colors.secondaryText.copy(alpha = 0.72f)

    // Focus this row and show the keyboard whenever a new focus request arrives.
    LaunchedEffect(request?.requestKey) {
        // A null request, which every row other than the target receives, does nothing.
        request?.let {
            requester.requestFocus()
            keyboardController?.show()
        }
    }

    Surface(
        modifier = modifier.fillMaxWidth(),
        color = Color.Transparent,
    ) {
        TaskChecklistRowContent(
            item = item,
            onTextChange = { row, next -> taskChecklistRowTextChanged(onValueChange, row, next) },
            onFocusChange = { taskChecklistRowFocusChanged(onFocusChange, showDescription, it) },
            onPress = onCollapseKeyboard,
            onDone = onMoveToEmptyTask,
            onDeleteEmpty = onEmptyBackspace,
            placeholderColor = placeholderColor,
            isFocused = showDescription,
            rowTextColor = primaryTextColor,
            canFocus = textFieldsCanFocus,
            requester = requester,
            onCheckedChange = onCheckedChange,
            colors = colors
        )
    }
}

// Content of a single editable checklist row: the checkbox, the focusable text field
// and the placeholder shown while the text is empty.
@Composable
private fun TaskChecklistRowContent(
    item: EditableTaskItem,
    onTextChange: (EditableTaskItem, TextFieldValue) -> Unit,
    onFocusChange: (FocusState) -> Unit,
    onPress: () -> Unit,
    onDone: () -> Unit,
    onDeleteEmpty: () -> Unit,
    placeholderColor: Color,
    isFocused: MutableState<Boolean>,
    rowTextColor: State<Color>,
    canFocus: Boolean,
    requester: FocusRequester,
    onCheckedChange: (Boolean) -> Unit,
    colors: AppChromeColors
) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 0.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Lowers the minimum touch size to 32dp, so the checkbox does not pad the row out
                // to Material's default 48dp.
                CompositionLocalProvider(
                    LocalMinimumInteractiveComponentSize provides 32.dp
                ) {
                    // Disabled while the text is blank, the same rule the toggle handlers apply.
                    Checkbox(
                        checked = item.isChecked,
                        onCheckedChange = onCheckedChange,
                        modifier = Modifier.size(32.dp),
                        enabled = item.value.text.isNotBlank(),
                        colors = CheckboxDefaults.colors(
                            checkedColor = colors.iconTint,
                            uncheckedColor = colors.secondaryText,
                            checkmarkColor = colors.surface,
                            disabledUncheckedColor = colors.secondaryText.copy(alpha = 0.35f)
                        )
                    )
                }

                BasicTextField(
                    value = item.value,
                    onValueChange = { newValue ->
                        onTextChange(item, newValue)
                    },
                    modifier = Modifier
                        .weight(1f)
                        .focusProperties {
                            // Follows textFieldsCanFocus, which is false while a keyboard collapse
                            // is running.
                            this.canFocus = canFocus
                        }
                        .focusRequester(requester)
                        .onFocusChanged { focusState ->
                            onFocusChange(focusState)
                            isFocused.value = focusState.isFocused
                        }
                        .pointerInput(
                            item.id,
                            item.value.text,
                            isFocused.value
                        ) {
                            // Restarts when the id, text or focus flag changes. Each press on the
                            // field first calls onPress, which is the collapse callback, and then
                            // waits for release.
                            detectTapGestures(
                                onPress = {
                                    onPress()
                                    awaitRelease()
                                }
                            )
                        }
                        .onPreviewKeyEvent { keyEvent ->
                            if (keyEvent.type != KeyEventType.KeyDown) {
                                // Only key-down events are handled, so each key press acts once.
                                return@onPreviewKeyEvent false
                            }

                            when (keyEvent.key) {
                                // Enter from a hardware keyboard moves to an empty row, the same
                                // as every IME action below.
                                Key.Enter, Key.NumPadEnter -> {
                                    onDone()
                                    true
                                }

                                // Backspace on an empty row removes it
                                Key.Backspace -> {
                                    // Only a truly empty row is removed; in a row holding only
                                    // spaces, Backspace edits the text as usual.
                                    if (item.value.text.isEmpty()) {
                                        onDeleteEmpty()
                                        true
                                    } else {
                                        false
                                    }
                                }

                                else -> false
                            }
                        },
                    textStyle = MaterialTheme.typography.bodyLarge.merge(
                        TextStyle(
                            color = rowTextColor.value,
                            textDecoration = if (item.isChecked) TextDecoration.LineThrough else TextDecoration.None
                        )
                    ),
                    keyboardOptions = KeyboardOptions.Default.copy(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(
                        onDone = { onDone() },
                        onGo = { onDone() },
                        onNext = { onDone() },
                        onSend = { onDone() }
                    ),
                    decorationBox = { innerTextField ->
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 4.dp, vertical = 2.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The placeholder is drawn beneath the inner field, and only while the
                            // text is empty.
                            if (item.value.text.isEmpty()) {
                                Text(
                                    text = "Новая задача",
                                    color = placeholderColor,
                                    style = MaterialTheme.typography.bodyLarge
                                )
                            }
                            innerTextField()
                        }
                    }
                )

            }

}

/**
 * Adapts the content's (item, next) callback to the row's (previous, next) form by reading the
 * previous value from the item.
 */
private fun taskChecklistRowTextChanged(
    onValueChange: (TextFieldValue, TextFieldValue) -> Unit,
    item: EditableTaskItem,
    nextValue: TextFieldValue,
) {
    // Passes the previous value together with the new one
    onValueChange(item.value, nextValue)
}

/**
 * Updates the row's focus flag and forwards the focus boolean; the content writes the same flag
 * again right after calling this.
 */
private fun taskChecklistRowFocusChanged(
    onFocusChanged: (Boolean) -> Unit,
    hasFocusState: MutableState<Boolean>,
    focusState: FocusState,
) {
    hasFocusState.value = focusState.isFocused
    onFocusChanged(focusState.isFocused)
}

/**
 * Returns rows that cannot be dragged unchanged. A long press starts the drag; each move adds to
 * the leftover offset and emits one step per full dragStepPx, keeping the remainder. With a 100px
 * step, a leftover of 30 plus a move of 180 gives 210: two steps of +1 and 10px left. Exactly 100
 * gives no step because the comparison is strict. Cancel is handled like end.
 */
internal fun Modifier.taskItemDragModifier(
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

/**
 * Draws vertical and horizontal lines every 24dp, starting at 0 and including an edge that falls
 * exactly on a step. A width of 100px with 24px spacing gives lines at 0, 24, 48, 72 and 96.
 */
internal fun Modifier.notebookGridBackground(): Modifier {
    return this.drawBehind {
        val lineColor = Color(0xFF9E8E58).copy(alpha = 0.22f)
        val spacing = 24.dp.toPx()
        val strokeWidth = 1.dp.toPx()

        var x = 0f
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

/**
 * Normalizes the stored items first, then wraps each with the cursor at the end of its text, so
 * "bread" gets cursor 5.
 */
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

/**
 * Drops cursor and selection; only id, text and checked state are kept.
 */
private fun List<EditableTaskItem>.toPersistedItems(): List<TaskItem> {
    return map { item ->
        TaskItem(
            id = item.id,
            text = item.value.text,
            isChecked = item.isChecked,
        )
    }
}

/**
 * Trims every row and drops empty ones. For title "Shop" with " A " checked, "B" open and a blank
 * row, the result is "Shop", a blank line, the done heading, "- A", a blank line, the pending
 * heading and "- B", with no trailing newline.
 */
internal fun buildTaskListText(title: String, items: List<EditableTaskItem>): String {
    val normalizedItems = items
        .map { item -> item.copy(value = item.value.copy(text = item.value.text.trim())) }
        .filter { item -> item.value.text.isNotEmpty() }

    // With no non-empty rows, the title is left out as well and the result is empty.
    if (normalizedItems.isEmpty()) return ""

    val doneItems = normalizedItems.filter { it.isChecked }
    val pendingItems = normalizedItems.filterNot { it.isChecked }

    return buildString {
        append(title)
        append('\n')

        // Headings are used only when both groups exist. Otherwise the rows are listed in their
        // original order without headings.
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

/**
 * Sanitizes the id first, and still falls back to the first option if nothing matches.
 */
private fun taskTabColorOption(colorId: String): TaskTabColorOption {
    val sanitizedId = sanitizeTaskTabColorId(colorId)
    return taskTabColorOptions.firstOrNull { option -> option.id == sanitizedId }
        ?: taskTabColorOptions.first()
}

/**
 * Reports the keyboard as visible if any of three signals says so: root window insets read on each
 * global layout, a large shrink of the visible frame, or the Compose ime inset. The listener is
 * removed when the view changes or leaves composition.
 */
@Composable
private fun tasksImeVisibleCompat(): Boolean {
    val view = LocalView.current
    val insetsVisible = remember { mutableStateOf(false) }
    val globalLayoutVisible = remember { mutableStateOf(false) }

    DisposableEffect(view) {
        val insetsListenerView = view

        val bounds = Rect()
        val rootView = view.rootView
        // Reads the IME insets on each layout, with a fallback that treats a large shrink of the
        // visible frame as an open keyboard
        val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            insetsVisible.value =
                ViewCompat.getRootWindowInsets(insetsListenerView)?.isVisible(WindowInsetsCompat.Type.ime()) == true
            rootView.getWindowVisibleDisplayFrame(bounds)
            val heightDiff = rootView.height - bounds.height()
            // The threshold is 15% of the root height but at least 120px: a 2000px root needs a
            // shrink of more than 300px, and a 600px root more than 120px.
            val threshold = maxOf((rootView.height * 0.15f).toInt(), 120)
            globalLayoutVisible.value = heightDiff > threshold
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)

        onDispose {
            view.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        }
    }

    val systemImeVisible = WindowInsets.ime.asPaddingValues().calculateBottomPadding() > 0.dp
    return insetsVisible.value || globalLayoutVisible.value || systemImeVisible
}

/**
 * Runs the rows through normalizeTaskItems, then restores editor state. A row whose text is
 * unchanged and is not the focus target keeps its old TextFieldValue, selection included. Other
 * rows get a new value with the cursor at the preferred position, the old selection end or the
 * text end, each clamped to the text length. A preferred cursor of 9 on "milk" becomes 4.
 */
private fun normalizeEditableTaskItems(
    rawItems: List<EditableTaskItem>,
    preferredFocus: TaskFocusTarget? = null,
): List<EditableTaskItem> {
    val nextItemsById = rawItems.associateBy { it.id }
    val normalizedItems = normalizeTaskItems(rawItems.toPersistedItems())

    return normalizedItems.mapIndexed { index, item ->
        val previousItem = nextItemsById[item.id]
        val targetCursor = when {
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
                previousItem.value
            }
        )
    }
}

/**
 * Normalizes and replaces the items only for the list with listId; all other lists are kept as
 * they are.
 */
private fun TasksState.withUpdatedListItems(listId: String, items: List<TaskItem>): TasksState {
    return copy(
        lists = lists.map { entry ->
            if (entry.id == listId) {
                entry.copy(items = normalizeTaskItems(items))
            } else {
                entry
            }
        }
    )
}

/**
 * Turns CRLF and lone CR into newlines and no-break spaces into spaces, then trims. Blank input
 * gives an empty list. Each piece goes through cleanChecklistLine, and empty results are dropped.
 */
internal fun parsePastedChecklistItems(rawText: String): List<String> {
    val normalized = rawText
        .replace("\r\n", "\n")
        .replace('\r', '\n')
        .replace('\u00A0', ' ')
        .trim()

    if (normalized.isEmpty()) return emptyList()
    return normalized
        .split(*charArrayOf())
        .map { line -> cleanChecklistLine(line) }
        .filter { it.isNotEmpty() }
}

/**
 * Trims the line, applies the replacements in order, and trims the result again.
 */
private fun cleanChecklistLine(rawLine: String): String {
    val trimmed = rawLine.trim().trimStart(*charArrayOf())
    val withoutLeadingMarkers = trimmed
        .replace(Regex(""), "")
        .replace(Regex(""), "")
        .replace(Regex(""), "")
        .replace(Regex(""), "")
    return withoutLeadingMarkers
        .replace(Regex(""), " ")
        .trim()
}
