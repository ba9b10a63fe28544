/*
 * Shows a card for one day where the user adds a reminder, a birthday or a holiday, picked with
 * three tab icons. BaseDayActionCard holds all the state: tab index, a name shared by two tabs,
 * the picked date and a reminder commit counter. It passes that state down to stateless tab
 * contents, which report edits back through callbacks. The check button saves by tab: birthday and
 * holiday call the caller's callbacks with the trimmed name and date. The reminder tab only bumps
 * the counter it hands to ReminderEditorContent, whose onSave result is forwarded to
 * onSaveReminder.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.ui.reminders.DateOnlyWheelPicker
import com.example.calendarapp.core.ui.reminders.ReminderEditorContent
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Collects input and calls one of onSaveBirthday, onSaveHoliday or onSaveReminder; it stores
 * nothing itself, so keeping the data and closing the card after a save are up to the caller.
 */
@Composable
fun BaseDayActionCard(
    date: LocalDate,
    onClose: () -> Unit,
    onSaveBirthday: (LocalDate, String) -> Unit,
    onSaveHoliday: (LocalDate, String) -> Unit,
    onSaveReminder: (CalendarDataStorage.Reminder) -> Unit,
) {
    val colors = AppChromeTheme.colors

    // Tab 0 is reminder, 1 is birthday, 2 is holiday; the icon row, the content switch and the
    // save click all use these same numbers, so they must change together.
    var tab by remember { mutableStateOf(0) }
    // This yields date itself; it serves as the key for the states below, so they restart when the
    // card gets a new date. Tab and name are not keyed and keep their values across a date change.
    val initialDate = remember(date) { date }
    // One name serves both the birthday and holiday tabs, so text typed on one tab is still there
    // after switching to the other.
    var name by remember { mutableStateOf("") }
    var selectedDate by remember(initialDate) { mutableStateOf(initialDate) }
    // Each increment hands ReminderEditorContent a new commitFromAboveTick value; this is the
    // card's only way to request a save from the reminder editor.
    var reminderCommitTick by remember(initialDate) { mutableStateOf(0) }

    // The reminder tab is always saveable from the card's view; the other tabs need a name that is
    // not blank, e.g. "   " trims to empty and disables the check button.
    val saveEnabled = when (tab) {
        0 -> true
        else -> name.trim().isNotEmpty()
    }

    // The reminder editor gets a taller card; anything that still does not fit scrolls, because
    // the column below uses verticalScroll.
    val cardHeight = when (tab) {
        0 -> 560.dp
        else -> 430.dp
    }

    Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(cardHeight),
            shape = RoundedCornerShape(10.dp),
            color = colors.menuSurface,
            shadowElevation = 12.dp,
        ) {
            // The Box lets the two corner buttons sit over the scrolling column; they are declared
            // after it, so they are drawn on top and stay fixed while the content scrolls.
            Box(modifier = Modifier.fillMaxSize()) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                ) {
                    // Shows the card's own date, not selectedDate, so turning the wheel on the
                    // birthday or holiday tab does not change this header.
                    Text(
                        text = date.format(dateFormatter),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp),
                        color = colors.secondaryText,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        text = "Что добавить в этот день?",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 12.dp),
                        color = colors.primaryText,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center,
                    )
                    // Each icon gets weight 1f, so the three tabs split the row width equally at a
                    // fixed 40dp height.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(40.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        BaseTabIcon(
                            index = 0,
                            currentIndex = tab,
                            onClick = { tab = 0 },
                            icon = Icons.Filled.Notifications,
                            modifier = Modifier.weight(1f),
                        )
                        BaseTabIcon(
                            index = 1,
                            currentIndex = tab,
                            onClick = { tab = 1 },
                            icon = Icons.Filled.Cake,
                            modifier = Modifier.weight(1f),
                        )
                        BaseTabIcon(
                            index = 2,
                            currentIndex = tab,
                            onClick = { tab = 2 },
                            icon = Icons.Filled.Celebration,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    Box(modifier = Modifier.fillMaxWidth()) {
                        // Any tab value other than 0, 1 or 2 shows no content here and makes the
                        // save click do nothing.
                        when (tab) {
                            // reminder = null asks for a new reminder on initialDate;
                            // saveActionEnabled is false, so saving goes through the card's check
                            // button and the commit counter instead.
                            0 -> ReminderEditorContent(
                                date = initialDate,
                                reminder = null,
                                onSave = { result -> onSaveReminder(result.reminder) },
                                saveActionEnabled = false,
                                commitFromAboveTick = reminderCommitTick,
                            )
                            // Birthday and holiday tabs share name and selectedDate, so a date
                            // picked on one tab carries over to the other.
                            1 -> BaseBirthdayTabContent(
                                name = name,
                                date = selectedDate,
                                onNameChange = { name = it },
                                onDateChange = { selectedDate = it },
                            )
                            2 -> BaseHolidayTabContent(
                                name = name,
                                date = selectedDate,
                                onNameChange = { name = it },
                                onDateChange = { selectedDate = it },
                            )
                        }
                    }
                }

                // The close button sits top-left; its shape rounds only the outer corners,
                // matching the card's 10dp radius.
                BaseCornerActionButton(
                    icon = Icons.Filled.Close,
                    contentDescription = "Закрыть",
                    containerColor = Color(0xFFFFE1E1),
                    contentColor = Color(0xFF9B1C1C),
                    shape = RoundedCornerShape(topStart = 10.dp, bottomEnd = 10.dp),
                    onClick = onClose,
                    modifier = Modifier.align(Alignment.TopStart),
                )

                // Stays enabled on the reminder tab, but on the birthday and holiday tabs it
                // follows saveEnabled, so it is dimmed and ignores taps while the name is blank.
                BaseCornerActionButton(
                    icon = Icons.Filled.Check,
                    contentDescription = "Сохранить",
                    containerColor = Color(0xFFDDF5E2),
                    contentColor = Color(0xFF167A32),
                    shape = RoundedCornerShape(topEnd = 10.dp, bottomStart = 10.dp),
                    enabled = saveEnabled,
                    onClick = {
                        when (tab) {
                            // Does not call onSaveReminder directly; the reminder reaches it
                            // through the onSave lambda given to ReminderEditorContent above.
                            0 -> reminderCommitTick++
                            1 -> onSaveBirthday(selectedDate, name.trim())
                            2 -> onSaveHoliday(selectedDate, name.trim())
                        }
                    },
                    modifier = Modifier.align(Alignment.TopEnd),
                )
            }
        }
}

/**
 * Two-digit day, two-digit month, four-digit year, joined by dashes; used for the card header.
 */
private val dateFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy")
private val activeTabBg = Color(0xFFF3F3F3)
private val activeTabBottomBorder = Color(0xFF656565)
private val activeIconColor = Color(0xFF000000)
private val baseTextColor = Color(0xFF4D4D4D)

/**
 * A tab is active when index equals currentIndex. The active tab gets the primary text tint, the
 * surfaceVariant background and a 1dp bottom line; the others get the secondary tint on the menu
 * surface.
 */
@Composable
fun BaseTabIcon(
    index: Int,
    currentIndex: Int,
    onClick: () -> Unit,
    icon: ImageVector,
    modifier: Modifier = Modifier
) {
    val colors = AppChromeTheme.colors
    val isActive = index == currentIndex
    val iconTint = if (isActive) colors.primaryText else colors.secondaryText
    val background = if (isActive) colors.surfaceVariant else colors.menuSurface

    Box(
        modifier = modifier
            .fillMaxHeight()
            .background(background)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            icon,
            contentDescription = null,
            tint = iconTint
        )

        if (isActive) {
            // Drawn last and aligned to the bottom, so the 1dp line overlays the tab's lower edge
            // across its full width.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(activeTabBottomBorder)
            )
        }
    }
}

/**
 * Both name fields use these colors: the same surface container whether focused or not, and a
 * border that darkens on focus.
 */
@Composable
private fun baseActionFieldColors(): TextFieldColors {
    val colors = AppChromeTheme.colors
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = colors.primaryText,
        unfocusedTextColor = colors.primaryText,
        focusedContainerColor = colors.surface,
        unfocusedContainerColor = colors.surface,
        focusedBorderColor = Color(0xFF6E6E6E),
        unfocusedBorderColor = Color(0xFFB4B4B4),
        cursorColor = colors.primaryText,
        focusedLabelColor = colors.secondaryText,
        unfocusedLabelColor = colors.secondaryText,
    )
}

/**
 * Stateless: the name and date come from the caller and every edit goes back through the
 * callbacks, so the card's state stays the single source.
 */
@Composable
fun BaseBirthdayTabContent(
    name: String,
    date: LocalDate,
    onNameChange: (String) -> Unit,
    onDateChange: (LocalDate) -> Unit
) {
    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(bottom = 16.dp)) {
        OutlinedTextField(
            value = name,
            onValueChange = onNameChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Имя") },
            singleLine = true,
            colors = baseActionFieldColors()
        )
        Spacer(Modifier.height(8.dp))
        BaseEventDateWheelRow(date, onDateChange)
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Same layout as the birthday content; only the field label differs, and it uses the same shared
 * name and date state.
 */
@Composable
fun BaseHolidayTabContent(
    name: String,
    date: LocalDate,
    onNameChange: (String) -> Unit,
    onDateChange: (LocalDate) -> Unit
) {
    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(bottom = 16.dp)) {
        OutlinedTextField(
            value = name,
            onValueChange = onNameChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Название.. Например, Новый год") },
            singleLine = true,
            colors = baseActionFieldColors()
        )
        Spacer(Modifier.height(8.dp))
        BaseEventDateWheelRow(date, onDateChange)
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * A fixed 58 by 46dp corner button. When disabled, both the container and the icon drop to 45%
 * alpha, and clickable with enabled false ignores taps.
 */
@Composable
private fun BaseCornerActionButton(
    icon: ImageVector,
    contentDescription: String,
    containerColor: Color,
    contentColor: Color,
    shape: RoundedCornerShape,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Surface(
        modifier = modifier
            .width(58.dp)
            .height(46.dp)
            .clickable(enabled = enabled, onClick = onClick),
        shape = shape,
        color = if (enabled) containerColor else containerColor.copy(alpha = 0.45f),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(30.dp),
                tint = if (enabled) contentColor else contentColor.copy(alpha = 0.45f),
            )
        }
    }
}

/**
 * Centers the date wheel at full width; both event tabs use it, so the picker looks the same on
 * each.
 */
@Composable
private fun BaseEventDateWheelRow(
    date: LocalDate,
    onDateChange: (LocalDate) -> Unit,
) {
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        DateOnlyWheelPicker(
            date = date,
            onDateChange = onDateChange,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
