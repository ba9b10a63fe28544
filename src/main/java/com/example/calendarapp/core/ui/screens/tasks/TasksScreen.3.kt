package com.example.calendarapp.core.ui.screens.tasks

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.calendarapp.core.data.TaskListEntry
import com.example.calendarapp.core.ui.theme.AppChromeTheme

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

    val uiState = viewModel.uiState

    // Connecting has no separate path: it simply retries the load.
    fun handleConnect() {
        viewModel.load()
    }

    fun handleSelectTaskList(listId: String) {
        viewModel.selectTaskList(listId)
    }

    fun handleRenameTaskList(list: TaskListEntry, title: String) {
        viewModel.renameTaskList(list.id, title)
    }

    fun handleDeleteTaskList(list: TaskListEntry) {
        viewModel.deleteTaskList(list.id)
    }

    fun handleCreateTaskList(title: String) {
        viewModel.createTaskList(title)
    }

    fun handleCompleteTask(task: TaskEntry) {
        viewModel.completeTask(task.id)
    }

    fun handleReopenTask(task: TaskEntry) {
        viewModel.reopenTask(task.id)
    }

    fun handleDeleteTask(task: TaskEntry) {
        viewModel.deleteTask(task.id)
    }

    fun handleClearCompleted() {
        viewModel.clearCompleted()
    }

    fun handleTaskCreated(draft: TaskCreateDraft) {
        viewModel.createTask(draft)
    }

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

@Composable
private fun TaskTabsRow(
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
            val colorOption = taskTabColorOption(list.colorId)
            // Animates between the list's active and inactive colours whenever the selection moves
            // to or away from this tab.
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
                DropdownMenu(
                    expanded = menuListId.value?.id == list.id,
                    onDismissRequest = { menuListId.value = null },
                    containerColor = colors.menuSurface
                ) {
                    // The menu is closed before the callback runs, so the rename flow starts
                    // without the menu still open.
                    DropdownMenuItem(
                        text = { Text(text = "Переименовать", color = AppChromeTheme.colors.primaryText) },
                        onClick = {
                            menuListId.value = null
                            onRenameList(list)
                        }
                    )
                    // Disabled when only one list exists, so the last remaining list can never be
                    // deleted from this menu.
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
        // The add button sits inside the scrolling row, so it follows the last tab instead of
        // staying pinned.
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
 * A fixed dark colour that ignores the theme, used on every tab whatever its per-list background
 * colour.
 */
private val taskTabTextColor = Color(0xFF1C1C1C)
