/*
 * Shows the user's calendars as a list in which each row has a colour square, a title and a type
 * label. The list loads once when the screen is composed. Tapping the base calendar stores it as
 * the selected calendar, and tapping any other calendar hands it to onEditCalendar. A checkmark
 * follows the selected id from the CalendarPrefs flow. The cross on a deletable row sets a pending
 * calendar that opens the destructive confirmation dialog, and confirming passes the state holders
 * themselves, not their values, to deleteCalendar.
 */
package com.example.calendarapp.core.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import android.graphics.Color as AndroidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.data.loadCalendars
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.ui.bars.AppTopBar
import com.example.calendarapp.core.ui.components.AppAlertDialog
import com.example.calendarapp.core.ui.components.AppDialogTone
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import kotlinx.coroutines.launch

@Composable
fun CalendarsSettingsScreen(
    onBack: () -> Unit,
    onAddCalendar: () -> Unit,
    onEditCalendar: (BaseCalendar) -> Unit
) {
    val palette = AppChromeTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The MutableState object is kept alongside the delegated var because deleteCalendar takes the
    // holder itself rather than the current list.
    val calendarsState = remember { mutableStateOf<List<BaseCalendar>>(emptyList()) }
    var calendars by calendarsState
    // Separates "not loaded yet" from "loaded and empty", so the empty-state message does not
    // flash while loadCalendars is still running.
    var calendarsLoaded by remember { mutableStateOf(false) }
    // A non-null value shows the delete dialog and names its calendar. Null hides the dialog. Like
    // the list, the holder itself is passed to deleteCalendar.
    val calendarToDeleteState = remember { mutableStateOf<BaseCalendar?>(null) }
    var calendarToDelete by calendarToDeleteState
    // Keyed on context, so the flow is rebuilt only when the context changes. The initial value is
    // null, so no row shows a checkmark until the flow's first emission.
    val selectedCalendarId by remember(context) { CalendarPrefs.selectedCalendarIdFlow(context) }.collectAsState(null)

    // With a Unit key, the load runs once while the screen stays composed and is not repeated on
    // recomposition.
    LaunchedEffect(Unit) { calendars = loadCalendars(context); calendarsLoaded = true }
    BackHandler { onBack() }

    Column(Modifier.fillMaxSize().background(palette.screenBackground)) {
        AppTopBar(title = "Мои календари", onBack = onBack)
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            Text("Нажмите на календарь, чтобы отредактировать.", modifier = Modifier.padding(bottom = 12.dp), color = palette.secondaryText.copy(alpha = 0.8f), fontSize = 12.sp)
            // During loading the else branch runs with an empty list, so nothing is drawn between
            // the hint and the button.
            if (calendarsLoaded && calendars.isEmpty()) {
                Text("Пользовательских календарей ещё нет.", modifier = Modifier.padding(bottom = 16.dp), color = palette.secondaryText, fontSize = 16.sp)
            } else {
                val currentCalendars = calendars
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(bottom = 8.dp)) {
                    // Rows are keyed by id, so ids must be unique within the list, because
                    // LazyColumn rejects duplicate keys.
                    items(currentCalendars, key = { it.id }) { cal ->
                        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(palette.surface).clickable {
                            // The base calendar cannot be edited, so tapping it selects it
                            // instead. Tapping any other calendar only opens the editor and does
                            // not change the selection.
                            if (cal.id != "base") {
                                onEditCalendar(cal)
                            } else {
                                // The preference write is suspending, so it runs in the screen's
                                // scope. The checkmark moves only when the flow emits the new id.
                                scope.launch { CalendarPrefs.setSelectedCalendarId(context, cal.id) }
                            }
                        }.size(56.dp).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            // activeTile must be a string that Android's parseColor accepts, for
                            // example "#RRGGBB". Otherwise parseColor throws during composition.
                            Box(Modifier.size(20.dp).clip(RoundedCornerShape(4.dp)).background(Color(AndroidColor.parseColor(cal.activeTile))))
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(cal.title, color = palette.primaryText, fontSize = 14.sp)
                                Text(calendarTypeLabel(cal), color = palette.secondaryText.copy(alpha = 0.75f), fontSize = 12.sp)
                            }
                            // A null selected id never equals a calendar id, so no row is marked.
                            if (cal.id == selectedCalendarId) Text("✓", color = palette.primaryText, fontSize = 14.sp)
                            // This uses the same test as the "Основной" case in calendarTypeLabel,
                            // so any calendar labelled as main never gets a delete cross.
                            if (cal.id != "base" && cal.functionType != "base") {
                                Text(
                                    text = "✕",
                                    color = palette.secondaryText.copy(alpha = 0.85f),
                                    fontSize = 14.sp,
                                    modifier = Modifier
                                        .padding(start = 10.dp)
                                        .clickable { calendarToDelete = cal }
                                )
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            OutlinedButton(onClick = onAddCalendar, modifier = Modifier.fillMaxWidth().height(56.dp), shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.outlinedButtonColors(containerColor = palette.surface, contentColor = palette.primaryText), border = ButtonDefaults.outlinedButtonBorder) {
                Icon(Icons.Filled.AddCircle, contentDescription = "Добавить календарь", tint = palette.primaryText)
                Spacer(Modifier.width(8.dp))
                Text("Добавить свой календарь")
            }
        }
    }

    // The dialog is always composed, and only calendarToDelete controls its visibility and its
    // text. Dismissing clears the pending calendar and leaves the list untouched.
    AppAlertDialog(
        visible = calendarToDelete != null,
        title = "Точно удалить?",
        text = calendarToDelete?.let { "Хотите удалить календарь \"${it.title}\"?" },
        confirmText = "Удалить",
        dismissText = "Отмена",
        tone = AppDialogTone.Destructive,
        onConfirm = {
            val toDelete = calendarToDelete ?: return@AppAlertDialog
            scope.launch {
                // The calendar is captured before launching, so the coroutine acts on the calendar
                // that was confirmed even if the pending state changes before it runs.
                deleteCalendar(context, calendarsState, toDelete, calendarToDeleteState)
            }
        },
        onDismiss = { calendarToDelete = null }
    )
}

/**
 * The cases are checked in order, so id "base" gives "Основной" whatever the functionType is. For
 * example, id "x" with type "work" gives "Рабочий", and any unlisted type gives "Стандартный".
 */
internal fun calendarTypeLabel(calendar: BaseCalendar): String {
    return when {
        calendar.id == "base" || calendar.functionType == "base" -> "Основной"
        calendar.functionType == "female" -> "Женский"
        calendar.functionType == "fate" -> "Судьба"
        calendar.functionType == "work" -> "Рабочий"
        calendar.functionType == "intimate" -> "Интимный"
        calendar.functionType == "cooking" -> "Готовка"
        else -> "Стандартный"
    }
}
