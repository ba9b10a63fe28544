/*
 * Renders the cycle-settings block of the calendar-creation screen: two digit-only text fields,
 * two color legend rows and a notification switch. It keeps no state of its own, because every
 * value arrives as a parameter and every edit goes back through a callback. The caller therefore
 * owns the state and must recompose with the new values for any change to show. Several sibling
 * elements are emitted without a wrapping layout, so the caller's container decides how they
 * stack.
 */
package com.example.calendarapp.core.ui.screens.createcalendar

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.ui.theme.AppChromeTheme

@Composable
fun FemaleSection(
    cycleLength: String,
    onCycleLengthChange: (String) -> Unit,
    periodLength: String,
    onPeriodLengthChange: (String) -> Unit,

    selectedColorFactual: String,
    onPickFactualColor: () -> Unit,
    selectedColorPredicted: String,
    onPickPredictedColor: () -> Unit,

    pushConfirmEnabled: Boolean,
    onPushConfirmEnabledChange: (Boolean) -> Unit,
    onRequestNotificationPermissionIfNeeded: () -> Unit
) {
    // Theme colors are read once and shared by both text fields and the switch so they follow the
    // app chrome together.
    val colors = AppChromeTheme.colors
    Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Each edit is filtered to digits before it reaches the caller, so typing "28d" or pasting
        // "2 8" gives "28". An empty field stays empty, and no numeric range is enforced here.
        // Both fields take weight 1f and so split the row width equally, with this field's end
        // padding as the gap between them.
        OutlinedTextField(
            value = cycleLength,
            onValueChange = { onCycleLengthChange(it.filter(Char::isDigit)) },
            label = { Text("Продолжительность цикла") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = colors.primaryText,
                unfocusedTextColor = colors.primaryText,
                cursorColor = colors.iconTint,
                focusedBorderColor = colors.iconTint,
                unfocusedBorderColor = colors.cardBorder,
                focusedLabelColor = colors.secondaryText,
                unfocusedLabelColor = colors.secondaryText
            ),
            modifier = Modifier.weight(1f).padding(end = 8.dp)
        )
        OutlinedTextField(
            value = periodLength,
            onValueChange = { onPeriodLengthChange(it.filter(Char::isDigit)) },
            label = { Text("Продолжительность месячных") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = colors.primaryText,
                unfocusedTextColor = colors.primaryText,
                cursorColor = colors.iconTint,
                focusedBorderColor = colors.iconTint,
                unfocusedBorderColor = colors.cardBorder,
                focusedLabelColor = colors.secondaryText,
                unfocusedLabelColor = colors.secondaryText
            ),
            modifier = Modifier.weight(1f)
        )
    }

    Spacer(Modifier.height(10.dp))

    // parseColor must accept the stored string, for example "#RRGGBB"; an unparseable value throws
    // IllegalArgumentException during composition. Tapping the row only calls the picker callback,
    // and the swatch changes once the caller passes a new string.
    ColorLegendRow(
        color = Color(AndroidColor.parseColor(selectedColorFactual)),
        text = "Цвет дней фактических месячных",
        helpText = "Такого цвета будут плитки с месячными, которые указали вы сами или подтвердили в уведомлении.",
        onClick = onPickFactualColor
    )

    // The same parsing rule holds for the predicted-days color string.
    ColorLegendRow(
        color = Color(AndroidColor.parseColor(selectedColorPredicted)),
        text = "Цвет дней расчётных месячных",
        helpText = "Такого цвета будут плитки с расчётными месячными.",
        onClick = onPickPredictedColor
    )

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The new state is reported before any permission request, and the request runs only when
        // the switch turns on, so turning it off never prompts. Whether a prompt is really needed
        // is left to the callback.
        Switch(
            checked = pushConfirmEnabled,
            onCheckedChange = { checked ->
                onPushConfirmEnabledChange(checked)
                if (checked) {
                    onRequestNotificationPermissionIfNeeded()
                }
            },
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color(0xFFFEEA08),
                checkedTrackColor = colors.surfaceVariant,
                checkedBorderColor = colors.cardBorder,
                uncheckedThumbColor = Color(0xFF9F9F9F),
                uncheckedTrackColor = colors.surface,
                uncheckedBorderColor = colors.cardBorder
            )
        )
        // Fixed gap that keeps the label from touching the switch.
        Spacer(Modifier.width(12.dp))
        Text(
            text = "Подтверждать месячные push-уведомлением в 20:00.",
            color = colors.primaryText,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
