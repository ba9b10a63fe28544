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

/**
 * Names are what gets stored as a list's tabColor. The first entry doubles as the fallback for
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
 * Tab text uses one fixed dark colour, because tab backgrounds are always these light colours
 * regardless of theme.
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
    // Screens 740dp tall or shorter count as compact for hiding the banner while the keyboard
    // shows.
    val compactScreen = configuration.screenHeightDp <= 740
    val isImeVisible = tasksImeVisibleCompat()
    val persistedState by TasksPrefs.stateFlow(context).collectAsState(initial = null)
    var localState by remember { mutableStateOf<TasksState?>(null) }
    var selectedListId by remember { mutableStateOf("task_list_quick") }
    var editorListId by remember { mutableStateOf<String?>(null) }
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
    var focusRequest by remember { mutableStateOf<TaskFocusRequest?>(null) }
    var focusRequestCounter by remember { mutableLongStateOf(0L) }
    var keyboardCollapseRequest by remember { mutableLongStateOf(0L) }
    var textFieldsEnabled by remember { mutableStateOf(true) }
    var suppressHiddenEditorImePadding by remember { mutableStateOf(false) }
    var pendingInitialEditorFocus by remember { mutableStateOf<TaskFocusTarget?>(null) }
    var scheduledRemovalId by remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    // Seeds localState from storage only once, on the first non-null emission. After that,
    // in-screen edits in localState take precedence and later persisted emissions are ignored.
    LaunchedEffect(persistedState) {
        if (localState == null && persistedState != null) {
            localState = persistedState
        }
    }
    val stateReady = localState != null || persistedState != null
    // Until storage emits, the screen renders defaultTasksState(), but stateReady stays false so
    // the editor effects do not initialize from it.
    val tasksState = localState ?: persistedState ?: defaultTasksState()
    val lists = tasksState.lists
    // When the selected id no longer exists, for example after a delete or on first load,
    // selection falls back to the first list or to the default quick-list id.
    LaunchedEffect(lists) {
        if (lists.none { it.id == selectedListId }) {
            selectedListId = lists.firstOrNull()?.id ?: "task_list_quick"
        }
    }
    // Relies on lists never being empty. The delete flow below always keeps at least one list.
    val selectedList = lists.firstOrNull { it.id == selectedListId } ?: lists.first()
    // On compact screens (height of 740dp or less) the banner is hidden while the keyboard is up,
    // to free vertical space.
    val showAds = StoreFeatures.shouldShowAds && (!compactScreen || !isImeVisible)

    // The increasing counter makes every request key unique, so asking again for the same item and
    // cursor still re-triggers the keyed effects. imePadding is suppressed while a programmatic
    // focus is in flight.
    fun requestFocus(target: TaskFocusTarget) {
        suppressHiddenEditorImePadding = true
        focusRequestCounter += 1
        focusRequest = TaskFocusRequest(target.itemId, target.cursor, focusRequestCounter)
    }

    // Writes nextItems into the currently selected list only. localState and editorItems are
    // updated synchronously before the store write is launched, so the UI never waits on
    // persistence.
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
        // Each call launches its own write, so every keystroke routed here starts a separate save
        // of the whole state.
        scope.launch { TasksPrefs.setState(context, nextTasksState) }
    }

    // Focus and keyboard are dropped first so no field stays focused on a row that is about to
    // disappear.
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
        // Fields stay disabled so none can regain focus until the collapse effect re-enables them.
        textFieldsEnabled = false
        // Bumping this counter is what triggers the collapse effect; its value has no other
        // meaning.
        keyboardCollapseRequest += 1
    }

    fun closeAddListDialog() {
        addListDialogOpen = false
        addListConfirmDiscardOpen = false
        newListName = TextFieldValue("")
        newListTabColor = "sky"
    }

    // A draft exists when the name has non-blank text or a colour other than the default "sky" was
    // picked. Whitespace alone does not count.
    fun hasAddListDraft(): Boolean = newListName.text.trim().isNotEmpty() || newListTabColor != "sky"

    fun requestCloseAddListDialog() {
        if (hasAddListDraft()) {
            addListConfirmDiscardOpen = true
        } else {
            closeAddListDialog()
        }
    }

    // A blank or whitespace-only name does nothing and the dialog stays open. The new list gets a
    // random UUID id and becomes selected, which triggers the editor reset effect.
    fun createTaskList() {
        val trimmedName = newListName.text.trim()
        if (trimmedName.isEmpty()) return
        val nextList =
            TaskListEntry(
                id = UUID.randomUUID().toString(),
                title = trimmedName,
                items = emptyList(),
                tabColor = newListTabColor,
            )
        val nextState = tasksState.copy(lists = tasksState.lists + nextList)
        localState = nextState
        selectedListId = nextList.id
        closeAddListDialog()
        scope.launch { TasksPrefs.setState(context, nextState) }
    }

    fun openRenameListDialog(listEntry: TaskListEntry) {
        renameListTarget = listEntry
        renameListName = TextFieldValue(listEntry.title)
        // A list with no stored colour is edited as "sky".
        renameListColor = listEntry.tabColor ?: "sky"
    }

    fun hasRenameListChanges(): Boolean {
        val originalList = renameListTarget ?: return false
        // The name is compared trimmed, so adding only surrounding spaces is not a change. A null
        // stored colour equals "sky".
        return renameListName.text.trim() != originalList.title || renameListColor != (originalList.tabColor ?: "sky")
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

    // A blank trimmed name leaves the dialog open without saving. The saved title is the trimmed
    // text.
    fun saveRenamedTaskList(originalList: TaskListEntry) {
        val trimmedName = renameListName.text.trim()
        if (trimmedName.isEmpty()) return
        val updatedLists =
            tasksState.lists.map { entry ->
                if (entry.id == originalList.id) {
                    entry.copy(title = trimmedName, tabColor = renameListColor)
                } else {
                    entry
                }
            }
        val nextState = tasksState.copy(lists = updatedLists)
        localState = nextState
        closeRenameListDialog()
        scope.launch { TasksPrefs.setState(context, nextState) }
    }

    // Loads the list into the editor. With initial focus requested, the cursor is set at the end
    // of the last item. An empty list leaves no pending focus.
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
        val pendingFocus = pendingInitialEditorFocus ?: return@LaunchedEffect
        if (!stateReady || editorListId != selectedList.id) return@LaunchedEffect
        // Two frames pass so the LazyColumn has composed the new rows before indexOfFirst and
        // scrolling.
        awaitFrame()
        awaitFrame()
        val targetIndex = editorItems.indexOfFirst { it.id == pendingFocus.itemId }
        // Rechecked after the waits because the selected list or editor items may have changed
        // meanwhile.
        if (targetIndex < 0 || editorListId != selectedList.id) return@LaunchedEffect
        // Scrolls so the target sits about two rows below the top. For example, index 5 scrolls to
        // 3, and indexes 0 to 2 scroll to 0.
        listState.scrollToItem((targetIndex - 2).coerceAtLeast(0))
        awaitFrame()
        requestFocus(TaskFocusTarget(pendingFocus.itemId, pendingFocus.cursor))
        pendingInitialEditorFocus = null
    }
    // The editor is rebuilt only when the selected list changes or its stored items differ from
    // the editor's items after both are normalized. The editor's own writes come back through
    // selectedList.items with matching content, so typing does not re-run initializeEditorFor,
    // which would reset cursors and focus.
    LaunchedEffect(stateReady, selectedList.id, selectedList.items) {
        if (!stateReady) return@LaunchedEffect
        val needsReset =
            editorListId != selectedList.id ||
                editorItems.toPersistedItems().normalizeTaskItems() !=
                selectedList.items.normalizeTaskItems()
        if (needsReset) {
            initializeEditorFor(selectedList)
        }
    }
    // Keyed on requestKey rather than the request object, so each new request scrolls even when it
    // targets the same item.
    LaunchedEffect(focusRequest?.requestKey) {
        val requestedFocus = focusRequest ?: return@LaunchedEffect
        val targetIndex = editorItems.indexOfFirst { it.id == requestedFocus.itemId }
        if (targetIndex >= 0) {
            listState.animateScrollToItem((targetIndex - 2).coerceAtLeast(0))
        }
    }
    // Skips the initial 0 so nothing is cleared on first composition.
    LaunchedEffect(keyboardCollapseRequest) {
        if (keyboardCollapseRequest == 0L) return@LaunchedEffect
        // Focus is cleared and the keyboard hidden on three consecutive frames. The text fields
        // are re-enabled after the second pass, and the third pass runs after that.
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
    // Removal is deferred one frame out of the key handler instead of mutating editorItems inside
    // onPreviewKeyEvent.
    LaunchedEffect(scheduledRemovalId) {
        val targetId = scheduledRemovalId ?: return@LaunchedEffect
        awaitFrame()
        val index = editorItems.indexOfFirst { it.id == targetId }
        if (index >= 0) {
            val nextItems =
                editorItems.toMutableList().apply {
                    removeAt(index)
                }
            // Focus moves to the previous row, or to the new first row when row 0 was removed.
            // Example: removing index 3 focuses index 2. When the last remaining row is removed,
            // the index coerces to -1, getOrNull gives null and no focus is requested.
            val nextFocusItem = nextItems.getOrNull((index - 1).coerceAtLeast(0).coerceAtMost(nextItems.lastIndex))
            persistEditorItems(
                nextItems = nextItems,
                nextFocus = nextFocusItem?.let { TaskFocusTarget(it.id, it.value.text.length) },
            )
        }
        // Cleared so scheduling the same id again changes the key and re-runs this effect.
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
                            DropdownMenuItem(
                                text = { Text("Копировать") },
                                onClick = {
                                    menuExpanded = false
                                    clipboardManager.setText(AnnotatedString(editorItems.joinToString("\n") { it.value.text }))
                                },
                            )
                            // The keyboard is collapsed before the confirmation opens, so no field
                            // keeps focus behind the dialog.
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
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                items(lists, key = { it.id }) { listEntry ->
                    val isSelected = listEntry.id == selectedList.id
                    // An unknown or null colour name falls back to the first option.
                    val tabOption = taskTabColorOptions.firstOrNull { it.name == listEntry.tabColor } ?: taskTabColorOptions.first()
                    Row(
                        modifier =
                            Modifier
                                .background(
                                    if (isSelected) tabOption.selectedColor else tabOption.color,
                                    RoundedCornerShape(16.dp),
                                )
                                .pointerInput(listEntry.id) {
                                    // The keyboard is collapsed before switching tabs, so focus
                                    // does not stay on a row of the previous list.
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
                        // The close icon appears only on the selected tab and only while more than
                        // one list exists, so the last list cannot be deleted.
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
            LazyColumn(
                state = listState,
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            ) {
                items(editorItems, key = { it.id }) { item ->
                    val focusRequester = remember { FocusRequester() }
                    val request = focusRequest
                    // Every row watches the same requestKey, but only the row whose id matches
                    // takes focus.
                    LaunchedEffect(request?.requestKey) {
                        if (request != null && request.itemId == item.id) {
                            focusRequester.requestFocus()
                        }
                    }
                    BasicTextField(
                        value = item.value,
                        onValueChange = { newValue ->
                            val nextItems = editorItems.map { if (it.id == item.id) it.copy(value = newValue) else it }
                            persistEditorItems(nextItems)
                        },
                        enabled = textFieldsEnabled,
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 6.dp)
                                .focusRequester(focusRequester)
                                .onPreviewKeyEvent { event ->
                                    // Backspace in an empty row removes that row.
                                    if (event.type == KeyEventType.KeyDown && event.key == Key.Backspace && item.value.text.isEmpty()) {
                                        scheduledRemovalId = item.id
                                        true
                                    } else {
                                        false
                                    }
                                },
                    )
                }
                item {
                    IconButton(
                        onClick = {
                            val newItem = EditableTaskItem(UUID.randomUUID().toString(), TextFieldValue(""))
                            persistEditorItems(editorItems + newItem, TaskFocusTarget(newItem.id, 0))
                        },
                    ) {
                        Icon(Icons.Default.Add, contentDescription = null)
                    }
                }
            }
        }
    }

    // Dismissing from outside or with back goes through requestCloseAddListDialog, so a draft asks
    // for confirmation first.
    if (addListDialogOpen) {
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
                        taskTabColorOptions.forEach { option ->
                            Box(
                                modifier =
                                    Modifier
                                        .size(32.dp)
                                        .background(option.selectedColor, CircleShape)
                                        .then(
                                            if (option.name == newListTabColor) {
                                                Modifier.border(2.dp, taskTabTextColor, CircleShape)
                                            } else {
                                                Modifier
                                            },
                                        )
                                        .clickable { newListTabColor = option.name },
                            )
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                    ) {
                        TextButton(onClick = { requestCloseAddListDialog() }) { Text("Отмена") }
                        TextButton(onClick = { createTaskList() }) { Text("Создать") }
                    }
                }
            }
        }
    }

    if (clearListConfirmOpen) {
        AppConfirmationDialog(
            title = "Очистить список?",
            message = "Все задачи в текущей вкладке будут удалены.",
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

    // Always composed and shown through visible, unlike the dialogs guarded by if. Confirming
    // closes the add dialog and discards the draft.
    AppConfirmationDialog(
        visible = addListConfirmDiscardOpen,
        title = "Выйти без сохранения?",
        message = "Новая вкладка задач не будет создана.",
        confirmText = "Выйти",
        dismissText = "Остаться",
        tone = AppDialogTone.Destructive,
        onConfirm = { closeAddListDialog() },
        onDismiss = { addListConfirmDiscardOpen = false },
    )

    deleteTargetList?.let { targetList ->
        AppConfirmationDialog(
            title = "Удалить вкладку?",
            message = "Вкладка «" + targetList.title + "» и все задачи в ней будут удалены без восстановления.",
            confirmText = "Удалить",
            dismissText = "Отмена",
            tone = AppDialogTone.Destructive,
            onConfirm = {
                deleteTargetList = null
                val remainingLists = lists.filterNot { it.id == targetList.id }
                if (remainingLists.isNotEmpty()) {
                    val nextState = tasksState.copy(lists = remainingLists)
                    localState = nextState
                    if (selectedListId == targetList.id) {
                        selectedListId = remainingLists.first().id
                        // Clearing editorListId makes the reset effect rebuild the editor for the
                        // newly selected list.
                        editorListId = null
                    }
                    scope.launch { TasksPrefs.setState(context, nextState) }
                }
            },
            onDismiss = { deleteTargetList = null },
        )
    }

    // Dismissal routes through requestCloseRenameListDialog, so unsaved changes ask for
    // confirmation first.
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
                                        .background(option.selectedColor, CircleShape)
                                        .then(
                                            if (option.name == renameListColor) {
                                                Modifier.border(2.dp, taskTabTextColor, CircleShape)
                                            } else {
                                                Modifier
                                            },
                                        )
                                        .clickable { renameListColor = option.name },
                            )
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                    ) {
                        TextButton(onClick = { requestCloseRenameListDialog() }) { Text("Отмена") }
                        TextButton(onClick = { saveRenamedTaskList(targetList) }) { Text("Сохранить") }
                    }
                }
            }
        }
    }

    // Confirming discards the pending rename and colour change without touching stored lists.
    AppConfirmationDialog(
        visible = renameListConfirmDiscardOpen,
        title = "Выйти без сохранения?",
        message = "Изменения вкладки задач будут потеряны.",
        confirmText = "Выйти",
        dismissText = "Остаться",
        tone = AppDialogTone.Destructive,
        onConfirm = { closeRenameListDialog() },
        onDismiss = { renameListConfirmDiscardOpen = false },
    )
}
