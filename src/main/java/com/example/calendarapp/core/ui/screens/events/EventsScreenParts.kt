package com.example.calendarapp.core.ui.screens.events

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.model.CalendarEvent
import java.time.LocalDate
import java.util.Locale

// State accessors, date labels and small parts the events screen files share.

internal fun setEvents(eventsLive: MutableState<List<CalendarEvent>>, value: List<CalendarEvent>) { eventsLive.value = value }

internal fun setPendingDelete(pendingDelete: MutableState<CalendarEvent?>, value: CalendarEvent?) { pendingDelete.value = value }

internal fun setPendingDisableBuiltInEvent(pending: MutableState<CalendarEvent?>, value: CalendarEvent?) { pending.value = value }

internal fun setViewingEvent(viewingEvent: MutableState<CalendarEvent?>, value: CalendarEvent?) { viewingEvent.value = value }

internal fun getEditingEvent(editingEvent: MutableState<CalendarEvent?>): CalendarEvent? = editingEvent.value

internal fun setEditingEvent(editingEvent: MutableState<CalendarEvent?>, value: CalendarEvent?) { editingEvent.value = value }

internal fun setShowAddOverlay(showAddOverlay: MutableState<Boolean>, value: Boolean) { showAddOverlay.value = value }

internal fun getActiveFilter(activeFilter: MutableState<EventType?>): EventType? = activeFilter.value

internal fun setActiveFilter(activeFilter: MutableState<EventType?>, value: EventType?) { activeFilter.value = value }

internal fun setShowSettings(showSettings: MutableState<Boolean>, value: Boolean) { showSettings.value = value }

internal fun setSelectedEvent(selectedEvent: MutableState<CalendarEvent?>, value: CalendarEvent?) { selectedEvent.value = value }

internal fun setShowEventDialog(showEventDialog: MutableState<Boolean>, value: Boolean) { showEventDialog.value = value }

internal fun isBannerHidden(showEventDialog: MutableState<Boolean>): Boolean = showEventDialog.value

// The event's month and day in the given date's year; February 29 becomes February 28 in other years.
internal fun toThisYear(event: CalendarEvent, today: LocalDate): LocalDate = event.date.withYear(today.year)

// Month, day and the title without case or outer spaces.
internal fun holidayKey(month: Int, day: Int, title: String): String =
    "$month-$day-${title.trim().lowercase(Locale.ROOT)}"

// "5 марта", or "1 января – 8 января" for a holiday spanning several days.
internal fun formatDateRange(event: CalendarEvent): String {
    val formatter = java.time.format.DateTimeFormatter.ofPattern("d MMMM", Locale.getDefault())
    val end = event.endDate ?: return formatter.format(event.date)
    return "${formatter.format(event.date)} – ${formatter.format(end)}"
}

val AppIosTextPrimary = Color(0xFF1C1C1E)

val AppIosTextSecondary = Color(0xFF6C6C70)

val EventWizardSubTitleStyle = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal)

@Composable
fun AppChromeActionButton(onClick: () -> Unit, content: @Composable () -> Unit) {
    IconButton(onClick = onClick, content = content)
}

// A round delete button; the icon takes iconSizeScale of the button's size.
@Composable
fun DeleteCircleButton(size: Dp, iconSizeScale: Float, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.size(size).clickable(onClick = onClick),
        shape = CircleShape,
        color = Color(0xFFFFE1E1),
        contentColor = Color(0xFF9B1C1C)
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(Icons.Outlined.Delete, contentDescription = "Удалить", modifier = Modifier.size(size * iconSizeScale))
        }
    }
}

// A dot in the event type's colour: filled when active, a ring otherwise; faded once this
// year's date has passed.
@Composable
fun EventIndicator(event: CalendarEvent, today: LocalDate, size: Dp, active: Boolean) {
    val base = when (event.type) {
        EventType.BIRTHDAY -> Color(0xFFE5487B)
        EventType.HOLIDAY -> Color(0xFF2E9D5B)
    }
    val color = if (toThisYear(event, today).isBefore(today)) base.copy(alpha = 0.4f) else base
    Box(
        modifier = Modifier
            .padding(top = 2.dp)
            .size(size)
            .clip(CircleShape)
            .background(if (active) color else color.copy(alpha = color.alpha * 0.2f))
            .border(2.dp, color, CircleShape)
    )
}
