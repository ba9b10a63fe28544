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
 * Connects the tasks view model to TasksScreen and to the tablet create and edit dialogs, which
 * are drawn over the screen only while the state holds a pending draft or task.
 */
@Composable
fun TasksRoute(
    globalRightActions: GlobalRightActions,
    onOpenMenu: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current

    // The factory is only used when no view model exists yet for this owner, so recompositions
    // reuse the same instance.
    val viewModel: TasksViewModelGoogle = viewModel(factory = TasksViewModelFactory(context))

    // Keyed on Unit, so the load runs once when the route enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.load()
    }

    // Collects for as long as the route stays composed and is cancelled when it leaves. Each
    // emitted request opens the shared create-task action.
    LaunchedEffect(Unit) {
        viewModel.createTaskRequests.collect {
            globalRightActions.openCreateTask()
        }
    }

    // Read once per composition, so TasksScreen and both dialogs below are built from the same
    // state value.
    val uiState = viewModel.uiState

    // Connecting has no separate path: it simply retries the load.
    fun handleConnect() {
        viewModel.load()
    }

    // These handlers only forward to the view model. Entries are reduced to their id, so no other
    // field of the list or task reaches the view model.
    fun handleSelectTaskList(listId: String) {
        viewModel.selectTaskList(listId)
    }

    // The title is passed on as typed; nothing here trims it or rejects a blank one.
    fun handleRenameTaskList(list: TaskListEntry, title: String) {
        viewModel.renameTaskList(list.id, title)
    }

    fun handleDeleteTaskList(list: TaskListEntry) {
        viewModel.deleteTaskList(list.id)
    }

    fun handleCreateTaskList(title: String) {
        viewModel.createTaskList(title)
    }

    // Complete, reopen and delete all act on the task id alone, whichever list the task is shown
    // in.
    fun handleCompleteTask(task: TaskEntry) {
        viewModel.completeTask(task.id)
    }

    fun handleReopenTask(task: TaskEntry) {
        viewModel.reopenTask(task.id)
    }

    fun handleDeleteTask(task: TaskEntry) {
        viewModel.deleteTask(task.id)
    }

    // Clearing takes no argument, so which tasks count as completed is decided by the view model.
    fun handleClearCompleted() {
        viewModel.clearCompleted()
    }

    // This does not dismiss the dialog itself. Whether the pending draft is cleared after creation
    // is up to the view model.
    fun handleTaskCreated(draft: TaskCreateDraft) {
        viewModel.createTask(draft)
    }

    // The dialogs below do not replace the screen. They open in their own windows while the screen
    // stays composed underneath.
    TasksScreen(
        uiState = uiState,
        onConnect = ::handleConnect,
        onOpenMenu = onOpenMenu,
        onSelectTaskList = ::handleSelectTaskList,
        onRenameTaskList = ::handleRenameTaskList,
        onDeleteTaskList = ::handleDeleteTaskList,
        onCreateTaskList = ::handleCreateTaskList,
        onCompleteTask = ::handleCompleteTask,
        onReopenTask = ::handleReopenTask,
        onDeleteTask = ::handleDeleteTask,
        onClearCompleted = ::handleClearCompleted,
        modifier = modifier
    )

    // The create dialog is shown only while a draft is pending, and its due time seeds the picker.
    // Dismissing hands control back to the view model, which owns that flag.
    uiState.pendingCreateDraft?.let { draft ->
        TaskCreateFlowTabletDialog(
            scheduleState = viewModel.schedulePickerState,
            initialDueMillis = draft.dueMillis,
            availableTaskLists = uiState.taskLists,
            onDismiss = viewModel::dismissCreateFlow,
            onCreateTask = ::handleTaskCreated
        )
    }

    // The save callback captures the id of the task being edited, so the update targets that task
    // even if the draft changes its list.
    uiState.pendingEditTask?.let { task ->
        TaskEditFlowTabletDialog(
            task = task,
            initialSchedule = viewModel.dialogInitialSchedule(task),
            availableTaskLists = uiState.taskLists,
            onDismiss = viewModel::dismissEditFlow,
            onSaveTask = { draft ->
                viewModel.updateTask(taskId = task.id, draft = draft)
            }
        )
    }
}
