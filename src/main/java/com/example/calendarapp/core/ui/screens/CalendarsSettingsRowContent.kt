/*
 * Renders one row of the calendars settings list: the calendar's icon, its title and a status
 * subtitle, then a fixed-size action slot and an enable switch. The row never deletes or edits
 * data itself. Tapping delete only writes the calendar into the caller's pendingDelete state.
 * Toggling the switch launches a coroutine in the given scope that calls setCalendarEnabled and
 * replaces the shared calendars list with whatever it returns. contentAlpha dims the icon, title
 * and subtitle together.
 */
package com.example.calendarapp.core.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.ui.screens.createcalendar.icons_picker.iconByName
import com.example.calendarapp.core.ui.theme.AppChromeColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * canToggleEnabled both locks the switch and picks the subtitle suffix, while canDelete chooses
 * between the delete button and the lock icon.
 */
@Composable
private fun CalendarsSettingsRowContent(
    calendar: BaseCalendar,
    chromeColors: AppChromeColors,
    contentAlpha: Float,
    canToggleEnabled: Boolean,
    actionSlotSize: Dp,
    scope: CoroutineScope,
    context: Context,
    canDelete: Boolean,
    pendingDelete: MutableState<BaseCalendar?>,
    calendars: MutableState<List<BaseCalendar>>,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = iconByName(calendar.iconName),
            contentDescription = calendar.iconName,
            modifier = Modifier.size(28.dp),
            tint = chromeColors.primaryText.copy(alpha = contentAlpha),
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = calendar.title,
                fontSize = 16.sp,
                color = chromeColors.primaryText.copy(alpha = contentAlpha),
            )
            // A disabled calendar always gets the " • отключён" suffix, even when canToggleEnabled
            // is false. Only an enabled calendar that cannot be toggled gets the second suffix.
            // The subtitle alpha scales with the row, so contentAlpha 0.5 gives 0.55 × 0.5 =
            // 0.275.
            Text(
                text =
                    calendarTypeLabel(
                        calendar,
                    ) + if (!calendar.enabled) " • отключён" else if (!canToggleEnabled) " • единственный включённый" else "",
                fontSize = 12.sp,
                color = chromeColors.secondaryText.copy(alpha = 0.55f * contentAlpha),
            )
        }
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The box has the same size in both branches, so the switch stays at the same
            // horizontal position in every row.
            Box(
                modifier = Modifier.size(actionSlotSize),
                contentAlignment = Alignment.Center,
            ) {
                if (canDelete) {
                    // Keyed on calendar, so the click handler is rebuilt when this row shows a
                    // different calendar. It only marks the calendar as pending, and the caller
                    // decides what happens next.
                    val onDeleteClick =
                        remember(
                            calendar,
                        ) {
                            { pendingDelete.value = calendar }
                        }
                    IconButton(
                        onClick = onDeleteClick,
                        modifier = Modifier.size(actionSlotSize),
                    ) { calendarsSettingsDeleteIconContent(chromeColors) }
                } else {
                    // Shown instead of the delete button when canDelete is false. It is not
                    // clickable.
                    Icon(
                        imageVector = Icons.Outlined.Lock,
                        contentDescription = "Основной календарь",
                        tint = chromeColors.secondaryText.copy(alpha = 0.65f),
                    )
                }
            }
            // The switch reads calendar.enabled directly rather than local state. It therefore
            // changes position only after the calendars list is replaced and the row recomposes
            // with the updated calendar.
            val checked = calendar.enabled
            val colors =
                SwitchDefaults.colors(
                    checkedThumbColor = Color(0xFFFEEA08),
                    checkedTrackColor = Color(0xFFFFF9D6),
                    checkedBorderColor = chromeColors.cardBorder.copy(alpha = 0.25f),
                    uncheckedThumbColor = Color(0xFF9F9F9F),
                    uncheckedTrackColor = chromeColors.surfaceVariant,
                    uncheckedBorderColor = chromeColors.cardBorder.copy(alpha = 0.25f),
                )
            // Rebuilt only when calendar, scope or context changes. The calendars state is
            // captured without being a key.
            val onCheckedChange: (Boolean) -> Unit =
                remember(
                    calendar,
                    scope,
                    context,
                ) {
                    { enabled ->
                        scope.launch {
                            // The whole list is overwritten with the result of setCalendarEnabled,
                            // so that function's return value decides what every row shows next.
                            calendars.value = setCalendarEnabled(context, calendar, enabled)
                        }
                    }
                }
            // When canToggleEnabled is false the switch is disabled and onCheckedChange is never
            // called.
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange,
                colors = colors,
                enabled = canToggleEnabled,
            )
        }
    }
}
