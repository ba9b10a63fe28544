package com.example.calendarapp.core.ui.screens.tasks

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.ui.theme.AppChromeTheme

@Composable
private fun TaskChecklistEditor(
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
    // This is zero while the keyboard is hidden, so the list then ends 80.dp above the bottom
    // edge; a 300.dp keyboard gives 380.dp of bottom padding.
    val imeBottom = WindowInsets.ime.asPaddingValues().calculateBottomPadding()
    // Leave room below the last row for the keyboard plus some extra space.
    val bottomPadding = maxOf(12.dp, imeBottom + 80.dp)
    val autoScrollStepPx = with(density) { 42.dp.toPx() }
    var draggingItemId by remember { mutableStateOf<String?>(null) }
    var dragOffsetY by remember { mutableFloatStateOf(0f) }

    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp, 12.dp, 12.dp, bottomPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Keying rows by item id keeps each row's remembered focus requester and description
        // toggle with its item when rows are inserted, removed or reordered; the index given to
        // callbacks is the row's position at the time it was composed.
        itemsIndexed(items, key = { _, item -> item.id }) { index, item ->
            TaskChecklistRow(
                modifier = Modifier,
                item = item,
                request = request,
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

@Composable
private fun TaskChecklistRow(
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
    // Plain remember, so the description starts hidden again after the row leaves composition.
    val showDescription = remember { mutableStateOf(false) }
    // Fades the text colour when the checked state flips instead of switching instantly.
    val primaryTextColor by animateColorAsState(
        targetValue = if (item.isChecked) colors.secondaryText else colors.primaryText,
        label = "taskTextColor",
    )
    val placeholderColor = colors.secondaryText.copy(alpha = 0.72f)

    // Focus this row and show the keyboard whenever a new focus request arrives.
    LaunchedEffect(request?.requestKey) {
        // A null request does nothing.
        request?.let {
            requester.requestFocus()
            // The controller can be null, in which case focus still moves but the keyboard is not
            // shown.
            keyboardController?.show()
        }
    }

    Surface(
        modifier = modifier.fillMaxWidth(),
        color = Color.Transparent,
    ) {
        TaskChecklistRowContent(item, onValueChange, textFieldsCanFocus, requester, onFocusChange, onCollapseKeyboard, onMoveToEmptyTask, onEmptyBackspace, colors, onCheckedChange, showDescription, primaryTextColor, placeholderColor)
    }
}
