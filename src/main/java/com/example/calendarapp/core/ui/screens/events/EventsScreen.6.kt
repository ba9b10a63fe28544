package com.example.calendarapp.core.ui.screens.events

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.events.HolidaySettingsRepository
import com.example.calendarapp.core.ui.theme.AppChromeTheme

@Composable
private fun EventsSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AppChromeTheme.colors
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        singleLine = true,
        label = { Text("Поиск по имени", color = colors.secondaryText) },
        leadingIcon = {
            Icon(
                imageVector = Icons.Filled.Search,
                contentDescription = null,
                tint = colors.secondaryText
            )
        },
        trailingIcon = {
            if (value.isNotBlank()) {
                // Clearing goes through onValueChange, so the caller's state stays the only source
                // of the text.
                IconButton(onClick = { onValueChange("") }) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = "Очистить",
                        tint = colors.secondaryText
                    )
                }
            }
        },
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = colors.primaryText,
            unfocusedTextColor = colors.primaryText,
            focusedContainerColor = colors.surface,
            unfocusedContainerColor = colors.surface,
            focusedBorderColor = Color(0xFFB6B6B6),
            unfocusedBorderColor = Color(0xFFD1D1D1),
            cursorColor = colors.primaryText,
            focusedLabelColor = colors.secondaryText,
            unfocusedLabelColor = colors.secondaryText
        ),
        keyboardOptions = KeyboardOptions.Default.copy(
            imeAction = ImeAction.Search
        )
    )
}

@Composable
fun imeVisibleCompat(): Boolean {
    val view = LocalView.current
    // This starts false and stays false until the view first receives insets. Here the fallback
    // covers the gap.
    val imeVisible = remember { mutableStateOf(false) }

    DisposableEffect(view) {
        // Setting this listener replaces any listener already on the view. The insets are returned
        // unchanged so they are not consumed.
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
            imeVisible.value = insets.isVisible(WindowInsetsCompat.Type.ime())
            insets
        }

        // очистка при уходе
        onDispose {
            // This detaches the listener when the view changes or leaves composition, so it stops
            // writing to stale state.
            ViewCompat.setOnApplyWindowInsetsListener(view, null)
        }
    }

    // The Compose IME insets act as a second source. The keyboard counts as visible if either
    // source reports it.
    val fallback = WindowInsets.ime.asPaddingValues()
        .calculateBottomPadding() > 0.dp

    return imeVisible.value || fallback
}

private fun hasReadCalendarPermission(context: Context): Boolean {
    return ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.READ_CALENDAR
    ) == PackageManager.PERMISSION_GRANTED
}

private suspend fun disableEvent(
    context: Context,
    event: CalendarEvent,
    onWidgetUpdate: () -> Unit
) {
    val holidayId = event.builtInHolidayId
    // Read-only built-in holidays are not deleted. They are hidden by setting their override to
    // false.
    if (event.readOnly && holidayId != null) {
        HolidaySettingsRepository.setOverride(
            context,
            holidayId,
            false
        )
    } else {
        // Both removals use the "base" key. The entry is matched by date and title.
        when (event.type) {
            EventType.HOLIDAY -> CalendarDataStorage.removeHoliday(
                context,
                "base",
                event.date,
                event.title
            )
            EventType.BIRTHDAY -> CalendarDataStorage.removeBirthday(
                context,
                "base",
                event.date,
                event.title
            )
        }
    }
    // The widget refresh runs after either branch, once the stored state has changed.
    onWidgetUpdate()
}
