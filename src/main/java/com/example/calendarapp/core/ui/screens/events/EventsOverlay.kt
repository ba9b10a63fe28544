/*
 * Shows a modal square card over a dimmed backdrop where the user creates or edits a birthday or
 * holiday. The user picks the kind with two icon tabs, types a name and chooses a date on a wheel
 * picker. EventsOverlay owns all editable state (tab, name, date) and passes it down to stateless
 * tab contents, so switching tabs keeps what was typed. Backdrop taps, system back and the close
 * corner button all go through requestClose, which asks for confirmation when the values differ
 * from the initial ones. Saving trims the name and hands it with the date to the callback matching
 * the selected tab; the caller decides what happens to the overlay afterwards.
 */
package com.example.calendarapp.core.ui.screens.events

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.example.calendarapp.core.ui.components.AppConfirmationDialog
import com.example.calendarapp.core.ui.components.AppDialogTone
import com.example.calendarapp.core.ui.reminders.DateOnlyWheelPicker
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.time.LocalDate

/**
 * Translucent black drawn over the whole screen behind the card.
 */
private val overlayDimColor = Color.Black.copy(alpha = 0.30f)
/**
 * Underline color of the selected tab in OverlayTabIcon.
 */
private val overlayActiveTabBottomBorder = Color(0xFF656565)

@Composable
fun EventsOverlay(
    initialName: String?,
    initialDate: LocalDate?,
    initialType: EventType?,
    onClose: () -> Unit,
    onDeleteRequest: () -> Unit,
    onBirthdaySaved: (date: LocalDate, name: String) -> Unit,
    onHolidaySaved: (date: LocalDate, name: String) -> Unit
) {
    val colors = AppChromeTheme.colors
    // A new event falls back to today's date. The value is keyed on initialDate, so it is
    // recomputed only when the caller passes a different date, and it is the baseline for the
    // dirty check below.
    val eventDate = remember(initialDate) { initialDate ?: LocalDate.now() }

    // Tab 0 is birthday and tab 1 is holiday. Only EventType.HOLIDAY opens tab 1, so a null or any
    // other type starts on the birthday tab.
    var selectedTab by remember(initialType) { mutableStateOf(if (initialType == EventType.HOLIDAY) 1 else 0) }
    val tabScrollState = rememberScrollState()
    // Both tabs share one scroll state, so each tab switch scrolls back to the top instead of
    // leaving the new content where the old one was scrolled.
    LaunchedEffect(selectedTab) { tabScrollState.scrollTo(0) }

    // Keyed on initialName, so passing a different event resets the typed text; a null name
    // becomes an empty field.
    var name by remember(initialName) { mutableStateOf(initialName ?: "") }
    var date by remember(eventDate) { mutableStateOf(eventDate) }
    // Set when an existing event is being edited
    val hasChanges = initialName != null && initialDate != null && initialType != null
    // Blank names cannot be saved: "   " trims to empty, which disables the save button.
    val canSave = name.trim().isNotEmpty()
    // The dialog flag resets to hidden whenever any of the three initial values changes.
    var showDiscardDialog by remember(initialName, initialDate, initialType) { mutableStateOf(false) }
    // Dirty means the trimmed name, the date or the tab differs from what the overlay opened with.
    // The name is compared trimmed against the raw initial name. For initialName "Ann", typing
    // "Ann " is not dirty, and for a new event a field of only spaces is not dirty either.
    val isDirty = name.trim() != (initialName ?: "") ||
            date != eventDate ||
            selectedTab != if (initialType == EventType.HOLIDAY) 1 else 0

    // Central close path. It closes at once when nothing changed; otherwise it only shows the
    // discard dialog, and onClose then runs from that dialog's confirm action.
    fun requestClose() {
        if (isDirty) {
            showDiscardDialog = true
        } else {
            onClose()
        }
    }

    // Always enabled, so system back never bypasses the dirty check while the overlay is composed.
    BackHandler(enabled = true) { requestClose() }

    Box(modifier = Modifier.fillMaxSize()) {
        // This full-size dim layer is declared before the card, so the card draws above it. Taps
        // on the dimmed area outside the card are routed through requestClose.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(overlayDimColor)
                .clickable(onClick = { requestClose() })
        )

        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 12.dp)
        ) {
            // aspectRatio(1f) makes the card as tall as it is wide after the 12dp side padding.
            // The form area below the tabs takes whatever height remains.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f),
                shape = RoundedCornerShape(10.dp),
                color = colors.menuSurface,
                shadowElevation = 12.dp
            ) {
                // The outer Box lets the two corner buttons overlap the column's top corners.
                Box(modifier = Modifier.fillMaxSize()) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 20.dp, vertical = 20.dp)
                    ) {
                        Text(
                            text = "Добавляем событие:",
                            color = colors.primaryText,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 20.dp)
                        )
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(40.dp)
                        ) {
                            OverlayTabIcon(
                                index = 0,
                                currentIndex = selectedTab,
                                onClick = { selectedTab = 0 },
                                icon = Icons.Filled.Cake,
                                modifier = Modifier.weight(1f)
                            )
                            OverlayTabIcon(
                                index = 1,
                                currentIndex = selectedTab,
                                onClick = { selectedTab = 1 },
                                icon = Icons.Filled.Celebration,
                                modifier = Modifier.weight(1f)
                            )
                        }
                        Spacer(modifier = Modifier.height(16.dp))
                        // weight(1f) gives the scrolling area only the height left after the
                        // title, tab row and spacer inside the square card. Content taller than
                        // that scrolls.
                        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                            Column(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .verticalScroll(tabScrollState)
                            ) {
                                // Both branches receive the same hoisted name and date, so
                                // switching tabs keeps them. Only the field label and the save
                                // callback depend on the tab.
                                when (selectedTab) {
                                    0 -> AddBirthdayTabContent(
                                        name = name, date = date,
                                        onNameChange = { name = it },
                                        onDateChange = { date = it }
                                    )
                                    else -> AddHolidayTabContent(
                                        name = name, date = date,
                                        onNameChange = { name = it },
                                        onDateChange = { date = it }
                                    )
                                }
                            }
                        }
                    }

                    // When all three initial values were given (editing), this corner calls
                    // onDeleteRequest directly without the dirty check. For a new event it closes
                    // through requestClose.
                    EventOverlayCornerActionButton(
                        icon = if (hasChanges) Icons.Filled.Delete else Icons.Filled.Close,
                        contentDescription = if (hasChanges) "Удалить" else "Закрыть",
                        containerColor = Color(0xFFFFE1E1),
                        contentColor = Color(0xFF9B1C1C),
                        shape = RoundedCornerShape(topStart = 10.dp, bottomEnd = 10.dp),
                        onClick = if (hasChanges) onDeleteRequest else ::requestClose,
                        modifier = Modifier.align(Alignment.TopStart)
                    )
                    EventOverlayCornerActionButton(
                        icon = Icons.Filled.Check,
                        contentDescription = "Сохранить",
                        containerColor = Color(0xFFDDF5E2),
                        contentColor = Color(0xFF167A32),
                        shape = RoundedCornerShape(topEnd = 10.dp, bottomStart = 10.dp),
                        onClick = {
                            if (!canSave) return@EventOverlayCornerActionButton
                            when (selectedTab) {
                                // The guard above repeats the enabled check. When it passes, the
                                // trimmed name and the date go to the callback of the selected
                                // tab, and any tab other than 0 counts as holiday. The overlay is
                                // not closed here.
                                0 -> onBirthdaySaved(date, name.trim())
                                else -> onHolidaySaved(date, name.trim())
                            }
                        },
                        enabled = canSave,
                        modifier = Modifier.align(Alignment.TopEnd)
                    )
                }
            }
        }
    }

    // Placed outside the overlay Box and driven by showDiscardDialog. Confirm clears the flag
    // before calling onClose; dismiss only clears it and keeps the edits.
    AppConfirmationDialog(
        visible = showDiscardDialog,
        title = "Выйти без сохранения?",
        text = "Изменения в событии будут потеряны.",
        confirmText = "Выйти",
        dismissText = "Остаться",
        tone = AppDialogTone.Destructive,
        onConfirm = { showDiscardDialog = false; onClose() },
        onDismiss = { showDiscardDialog = false }
    )
}

/**
 * Fixed 58x46dp icon button for a card corner. When disabled, both the container and content
 * colors drop to 45% alpha and the click is switched off, so onClick is not called.
 */
@Composable
private fun EventOverlayCornerActionButton(
    icon: ImageVector,
    contentDescription: String,
    containerColor: Color,
    contentColor: Color,
    shape: RoundedCornerShape,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    val resolvedContainer = if (enabled) containerColor else containerColor.copy(alpha = 0.45f)
    val resolvedContent = if (enabled) contentColor else contentColor.copy(alpha = 0.45f)
    Surface(
        modifier = modifier
            .width(58.dp)
            .height(46.dp)
            .clickable(enabled = enabled, onClick = onClick),
        shape = shape,
        color = resolvedContainer
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                tint = resolvedContent,
                modifier = Modifier.size(30.dp)
            )
        }
    }
}

/**
 * Tab cell that fills its row height. It is selected when its index equals currentIndex, which
 * changes the background and icon tint and adds a 1dp bottom line. The icon has no content
 * description.
 */
@Composable
private fun OverlayTabIcon(
    index: Int,
    currentIndex: Int,
    onClick: () -> Unit,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    modifier: Modifier = Modifier
) {
    val colors = AppChromeTheme.colors
    val isSelected = index == currentIndex
    val bg = if (isSelected) colors.surfaceVariant else colors.menuSurface
    val contentColor = if (isSelected) colors.primaryText else colors.secondaryText
    Box(
        modifier = modifier
            .fillMaxHeight()
            .background(bg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(imageVector = icon, contentDescription = null, tint = contentColor)
        if (isSelected) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(overlayActiveTabBottomBorder)
            )
        }
    }
}

/**
 * Birthday form with a single-line name field and a date wheel. It holds no state and reports
 * every edit through the callbacks to EventsOverlay.
 */
@Composable
private fun AddBirthdayTabContent(
    name: String, date: LocalDate,
    onNameChange: (String) -> Unit, onDateChange: (LocalDate) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
        OutlinedTextField(
            value = name, onValueChange = onNameChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Имя именинника") },
            singleLine = true, colors = eventOverlayFieldColors()
        )
        Spacer(modifier = Modifier.height(8.dp))
        EventDateWheelRow(date = date, onDateChange = onDateChange)
        Spacer(modifier = Modifier.height(16.dp))
    }
}

/**
 * Holiday form, laid out the same as the birthday form and differing only in the field label.
 */
@Composable
private fun AddHolidayTabContent(
    name: String, date: LocalDate,
    onNameChange: (String) -> Unit, onDateChange: (LocalDate) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
        OutlinedTextField(
            value = name, onValueChange = onNameChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Название праздника") },
            singleLine = true, colors = eventOverlayFieldColors()
        )
        Spacer(modifier = Modifier.height(8.dp))
        EventDateWheelRow(date = date, onDateChange = onDateChange)
        Spacer(modifier = Modifier.height(16.dp))
    }
}

/**
 * Centers the date wheel across the full width. The chosen date flows back through onDateChange
 * into the overlay's date state.
 */
@Composable
private fun EventDateWheelRow(date: LocalDate, onDateChange: (LocalDate) -> Unit) {
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        DateOnlyWheelPicker(date = date, onDateChange = onDateChange, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Composable because it reads AppChromeTheme colors inside a composable defaults call. Text,
 * cursor, container and label colors follow the theme, while the focused and unfocused borders use
 * fixed colors.
 */
@Composable
private fun eventOverlayFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = AppChromeTheme.colors.primaryText,
    unfocusedTextColor = AppChromeTheme.colors.primaryText,
    focusedContainerColor = AppChromeTheme.colors.surface,
    unfocusedContainerColor = AppChromeTheme.colors.surface,
    cursorColor = AppChromeTheme.colors.primaryText,
    focusedBorderColor = Color(0xFF6E6E6E),
    unfocusedBorderColor = Color(0xFFB4B4B4),
    focusedLabelColor = AppChromeTheme.colors.secondaryText,
    unfocusedLabelColor = AppChromeTheme.colors.secondaryText
)
