/*
 * Renders a reminder as a centred card over a dimmed full-screen backdrop. The card shows the
 * reminder's time and title, with buttons that snooze it for a set number of minutes or dismiss
 * it. ReminderOpenOverlay builds the display strings from the reminder, lays out the card, and
 * hands both callbacks to ReminderSnoozeButtons. That composable wires each button to the matching
 * callback through ReminderOverlayButton. No state is kept here, so whether the overlay is shown,
 * and what a snooze or dismiss does, is left to the caller.
 */
package com.example.calendarapp.core.ui.reminders

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.ui.theme.AppChromeTheme

import java.time.format.DateTimeFormatter

@Composable
fun ReminderOpenOverlay(
    reminder: CalendarDataStorage.Reminder?,
    onSnooze: (Long) -> Unit,
    onDismiss: () -> Unit
) {
    val chrome = AppChromeTheme.colors
    // A null reminder short-circuits the let, so reminderTime is null and the helper is never
    // called.
    val reminderTime = reminder?.let(CalendarDataStorage::reminderLocalTime)
    // Three-step fallback. A local time of 9:05 becomes "09:05". If no local time is obtained, the
    // raw time string is shown as stored. With a null reminder the text is an empty string.
    val timeText = reminderTime?.format(reminderOverlayTimeFormatter)
        ?: reminder?.time.orEmpty()
    // A null, empty or whitespace-only title all end up as the default label, so the title line is
    // never blank.
    val titleText = reminder?.title.orEmpty().ifBlank { "Напоминание" }

    // The backdrop fills the whole screen and tints whatever lies beneath it. The 18dp padding
    // keeps the card from touching the screen edges on narrow displays.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(reminderOverlayDimColor)
            .padding(18.dp),
        contentAlignment = Alignment.Center
    ) {
        // widthIn before fillMaxWidth caps the card at 440dp on wide screens while letting it fill
        // narrower ones inside the 18dp outer padding.
        Surface(
            modifier = Modifier
                .widthIn(max = 440.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = chrome.menuSurface,
            shadowElevation = 14.dp
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 22.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The content description is null because the icon is decorative; the texts below
                // carry the meaning.
                Icon(
                    imageVector = Icons.Filled.Notifications,
                    contentDescription = null,
                    tint = chrome.bottomBarActive
                )
                // The sentence is split across several Text calls so the time and title can sit
                // between its parts in larger, bolder styles.
                Text(
                    text = "Вы хотели напомнить себе сегодня в",
                    color = chrome.secondaryText,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    text = timeText,
                    color = chrome.primaryText,
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.headlineMedium
                )
                Text(
                    text = "о:",
                    color = chrome.secondaryText,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    text = titleText,
                    color = chrome.primaryText,
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge
                )
                // The 4dp top padding adds to the column's 14dp spacing, giving an 18dp gap before
                // the buttons.
                Text(
                    text = "Можем напомнить через",
                    modifier = Modifier.padding(top = 4.dp),
                    color = chrome.secondaryText,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )
                ReminderSnoozeButtons(
                    onSnooze = onSnooze,
                    onDismiss = onDismiss
                )
            }
        }
    }
}

// Snooze delays are passed to onSnooze in minutes.
@Composable
private fun ReminderSnoozeButtons(
    onSnooze: (Long) -> Unit,
    onDismiss: () -> Unit
) {
    val chrome = AppChromeTheme.colors
    // One colour set is built per composition and shared by all five buttons, so they look the
    // same.
    val buttonColors = ButtonDefaults.outlinedButtonColors(
        containerColor = chrome.surface,
        contentColor = chrome.primaryText
    )
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each button in a row takes weight 1f, so the two split the row's width equally after
            // the 8dp gap.
            ReminderOverlayButton(
                text = "15 мин",
                onClick = { onSnooze(15L) },
                modifier = Modifier.weight(1f),
                colors = buttonColors
            )
            ReminderOverlayButton(
                text = "1 час",
                onClick = { onSnooze(60L) },
                modifier = Modifier.weight(1f),
                colors = buttonColors
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // 1_440 minutes is 24 × 60, one day.
            ReminderOverlayButton(
                text = "1 день",
                onClick = { onSnooze(1_440L) },
                modifier = Modifier.weight(1f),
                colors = buttonColors
            )
            // 4_320 minutes is 3 × 1_440, three days.
            ReminderOverlayButton(
                text = "3 дня",
                onClick = { onSnooze(4_320L) },
                modifier = Modifier.weight(1f),
                colors = buttonColors
            )
        }
        // The dismiss button spans the full width under the two-by-two grid. It passes onDismiss
        // straight through rather than wrapping it.
        ReminderOverlayButton(
            text = "Понятно",
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth(),
            colors = buttonColors
        )
    }
}

@Composable
private fun ReminderOverlayButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    colors: androidx.compose.material3.ButtonColors
) {
    // The 8dp corner radius is a little tighter than the card's 10dp, which keeps the buttons
    // visually nested inside it.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        colors = colors
    ) {
        Text(text)
    }
}

/**
 * Black at 35% opacity dims the screen behind the card while leaving it faintly visible.
 */
private val reminderOverlayDimColor = Color.Black.copy(alpha = 0.35f)
/**
 * "HH" gives a zero-padded 24-hour hour, so 14:30 stays "14:30". The formatter is immutable and
 * thread-safe, so one file-level instance is created once instead of on every recomposition.
 */
private val reminderOverlayTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
