/*
 * Renders one calendar event as a card row with a fixed-width date range, a single-line scrolling
 * title and a tappable type chip whose colors animate with its selection. Tapping the row calls
 * onClick, and a long press records the press position and card width so LongPressDeletePopup can
 * appear near the finger. Choosing delete in the popup closes it first and then calls onDelete.
 * Birthday titles get an age appended.
 */
package com.example.calendarapp.core.ui.screens.events

import androidx.compose.foundation.MarqueeAnimationMode
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.ui.components.LongPressDeletePopup
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import com.example.calendarapp.core.model.CalendarEvent

/**
 * isPast dims the date, title and unselected chip text to the secondary color, and isTypeSelected
 * switches the chip to the active colors.
 */
@Composable
fun EventRow(
    event: CalendarEvent,
    isPast: Boolean,
    isTypeSelected: Boolean = false,
    onDelete: () -> Unit,
    onClick: () -> Unit,
    onTypeClick: (EventType) -> Unit = {},
) {
    val colors = AppChromeTheme.colors
    // Read from the system clock on every recomposition. Age is a plain year difference, so it
    // ignores whether the birthday has already passed this year.
    val currentYear = java.time.LocalDate.now().year
    var showMenu by remember { mutableStateOf(false) }
    // The tap handler below starts once, so it reads the latest click callback through this state.
    val currentOnClick by rememberUpdatedState(onClick)
    // The long-press x position within the row and the card's measured width, both in pixels, are
    // used only to place the popup.
    var anchorOffset by remember { mutableStateOf(0) }
    var cardWidth by remember { mutableStateOf(0) }
    val displayTitle = if (event.type == EventType.BIRTHDAY) {
        val age = currentYear - event.date.year
        // Ages outside 0 to 150, such as those of future dates, leave the title unchanged. For an
        // event 40 years before the current year, the title becomes "Title (40)".
        if (age >= 0 && age < 151) "${event.title} ($age)" else event.title
    } else {
        event.title
    }
    val contentColor = if (isPast) colors.secondaryText else colors.primaryText
    // The when has no else branch, so every EventType value needs a label here.
    val typeLabel = when (event.type) {
        EventType.HOLIDAY -> "праздник"
        EventType.BIRTHDAY -> "ДР"
    }

    // Animated colors for type chip
    val animTypeBg = androidx.compose.animation.animateColorAsState(
        targetValue = if (isTypeSelected)
            colors.bottomBarActive
        else
            colors.surfaceVariant,
        label = "typeBg"
    )
    // When unselected, the chip text follows contentColor, so it dims for past events like the
    // rest of the row.
    val animTypeText = androidx.compose.animation.animateColorAsState(
        targetValue = if (isTypeSelected)
            colors.surface
        else
            contentColor,
        label = "typeText"
    )

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // onSizeChanged keeps cardWidth current, so the popup can fit itself against the card's
        // real width.
        androidx.compose.material3.Surface(
            modifier = Modifier
                .fillMaxWidth()
                .onSizeChanged { size -> cardWidth = size.width },
            shape = RoundedCornerShape(12.dp),
            color = colors.surface,
            shadowElevation = 1.dp,
        ) {
            // pointerInput is keyed on Unit, so the gesture detector is never restarted. Because
            // it comes before padding, press offsets are measured from the row's outer edge,
            // padding included.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerInput(Unit) {
                        // Tap opens the event, long press shows the delete popup at the press position
                        detectTapGestures(
                            onTap = { currentOnClick() },
                            onLongPress = { offset ->
                                anchorOffset = offset.x.toInt()
                                showMenu = true
                            },
                        )
                    }
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The fixed width keeps titles aligned at the same start position across rows,
                // whatever the date text length.
                Text(
                    text = formatDateRange(event),
                    color = contentColor,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.width(112.dp),
                )
                Spacer(Modifier.width(2.dp))
                // weight(1f) gives the title the space left between the date and the chip.
                // Clipping without soft wrap keeps it to one line, and the marquee scrolls it
                // repeatedly from the start when it does not fit.
                Text(
                    text = displayTitle,
                    color = contentColor,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Clip,
                    softWrap = false,
                    modifier = Modifier
                        .weight(1f)
                        .basicMarquee(
                            iterations = Int.MAX_VALUE,
                            animationMode = MarqueeAnimationMode.Immediately
                        ),
                )
                Spacer(Modifier.width(8.dp))
                // The chip reports this event's type to onTypeClick, not the row's onClick.
                androidx.compose.material3.Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = animTypeBg.value,
                    modifier = Modifier.clickable { onTypeClick(event.type) },
                ) {
                    Text(
                        text = typeLabel,
                        color = animTypeText.value,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    )
                }
            }
        }

        // The popup sits in the outer Box over the card. The dismiss lambda is remembered once
        // because it only resets state, while the delete lambda is rebuilt when onDelete changes
        // so the latest callback runs after the popup hides.
        LongPressDeletePopup(
            visible = showMenu,
            pressX = anchorOffset,
            anchorWidth = cardWidth,
            onDismissRequest = remember { { showMenu = false } },
            onDelete = remember(onDelete) { { showMenu = false; onDelete() } },
        )
    }
}
