package com.example.calendarapp.core.ui.screens.tasks

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.data.TaskListEntry
import com.example.calendarapp.core.data.sanitizeTaskTabColorId
import com.example.calendarapp.core.ui.theme.AppChromeTheme

/**
 * Fixed color, not taken from AppChromeTheme, so the swatch check mark looks the same in every
 * theme.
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
    DropdownMenuItem(
        text = { Text(text = "Редактировать", color = AppChromeTheme.colors.primaryText) },
        onClick = {
            menuTabState.value = null
            allowEditSelected(tab)
        }
    )
    // The last remaining tab cannot be deleted
    val canDelete = localEntries.size > 1
    // With canDelete false the item is disabled, so this onClick does not run.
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
 * Stateless picker with one 38dp swatch per taskTabColorOptions entry. The caller owns the
 * selection and must pass the new id back in.
 */
@Composable
private fun TaskTabColorPicker(
    selectedColorId: String,
    onColorSelected: (String) -> Unit
) {
    val colors = AppChromeTheme.colors
    // Match against the sanitized id rather than the raw argument, so the check mark follows the
    // same value that sanitizeTaskTabColorId yields.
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
                // Every swatch is filled with its inactiveColor. Only the selected one gets a 2dp
                // border in its activeColor; the others get a faint 1dp outline.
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
