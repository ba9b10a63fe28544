/*
 * Draws one note as a coloured tile whose height depends on its own width, with a centred date
 * header and the note body below it. The header comes from withWeekday and is cached per dateText.
 * Text colours switch on whether isColorDark reports the tile colour as dark. A small top-right
 * button calls onDelete.
 */
package com.example.calendarapp.core.ui.screens.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.calendarapp.core.ui.screens.createcalendar.theme_picker.isColorDark

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Date parsing only succeeds for this exact day-month-year layout with two dashes.
 */
private val DATE_FMT = DateTimeFormatter.ofPattern("dd-MM-yyyy")

@Composable
fun NotesTile(
    dateText: String,
    noteText: String,
    tileColor: Color,
    forceSquare: Boolean = false,
    modifier: Modifier = Modifier,
    onDelete: () -> Unit
) {
    // Both colours follow the same isColorDark check, so the date and the body text switch between
    // light and grey together.
    val dateColor = if (isColorDark(tileColor)) Color.White else Color(0xFF4D4D4D)
    val textColor = Color(if (isColorDark(tileColor)) 0xFFB4B2B2 else 0xFF4D4D4D)

    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // With forceSquare, the minimum and maximum height both equal the width, so the tile is
        // square. Otherwise a 200dp-wide tile may be 100 to 200dp tall.
        val minH = if (forceSquare) maxWidth else maxWidth / 2
        val maxH = maxWidth
        // The square tile has less room, so the body text is cut off with an ellipsis after 10
        // lines instead of 50.
        val maxLines = if (forceSquare) 10 else 50
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = minH, max = maxH)
                .clip(RoundedCornerShape(1.dp))
                .background(tileColor)
                .padding(10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                contentAlignment = Alignment.TopCenter
            ) {
                // Keying remember on dateText re-parses the date only when that text changes.
                val headerText = remember(dateText) { withWeekday(dateText) }
                Text(
                    text = headerText,
                    color = dateColor,
                    style = MaterialTheme.typography.labelMedium,
                    textAlign = TextAlign.Center
                )
            }
            // Отступ под строку с датой
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 30.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = noteText,
                    color = textColor,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Start,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = maxLines
                )
            }
        }
        // Top-right small delete button
        IconButton(
            onClick = onDelete,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(6.dp)
                .size(28.dp)
        ) {
        }
    }
}

/**
 * Appends a two-letter Russian weekday to a dd-MM-yyyy date. Any text that cannot be parsed is
 * returned unchanged.
 */
private fun withWeekday(dateText: String): String {
    // Если уже содержит день недели — вернём как есть
    val hasWeekday = dateText.count { it == '-' } >= 3
    if (hasWeekday) return dateText
    // A parse failure becomes null through runCatching, so bad input falls through to the return
    // below.
    runCatching { LocalDate.parse(dateText, DATE_FMT) }.getOrNull()?.let { date ->
        val wd = when (date.dayOfWeek) {
            DayOfWeek.MONDAY -> "пн"
            DayOfWeek.TUESDAY -> "вт"
            DayOfWeek.WEDNESDAY -> "ср"
            DayOfWeek.THURSDAY -> "чт"
            DayOfWeek.FRIDAY -> "пт"
            DayOfWeek.SATURDAY -> "сб"
            DayOfWeek.SUNDAY -> "вс"
        }
        // A parsed date that falls on a Monday gains the suffix "-пн".
        return "$dateText-$wd"
    }
    return dateText
}
