/*
 * Shows the user's schedules as a lazy list of cards under a top bar whose right action calls
 * onCreate, or a centred message when the list is empty. Each card opens its own row menu, while
 * deletion is split across two layers: the menu only stores the row index in pendingDelete, and
 * the dialog composed after the Scaffold turns that stored index into an onDelete call. Card
 * subtitles come from scheduleSummary, which reads the type and either the custom period or the
 * week count.
 */
package com.example.calendarapp.core.ui.screens.schedules

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.calendarapp.core.ui.bars.AppTopBar
import com.example.calendarapp.core.ui.components.AppConfirmationDialog
import com.example.calendarapp.core.ui.components.AppDialogTone
import com.example.calendarapp.core.ui.theme.AppChromeTheme

/**
 * The list of the user's schedules. Callbacks take the position in [schedules]; delete asks for
 * confirmation first.
 */
@Composable
fun SchedulesScreen(
    schedules: List<UserScheduleDraft>,
    onBack: () -> Unit,
    onCreate: () -> Unit,
    onView: (Int) -> Unit,
    onEdit: (Int) -> Unit,
    onDelete: (Int) -> Unit
) {
    val colors = AppChromeTheme.colors
    // Index, not id, of the card whose delete waits for confirmation; null keeps the dialog
    // hidden. It is plain remember state, so it lasts across recompositions but not when the
    // composition is recreated.
    var pendingDelete by remember { mutableStateOf<Int?>(null) }

    Scaffold(
        containerColor = colors.screenBackground,
        topBar = {
            AppTopBar(
                title = "Расписания",
                onBack = onBack,
                rightActionIcon = Icons.Default.Add,
                rightActionContentDescription = "Создать расписание",
                onRightActionClick = onCreate
            )
        }
    ) { padding ->
        if (schedules.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(24.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(text = "Расписаний пока нет", color = colors.secondaryText)
            }
            // Ends the content lambda here, so the LazyColumn below is only built for a non-empty
            // list.
            return@Scaffold
        }
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The key joins position and id, so two drafts with the same id still get distinct
            // keys. Because the position is part of the key, a card that moves to another index is
            // treated as a new item, and its remembered menu state starts over.
            itemsIndexed(schedules, key = { index, schedule -> "$index:${schedule.id}" }) { index, schedule ->
                ScheduleListItem(
                    schedule = schedule,
                    onClick = { onView(index) },
                    onEdit = { onEdit(index) },
                    onDelete = { pendingDelete = index }
                )
            }
        }
    }

    // Composed outside the Scaffold so it overlays the whole screen. Confirm passes the stored
    // index to onDelete and then clears it; dismiss only clears it, so no delete happens.
    AppConfirmationDialog(
        visible = pendingDelete != null,
        title = "Удалить расписание?",
        confirmText = "Удалить",
        tone = AppDialogTone.Destructive,
        onConfirm = {
            pendingDelete?.let(onDelete)
            pendingDelete = null
        },
        onDismiss = { pendingDelete = null }
    )
}

@Composable
private fun ScheduleListItem(
    schedule: UserScheduleDraft,
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    val colors = AppChromeTheme.colors
    // Each card keeps its own menu flag, which is reset only by a menu item or a dismiss.
    var menuOpen by remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = colors.surface
    ) {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 lets the text column take all the width left after the menu button, which
            // keeps the button at the end.
            Column(modifier = Modifier.weight(1f)) {
                // A blank or whitespace-only title falls back to a generic label.
                Text(
                    text = schedule.title.ifBlank { "Расписание" },
                    color = colors.primaryText,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = scheduleSummary(schedule),
                    color = colors.secondaryText,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The Box anchors the DropdownMenu to the menu button's position.
            Box {
                IconButton(onClick = { menuOpen = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = "Меню", tint = colors.iconTint)
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Both items close the menu first and then call the parent callback; for
                    // delete, that callback only records the index, and the dialog does the rest.
                    DropdownMenuItem(
                        text = { Text("Изменить") },
                        leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
                        onClick = {
                            menuOpen = false
                            onEdit()
                        }
                    )
                    DropdownMenuItem(
                        text = deleteErrorText,
                        leadingIcon = deleteErrorIcon,
                        onClick = {
                            menuOpen = false
                            onDelete()
                        }
                    )
                }
            }
        }
    }
}

/**
 * Custom drafts are described by their period, with one text for each of the three
 * CustomSchedulePeriod values. Every other type takes the lessons branch, which adds the week
 * count only above one: weekCount 2 gives the lessons label followed by 2, while 1, 0 or a
 * negative count gives the bare label.
 */
internal fun scheduleSummary(schedule: UserScheduleDraft): String = when (schedule.type) {
    ScheduleType.Custom -> when (schedule.customPeriod) {
        CustomSchedulePeriod.Day -> "Своё · на каждый день"
        CustomSchedulePeriod.Week -> "Своё · по дням недели"
        CustomSchedulePeriod.Month -> "Своё · по числам месяца"
    }
    else -> if (schedule.weekCount > 1) "Уроки · недель: ${schedule.weekCount}" else "Уроки"
}
