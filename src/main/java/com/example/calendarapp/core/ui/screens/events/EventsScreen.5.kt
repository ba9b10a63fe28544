package com.example.calendarapp.core.ui.screens.events

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.ui.theme.AppChromeColors
import com.example.calendarapp.core.ui.theme.AppChromeTheme

// Content of the event overlay card: standard-event label, title, date range,
// optional rule text, and the disable / close corner buttons.
@Composable
private fun EventViewOverlayCard(
    event: CalendarEvent,
    colors: AppChromeColors,
    onDisable: () -> Unit,
    onClose: () -> Unit,
) {
    // The Box lets the buttons be pinned to the top corners while the Column fills the full width
    // underneath.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Стандартное событие",
                modifier = Modifier.fillMaxWidth(),
                color = colors.secondaryText,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = event.title,
                modifier = Modifier.fillMaxWidth(),
                color = colors.primaryText,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(14.dp))
            Text(
                text = formatDateRange(event),
                modifier = Modifier.fillMaxWidth(),
                color = colors.primaryText,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
            )
            // A null or blank rule drops both the 8dp spacer and the text, so no stray gap is left
            // below the date range.
            event.ruleDescription?.takeIf { it.isNotBlank() }?.let { rule ->
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = rule,
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.secondaryText,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // Both corner buttons come after the Column inside the Box, so they are drawn on top of
        // the card text and take no layout space from it.
        EventDisableCornerButton(
            onClick = onDisable,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(10.dp),
        )
        // Padding comes before size, so the 22dp applies to the area inside the padding and the
        // button takes 10 + 22 + 10 = 42dp per side.
        IconButton(
            onClick = onClose,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(10.dp)
                .size(22.dp),
        ) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "Закрыть",
                tint = colors.iconTint,
            )
        }
    }
}

@Composable
private fun EmptyCenter(
    text: String,
) {
    // The colors come from the current theme rather than a parameter, unlike the overlay card.
    val colors = AppChromeTheme.colors
    // The Column fills all available space, so the message is centred both ways.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = text,
            color = colors.secondaryText,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
