// Parts of another version of the work day card (merged in from WorkDayActionCard.5.kt and .7.kt), called by
// nothing: a vacation dialog with a wage entry (LocalWageEntry) over a WorkVacationEntry with id/rangeStart/
// rangeEnd fields the model does not have, and a part selector and a duration row. The card uses the other
// WorkVacationDialog and WorkShiftSegmentedButtons/WorkCustomPartSegmentedButtons. Kept out of the build
// (build-excludes.txt).
package com.example.calendarapp.core.ui.overlays.day_actions

import android.content.Context
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.models_calendar.WorkCalendar
import com.example.calendarapp.core.models_calendar.WorkCustomSchedulePart
import com.example.calendarapp.core.models_calendar.work_logic.WorkCustomScheduleCalculator
import com.example.calendarapp.core.models_calendar.work_logic.WorkMoney
import com.example.calendarapp.core.models_calendar.work_logic.WorkMonthlyPayCalculator
import com.example.calendarapp.core.models_calendar.work_logic.WorkPayCalculator
import com.example.calendarapp.core.models_calendar.work_logic.WorkScheduleCalculator
import com.example.calendarapp.core.models_calendar.work_logic.WorkVacationCalculator
import com.example.calendarapp.core.ui.components.AppConfirmationDialog
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.models_calendar.WorkVacationEntry
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.ui.components.AppDialogTone
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.calendarapp.core.ui.theme.AppChromeColors
import java.util.UUID
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.vector.ImageVector
import com.example.calendarapp.core.ui.reminders.DateOnlyWheelPicker
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.example.calendarapp.core.models_calendar.work_logic.WorkScheduleCalculator.ShiftType
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.luminance

/**
 * Edits a vacation range and its payout in a nearly full-screen dialog. Saving validates the dates
 * and amount, then hands out a WorkVacationEntry and a matching LocalWageEntry. Deleting goes
 * through a confirmation dialog first. The dialog never closes itself: onSaveVacation,
 * onDeleteVacation and onDismiss are the caller's chance to hide it.
 */
@Composable
private fun WorkVacationDialog(
    existingEntry: WorkVacationEntry?,
    selectedDate: LocalDate,
    defaultAutopay: Long,
    autoVacationPay: Boolean,
    isDarkTheme: Boolean,
    colors: AppChromeColors,
    onDismiss: () -> Unit,
    onSaveVacation: (WorkVacationEntry) -> Unit,
    onDeleteVacation: (WorkVacationEntry) -> Unit,
    onSaveWage: (LocalWageEntry) -> Unit,
) {
    // Every piece of state is keyed by the entry id and the selected date, so opening the dialog
    // for another entry or day starts fresh. A new range starts the day before selectedDate. For
    // example, if selectedDate is the 10th, the start is the 9th.
    var startDate by rememberSaveable(existingEntry?.id, selectedDate) {
        mutableStateOf(existingEntry?.rangeStart ?: selectedDate.minusDays(1))
    }
    var endDate by rememberSaveable(existingEntry?.id, selectedDate) {
        // This reads startDate as it was initialised just above, so a new range defaults to one
        // day. In the example, the 9th to the 10th.
        mutableStateOf(existingEntry?.rangeEnd ?: startDate.plusDays(1))
    }
    // Also keyed by defaultAutopay, so a changed autopay value resets the text. Stored amounts are
    // in minor units and shown as input text.
    var amountText by rememberSaveable(existingEntry?.id, selectedDate, defaultAutopay) {
        mutableStateOf(WorkMoney.formatRublesInput(existingEntry?.manualAmountMinor ?: defaultAutopay))
    }
    // An existing entry keeps its stored manual flag. A new entry starts with the switch off in
    // both branches.
    var isManualAmount by rememberSaveable(existingEntry?.id, autoVacationPay, selectedDate) {
        mutableStateOf(
            when {
                existingEntry != null -> existingEntry.hasManualPayoutAmount
                autoVacationPay -> false
                else -> false
            },
        )
    }
    // Becomes true once the user types an amount or turns the switch on. After that, the autopay
    // value no longer overwrites amountText for these keys, even if the switch is turned off
    // again.
    var userEdited by rememberSaveable(existingEntry?.id, selectedDate) { mutableStateOf(false) }
    var showDeleteConfirm by rememberSaveable(existingEntry?.id, selectedDate) { mutableStateOf(false) }
    var errorText by rememberSaveable(existingEntry?.id, selectedDate) { mutableStateOf<String?>(null) }

    // Re-runs whenever any listed key changes. While the switch is off and the user has not
    // edited, the text keeps tracking defaultAutopay, for example after the dates change.
    LaunchedEffect(autoVacationPay, startDate, endDate, isManualAmount, userEdited, existingEntry?.id, defaultAutopay) {
        if (!isManualAmount && !userEdited) {
            amountText = WorkMoney.formatRublesInput(defaultAutopay)
        }
    }

    // Text that does not parse falls back to defaultAutopay, so amountMinor is never null.
    // Recomputed only when amountText changes.
    val amountMinor = remember(amountText) {
        WorkMoney.parseRublesToMinor(amountText) ?: defaultAutopay
    }

    // Stops at the first failed check and shows its message. It does not close the dialog; that is
    // left to the callbacks.
    fun saveVacation() {
        // The end date must be strictly after the start. A range from the 9th to the 9th is
        // rejected, while the 9th to the 10th passes.
        if (!endDate.isAfter(startDate)) {
            errorText = "Дата окончания должна быть позже даты начала"
            return
        }
        val amount = amountMinor
        // Fails only if parsing produced a negative number, because the fallback autopay value
        // replaces unparseable text.
        if (amount < 0) {
            errorText = "Введите корректную сумму"
            return
        }
        errorText = null
        // An existing entry is copied, so its id and any other fields survive. A new entry gets a
        // random UUID and uses endDate as its date.
        val saved = existingEntry?.copy(
            rangeStart = startDate,
            rangeEnd = endDate,
            manualAmountMinor = amount,
            hasManualPayoutAmount = isManualAmount,
        ) ?: WorkVacationEntry(
            id = UUID.randomUUID().toString(),
            date = endDate,
            rangeStart = startDate,
            rangeEnd = endDate,
            manualAmountMinor = amount,
            hasManualPayoutAmount = isManualAmount,
        )
        // The vacation is sent before the wage. The amount is saved even when the switch is off;
        // in that case it is normally the autopay text.
        onSaveVacation(saved)
        // Each save creates a wage entry with a fresh random id, so saving twice produces two wage
        // entries with different ids.
        onSaveWage(
            LocalWageEntry(
                id = UUID.randomUUID().toString(),
                date = endDate,
                kind = LocalWageKind.VACATION_PAY,
                amountMinor = amount,
                isAdvance = false,
            ),
        )
    }

    // Back press does not dismiss the dialog. A tap outside calls onDismiss and discards unsaved
    // edits. Turning off platform default width lets the card set its own width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = false,
            dismissOnClickOutside = true,
        ),
    ) {
        BoxWithConstraints {
            // The card takes 90% of the width and 95% of the height, but never less than 360dp
            // tall. For example, a 300dp-high window still gets a 360dp card.
            val cardWidth = maxWidth * 0.90f
            val cardHeight = (maxHeight * 0.95f).coerceAtLeast(360.dp)
            Card(
                modifier = Modifier
                    .width(cardWidth)
                    .height(cardHeight),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = colors.surface),
                border = BorderStroke(1.dp, colors.cardBorder.copy(alpha = if (isDarkTheme) 0.95f else 0.88f)),
            ) {
                Box(modifier = Modifier.fillMaxSize()) {
                    // The 58dp top padding leaves room for the title and corner buttons, which are
                    // drawn over the column in the same Box. The column scrolls when the content
                    // is taller than the card.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(start = 20.dp, top = 58.dp, end = 20.dp, bottom = 20.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Changing either date clears any shown error, so a fixed range no longer
                        // shows the old message.
                        VacationDateWheelRow(
                            label = "Дата начала",
                            value = startDate,
                            onValueChange = {
                                startDate = it
                                errorText = null
                            },
                        )
                        VacationDateWheelRow(
                            label = "Дата конца",
                            value = endDate,
                            onValueChange = {
                                endDate = it
                                errorText = null
                            },
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = "Оплачиваемый отпуск",
                                    color = colors.primaryText,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Medium,
                                )
                                // The subtitle follows the switch state, not whether the entry has
                                // a stored amount.
                                Text(
                                    text = if (isManualAmount) {
                                        "Авторасчет можно поправить вручную."
                                    } else {
                                        "Отпуск без отпускных выплат."
                                    },
                                    color = colors.secondaryText,
                                    fontSize = 12.sp,
                                    lineHeight = 16.sp,
                                )
                            }
                            // Turning the switch off does not reset amountText; only the
                            // LaunchedEffect can reset it, and only when userEdited is still
                            // false.
                            Switch(
                                checked = isManualAmount,
                                onCheckedChange = { checked ->
                                    isManualAmount = checked
                                    if (checked && !userEdited) {
                                        // Turning the switch on before any edit first refreshes
                                        // the field to the current autopay value, so editing
                                        // starts from the computed amount.
                                        amountText = WorkMoney.formatRublesInput(defaultAutopay)
                                    }
                                    if (checked) {
                                        // Turning the switch on counts as an edit, which stops the
                                        // LaunchedEffect from overwriting the amount from then on.
                                        userEdited = true
                                    }
                                    errorText = null
                                },
                                colors = SwitchDefaults.colors(
                                    checkedThumbColor = Color(0xFFFEEA08),
                                    checkedTrackColor = colors.surfaceVariant,
                                    checkedBorderColor = colors.cardBorder,
                                    uncheckedThumbColor = colors.surface,
                                    uncheckedTrackColor = colors.surfaceVariant,
                                    uncheckedBorderColor = colors.cardBorder,
                                ),
                            )
                        }
                        // The autopay hint and the amount field appear only in manual mode. The
                        // amount is still saved when they are hidden.
                        if (isManualAmount) {
                            Text(
                                text = "Авторасчет: ${WorkMoney.formatRubles(defaultAutopay)}",
                                color = colors.secondaryText,
                                fontSize = 13.sp,
                            )
                            // Input is sanitised by WorkMoney on every keystroke. Blank input
                            // becomes "0", so clearing the field shows 0 instead of an empty box.
                            OutlinedTextField(
                                value = amountText,
                                onValueChange = { value ->
                                    val clean = WorkMoney.sanitizeRublesInput(value)
                                    amountText = clean.ifBlank { "0" }
                                    userEdited = true
                                    errorText = null
                                },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Сумма отпускных") },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                singleLine = true,
                                colors = workFieldColors(),
                            )
                        }
                        // Delete is offered only when editing an existing entry, because there is
                        // nothing to remove for a new one.
                        if (existingEntry != null) {
                            TextButton(
                                onClick = { showDeleteConfirm = true },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text("Удалить отпуск")
                            }
                        }
                        // The error is shown at the end of the scrolling column, below the other
                        // fields.
                        errorText?.let { error ->
                            Text(
                                text = error,
                                color = MaterialTheme.colorScheme.error,
                                fontSize = 12.sp,
                                lineHeight = 16.sp,
                            )
                        }
                    }

                    // Drawn after the column, so it sits on top of the column inside the Box. The
                    // title text differs for new and existing entries.
                    Text(
                        text = if (existingEntry == null) "Настройка отпуска" else "Изменить отпуск",
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 17.dp),
                        color = colors.primaryText,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                    )

                    // The shared corner radius gives the two buttons mirrored shapes: only the
                    // corner facing into the card's content is rounded.
                    val cornerBottom = 10.dp
                    // Close calls onDismiss directly, so unsaved edits are lost.
                    VacationCornerActionButton(
                        modifier = Modifier.align(Alignment.TopStart),
                        icon = Icons.Filled.Close,
                        contentDescription = "Закрыть",
                        buttonColor = Color(0xFFFFE1E1),
                        iconColor = Color(0xFF9B1C1C),
                        shape = RoundedCornerShape(
                            topStart = 10.dp,
                            topEnd = 0.dp,
                            bottomStart = 0.dp,
                            bottomEnd = cornerBottom,
                        ),
                        onClick = onDismiss,
                    )
                    // Save runs saveVacation, which either reports through the callbacks or leaves
                    // the dialog open with an error message.
                    VacationCornerActionButton(
                        modifier = Modifier.align(Alignment.TopEnd),
                        icon = Icons.Filled.Check,
                        contentDescription = "Сохранить",
                        buttonColor = Color(0xFFDDF5E2),
                        iconColor = Color(0xFF167A32),
                        shape = RoundedCornerShape(
                            topStart = 0.dp,
                            topEnd = 10.dp,
                            bottomStart = 10.dp,
                            bottomEnd = 0.dp,
                        ),
                        onClick = { saveVacation() },
                    )
                }
            }
        }
    }

    // Shown outside the Dialog composable, and only while the flag is set and an entry exists.
    // Confirming clears the flag before calling onDeleteVacation.
    if (showDeleteConfirm && existingEntry != null) {
        WorkConfirmDialog(
            title = "Удалить отпуск?",
            description = "Запись отпуска будет удалена.",
            confirmText = "Удалить",
            dismissText = "Отмена",
            isDarkTheme = isDarkTheme,
            colors = colors,
            onConfirm = {
                showDeleteConfirm = false
                onDeleteVacation(existingEntry)
            },
            onDismiss = { showDeleteConfirm = false },
        )
    }
}


/**
 * Renders nothing when disabled. DAY and NIGHT draw the same coloured segmented row from segments,
 * while CUSTOM draws customPartOptions and ignores segments. What selectedSegment indexes
 * therefore depends on partKind.
 */
@Composable
private fun WorkPartSelector(
    enabled: Boolean,
    modifier: Modifier,
    segments: List<String>,
    selectedSegment: Int,
    partKind: WorkPartKind,
    customPartOptions: List<WorkCustomPartOption>,
    onSelectSegment: (Int) -> Unit
) {
    if (!enabled) return
    when (partKind) {
        WorkPartKind.DAY -> SegmentedButtons(
            modifier = modifier,
            segments = segments,
            selectedIndex = selectedSegment,
            onSelect = onSelectSegment,
            useColors = true
        )

        WorkPartKind.NIGHT -> SegmentedButtons(
            modifier = modifier,
            segments = segments,
            selectedIndex = selectedSegment,
            onSelect = onSelectSegment,
            useColors = true
        )

        WorkPartKind.CUSTOM -> WorkCustomPartSegmentedButtons(
            modifier = modifier,
            options = customPartOptions,
            selectedIndex = selectedSegment,
            onSelect = onSelectSegment
        )


    }
}


/**
 * Draws a 42dp-high row of equally weighted segments. Tapping a segment reports its index, and the
 * caller owns the selection.
 */
@Composable
private fun SegmentedButtons(
    modifier: Modifier,
    segments: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    useColors: Boolean
) {
    Row(modifier = modifier.height(42.dp)) {
        segments.forEachIndexed { index, label ->
            val isSelected = index == selectedIndex
            // A selected segment in colour mode gets a text colour chosen by workSegmentTextColor
            // for its segment colour. Without colours, it uses the background colour on the accent
            // fill.
            val foreground = if (isSelected) {
                if (!useColors) AppChromeTheme.colors.background else workSegmentTextColor(getSegmentColor(index))
            } else {
                AppChromeTheme.colors.primaryText
            }
            val background = if (isSelected) {
                if (useColors) getSegmentColor(index) else AppChromeTheme.colors.accent
            } else {
                AppChromeTheme.colors.surface
            }
            // The first segment rounds its start corners and the last rounds its end corners. With
            // a single segment, index 0 matches the first branch, so only the start corners are
            // rounded.
            val shape = when (index) {
                0 -> RoundedCornerShape(topStart = 18.dp, bottomStart = 18.dp)
                segments.lastIndex -> RoundedCornerShape(topEnd = 18.dp, bottomEnd = 18.dp)
                else -> RoundedCornerShape(0.dp)
            }
            // Each segment draws its own 1dp border. The colour check here repeats the one in
            // background, so unselected segments always use the surface colour.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable { onSelect(index) },
                shape = shape,
                color = if (isSelected) background else AppChromeTheme.colors.surface,
                border = BorderStroke(1.dp, AppChromeTheme.colors.cardBorder)
            ) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = label,
                        color = foreground,
                        fontSize = 12.sp,
                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(vertical = 8.dp, horizontal = 3.dp)
                    )
                }
            }
        }
    }
}


/**
 * Shows nothing when endDate is blank or extraDays is zero or negative. Otherwise, the second line
 * reads relativeDayLabel(endDate), a dash, and the count. For example, an extraDays of 2 ends the
 * line with "- 2".
 */
@Composable
private fun WorkDurationRow(endDate: String, extraDays: Int, modifier: Modifier = Modifier) {
    if (endDate.isBlank() || extraDays <= 0) return
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The title is kept to one line and truncated with an ellipsis on narrow widths.
        Text(
            text = "แผนเวรแบบข้ามวัน",
            fontSize = 12.sp,
            color = AppChromeTheme.colors.primaryText,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = "${relativeDayLabel(endDate)} - $extraDays",
            fontSize = 10.sp,
            color = AppChromeTheme.colors.secondaryText,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

