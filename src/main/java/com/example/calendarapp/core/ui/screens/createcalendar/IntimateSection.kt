/*
 * Builds the calendar-creation form's intimacy section as a stateless composable: every value it
 * shows comes in as a parameter and every edit goes back out through the matching callback, so the
 * caller owns all state and must recompose with the new values for edits to appear. The section
 * shows a color legend for intimacy days, a free-text tag field with a help popup, and a switch.
 * When the switch is on, it also shows cycle and period length fields and two more color legends.
 */
package com.example.calendarapp.core.ui.screens.createcalendar

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.ui.theme.AppChromeTheme

/**
 * The three selectedColor strings go to android.graphics.Color.parseColor on every composition,
 * which throws IllegalArgumentException for text it cannot parse. Callers must therefore pass a
 * valid color string such as "#FF0000", never an empty or malformed one.
 */
@Composable
fun IntimateSection(
    selectedColorSex: String,
    onPickSexColor: () -> Unit,

    intimateTagsText: String,
    onIntimateTagsTextChange: (String) -> Unit,
    intimateHelpExpanded: Boolean,
    onIntimateHelpExpandedChange: (Boolean) -> Unit,

    intimateShowPeriods: Boolean,
    onIntimateShowPeriodsChange: (Boolean) -> Unit,

    cycleLength: String,
    onCycleLengthChange: (String) -> Unit,
    periodLength: String,
    onPeriodLengthChange: (String) -> Unit,
    selectedColorFactual: String,
    onPickFactualColor: () -> Unit,
    selectedColorPredicted: String,
    onPickPredictedColor: () -> Unit
) {
    // Theme colors are read once here and shared by the menu, text fields and switch below, so one
    // theme change restyles the whole section.
    val colors = AppChromeTheme.colors

    // This legend row and the spacer after it sit outside the Column, so the caller's layout
    // decides where they go relative to the rest. Tapping the row only calls onPickSexColor; the
    // new color arrives back through selectedColorSex.
    ColorLegendRow(
        color = Color(android.graphics.Color.parseColor(selectedColorSex)),
        text = "Дни, когда была близость",
        helpText = "Такого цвета будет плитка дня, в котором указаны какие-либо интимные действия.",
        onClick = onPickSexColor
    )
    Spacer(Modifier.height(4.dp))

    // The Column stacks the tag header, tag field, switch row and the optional period block in
    // order.
    Column(modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A weight of 1f lets the label take the width the help icon leaves, so the icon stays
            // at the row's right end even when the label wraps.
            Text(
                text = "Состав интимной жизни (разделять запятой)",
                modifier = Modifier.weight(1f),
                color = colors.secondaryText,
                fontSize = 14.sp,
                style = MaterialTheme.typography.bodyMedium
            )

            // иконка-справка только для этого блока
            Box {
                // The icon does not open the menu itself. It asks the caller to set
                // intimateHelpExpanded to true, and the menu shows only after that value comes
                // back.
                IconButton(onClick = { onIntimateHelpExpandedChange(true) }) {
                    Icon(
                        imageVector = Icons.Outlined.HelpOutline,
                        contentDescription = "Справка",
                        modifier = Modifier.size(22.dp),
                        tint = colors.iconTint
                    )
                }

                // The DropdownMenu is placed relative to the enclosing Box, which holds only the
                // icon button, so it opens next to the icon. A tap outside or back press reports
                // false, and the caller must store it or the menu stays open.
                DropdownMenu(
                    expanded = intimateHelpExpanded,
                    onDismissRequest = { onIntimateHelpExpandedChange(false) },
                    modifier = Modifier.border(1.dp, colors.cardBorder, RoundedCornerShape(4.dp)),
                    containerColor = colors.menuSurface
                ) {
                    // The width cap of 260.dp makes the long help text wrap inside the popup
                    // instead of stretching it across the screen.
                    Box(
                        modifier = Modifier
                            .widthIn(max = 260.dp)
                            .padding(horizontal = 8.dp, vertical = 8.dp)
                    ) {
                        Text(
                            text = "Перечислите через запятую те аспекты интимной жизни, которые хотите добавлять в календаре. " +
                                    "Они будут доступны при долгом нажатии на день.",
                            fontSize = 13.sp,
                            color = colors.primaryText
                        )
                    }
                }
            }
        }

        // сам TextField (редактируемое поле)
        val tagsStyle = TextStyle(
            color = colors.primaryText,
            fontSize = 14.sp
        )
        // The tag text is passed through unchanged, commas and spaces included. Splitting on
        // commas is left to whoever reads intimateTagsText. With singleLine false and maxLines 2,
        // the field grows to two lines and then scrolls.
        OutlinedTextField(
            value = intimateTagsText,
            onValueChange = { onIntimateTagsTextChange(it) },
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            textStyle = tagsStyle,
            placeholder = {
                Text("соло, супружеский долг, 'устно', игрушки, без защиты", fontSize = 14.sp, color = colors.secondaryText)
            },
            singleLine = false,
            maxLines = 2,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = colors.primaryText,
                unfocusedTextColor = colors.primaryText,
                cursorColor = colors.iconTint,
                focusedBorderColor = colors.iconTint,
                unfocusedBorderColor = colors.cardBorder,
                focusedLabelColor = colors.secondaryText,
                unfocusedLabelColor = colors.secondaryText,
                focusedPlaceholderColor = colors.secondaryText,
                unfocusedPlaceholderColor = colors.secondaryText
            )
        )

        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The thumb colors are fixed literals, while the track and border colors come from the
            // theme, so only the thumbs keep the same look across themes.
            Switch(
                checked = intimateShowPeriods,
                onCheckedChange = { onIntimateShowPeriodsChange(it) },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color(0xFFFEEA08),
                    checkedTrackColor = colors.surfaceVariant,
                    checkedBorderColor = colors.cardBorder,
                    uncheckedThumbColor = Color(0xFF9F9F9F),
                    uncheckedTrackColor = colors.surface,
                    uncheckedBorderColor = colors.cardBorder
                )
            )
            Spacer(Modifier.width(12.dp))
            Text("Добавить информацию о месячных?", color = colors.primaryText, style = MaterialTheme.typography.bodyMedium)
        }

        // The period block is composed only while the switch is on. Turning it off hides the
        // fields but does not clear cycleLength, periodLength or the two colors, so the caller's
        // values come back when it is turned on again.
        if (intimateShowPeriods) {
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Non-digits are stripped before the callback, so typing "28d" reports "28" and
                // pasted "2 8" reports "28". An empty string still passes and nothing limits the
                // range, so the caller must handle "" and values such as "0" or "999" when
                // converting to a number.
                OutlinedTextField(
                    value = cycleLength,
                    onValueChange = { onCycleLengthChange(it.filter { it.isDigit() }) },
                    modifier = Modifier.weight(1f).padding(end = 8.dp),
                    label = { Text("Длина цикла", fontSize = 14.sp) },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = colors.primaryText,
                        unfocusedTextColor = colors.primaryText,
                        cursorColor = colors.iconTint,
                        focusedBorderColor = colors.iconTint,
                        unfocusedBorderColor = colors.cardBorder,
                        focusedLabelColor = colors.secondaryText,
                        unfocusedLabelColor = colors.secondaryText
                    )
                )
                // This field applies the same digit-only filter as cycle length. It carries no end
                // padding because the cycle field's 8.dp end padding already sets the gap, and
                // equal weights split the row in half.
                OutlinedTextField(
                    value = periodLength,
                    onValueChange = { onPeriodLengthChange(it.filter { it.isDigit() }) },
                    modifier = Modifier.weight(1f),
                    label = { Text("Длина месячных", fontSize = 14.sp) },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = colors.primaryText,
                        unfocusedTextColor = colors.primaryText,
                        cursorColor = colors.iconTint,
                        focusedBorderColor = colors.iconTint,
                        unfocusedBorderColor = colors.cardBorder,
                        focusedLabelColor = colors.secondaryText,
                        unfocusedLabelColor = colors.secondaryText
                    )
                )
            }

            // The actual-period legend comes first, followed by the predicted one. Both parse
            // their color on each composition, so a bad string throws as soon as the switch is
            // turned on.
            ColorLegendRow(
                color = Color(android.graphics.Color.parseColor(selectedColorFactual)),
                text = "Цвет дней фактических месячных",
                helpText = "Такого цвета будут плитки с месячными, которые вы указали сами или подтвердили в уведомлении.",
                onClick = onPickFactualColor
            )

            // The predicted-period color gets its own picker callback and is independent of the
            // actual-period color.
            ColorLegendRow(
                color = Color(android.graphics.Color.parseColor(selectedColorPredicted)),
                text = "Цвет дней расчётных месячных",
                helpText = "Такого цвета будут плитки с расчётными месячными, которые идут за фактическими.",
                onClick = onPickPredictedColor
            )
        }
    }
}
