/*
 * Renders one calendar as a clickable card in a lazy list, with a colour swatch, its name, an
 * enable switch and either a delete button or a same-sized spacer. Tapping the card hands the
 * calendar to onEditCalendar. Toggling rebuilds the shared calendars list, passes it through
 * ensureAtLeastOneEnabledCalendar, saves it and only then publishes it. The delete button removes
 * nothing itself: it only stores the calendar in pendingDelete, the same state that deleteCalendar
 * clears after saving.
 */
package com.example.calendarapp.core.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.data.saveCalendars
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.models_calendar.canSetCalendarEnabled
import com.example.calendarapp.core.models_calendar.ensureAtLeastOneEnabledCalendar
import com.example.calendarapp.core.ui.theme.AppChromeColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.CalendarListItem(
    items: List<BaseCalendar>,
    index: Int,
    chromeColors: AppChromeColors,
    onEditCalendar: (BaseCalendar) -> Unit,
    calendars: MutableState<List<BaseCalendar>>,
    scope: CoroutineScope,
    context: Context,
    pendingDelete: MutableState<BaseCalendar?>
) {
    // Throws if index is outside items; items is read separately from calendars.value, which the
    // toggle handler uses.
    val calendar = items[index]
    // The base calendar can never be deleted
    val removable = calendar.functionType != "base" && calendar.id != "base"
    // Asks whether flipping the current flag is allowed for the whole list, so for an enabled
    // calendar this checks whether disabling it is permitted.
    val canToggleNow = canSetCalendarEnabled(calendars.value, calendar.id, !calendar.enabled)
    val rowAlpha = if (calendar.enabled) 1f else 0.55f

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onEditCalendar(calendar) },
        color = chromeColors.surface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, chromeColors.cardBorder)
    ) {
        // The 40.dp value is used as minTouch, sizing both the switch and the trailing button or
        // spacer.
        CalendarRowContent(calendar, chromeColors, rowAlpha, canToggleNow, 40.dp, scope, context, removable, pendingDelete, calendars)
    }
}


@Composable
private fun CalendarRowContent(
    calendar: BaseCalendar,
    chromeColors: AppChromeColors,
    rowAlpha: Float,
    canToggleNow: Boolean,
    minTouch: Dp,
    scope: CoroutineScope,
    context: Context,
    removable: Boolean,
    pendingDelete: MutableState<BaseCalendar?>,
    calendars: MutableState<List<BaseCalendar>>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Box(
            modifier = Modifier
                .size(14.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Color(calendar.colorArgb))
        )
        Text(calendar.name, modifier = Modifier.weight(1f), color = chromeColors.primaryText)
        // An enabled calendar can always be switched off here, even when canToggleNow is false,
        // because ensureAtLeastOneEnabledCalendar adjusts the saved list; a disabled one can be
        // switched on only when canToggleNow allows it.
        Switch(
            checked = calendar.enabled,
            enabled = canToggleNow || calendar.enabled,
            onCheckedChange = { checked ->
                scope.launch {
                    // Only the entry with this id is replaced, using the calendar captured when
                    // the row was composed; every other entry comes from the current state.
                    val list = ensureAtLeastOneEnabledCalendar(
                        calendars.value.map { if (it.id == calendar.id) calendar.copy(enabled = checked) else it }
                    )
                    // Saving comes before the state write, so if saveCalendars throws,
                    // calendars.value keeps its old list.
                    saveCalendars(context, list)
                    calendars.value = list
                }
            }
            , modifier = Modifier.size(minTouch)
        )
        // The spacer in the else branch keeps each switch at the same horizontal position whether
        // or not a row is removable.
        if (removable) {
            IconButton(
                onClick = { pendingDelete.value = calendar },
                modifier = Modifier.size(minTouch)
            ) {
                Icon(
                    imageVector = Icons.Outlined.Delete,
                    contentDescription = "Delete",
                    tint = chromeColors.primaryText
                )
            }
        } else {
            Spacer(modifier = Modifier.size(minTouch))
        }
    }
}
