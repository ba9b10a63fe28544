/*
 * Renders the day-action card for a fate calendar. It loads a stored prediction and rating for the
 * chosen date, then shows the prediction lines or a fallback line. For future dates it offers a
 * button that requests a prediction; for today and past dates that have a stored prediction it
 * offers three rating buttons. Three remembered holders, keyed by calendar id and date, are filled
 * by a LaunchedEffect from CalendarDataStorage and read during composition to pick the title, the
 * lines and which controls appear. Rating clicks update the selection locally first and then
 * persist it in a coroutine, while FateRatingButton draws each option with colors from
 * fateRatingPalette.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.FateCalendar
import com.example.calendarapp.core.ui.overlays.fate.FatePredictionSourceIndicator
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * Rating keys are compared with the value read from storage and passed to FateRatingButton.
 * fateRatingPalette matches on the same strings, so any new key falls into its last branch.
 */
private const val FATE_RATING_HIT = "hit"
private const val FATE_RATING_MISS = "miss"
private const val FATE_RATING_PARTIAL = "partial"

/**
 * Five colors for one rating option: the selected pair fills a solid Button, while the unselected
 * pair and the border style an OutlinedButton.
 */
private data class FateRatingPalette(
    val selectedBackground: Color,
    val selectedText: Color,
    val unselectedBackground: Color,
    val unselectedText: Color,
    val borderColor: Color,
)

/**
 * Shows the card for one date of one calendar inside CenteredActionCard, which receives onClose.
 */
@Composable
fun FateDayActionCard(
    selectedDate: LocalDate,
    calendar: FateCalendar,
    onOpenSubscription: () -> Unit,
    onClose: () -> Unit,
) {
    val colors = AppChromeTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    /**
     * Read once and remembered, so every recomposition compares against the same date for as long
     * as this card stays in the composition.
     */
    val today = remember { LocalDate.now() }
    /**
     * Strictly after today, so today itself counts as not future, which lets today's prediction be
     * rated.
     */
    val isFuture = selectedDate.isAfter(today)

    /**
     * Keying by calendar id and date resets these holders to null or false when either changes, so
     * a previous day's prediction or rating is not shown while the effect reloads.
     */
    val cachedPrediction = remember(calendar.id, selectedDate) {
        mutableStateOf<CalendarDataStorage.FatePredictionEntry?>(null)
    }
    val selectedRating = remember(calendar.id, selectedDate) {
        mutableStateOf<String?>(null)
    }
    /**
     * True while a prediction request is in flight; it disables the open button and changes its
     * label. Nothing else in this file writes it; it is handed to fetchFatePrediction together
     * with the prediction holder.
     */
    val openLocked = remember(calendar.id, selectedDate) { mutableStateOf(false) }

    /**
     * Runs on first composition and again whenever calendar id or date changes, cancelling the
     * previous run. Until it finishes, the card shows a fallback line and no rating buttons.
     */
    LaunchedEffect(calendar.id, selectedDate) {
        cachedPrediction.value = CalendarDataStorage.getFatePrediction(context, calendar.id, selectedDate)
        selectedRating.value = CalendarDataStorage.getFatePredictionRating(context, calendar.id, selectedDate)
    }

    /**
     * Read into a local once so the checks below all see a single snapshot of the state.
     */
    val cachedEntry = cachedPrediction.value
    /**
     * Stored lines win. With none, one fallback line is chosen by comparing the date to today:
     * tomorrow gives the first fallback, yesterday the second, and today the third.
     */
    val lines = remember(cachedEntry, selectedDate, today) {
        cachedEntry?.lines
            ?: if (selectedDate.isAfter(today)) {
                listOf("будущее туманно")
            } else if (selectedDate.isBefore(today)) {
                listOf("Прошлое не определено")
            } else {
                listOf("оракул молчит")
            }
    }
    /**
     * Rating is offered only for today or earlier, and only once a stored entry exists; a future
     * date never shows the rating row, even with an entry.
     */
    val showPrediction = cachedEntry != null && !isFuture
    /**
     * A future date shows the open button unless the entry's source is exactly "server". With no
     * entry the source is null, which is not "server", so the button appears; an entry with any
     * other source keeps the button as a refresh.
     */
    val showOpenPrediction = isFuture && cachedEntry?.source != "server"
    /**
     * Uses the same three-way comparison as the fallback lines, so the title and the placeholder
     * always agree on past, today or future.
     */
    val title = remember(selectedDate, today) {
        when {
            selectedDate.isAfter(today) -> "Туман будущего"
            selectedDate.isBefore(today) -> "Отголосок судьбы"
            else -> "Предсказание на сегодня"
        }
    }

    CenteredActionCard(onClose = onClose) {
        // Header row with the formatted date and, once an entry is loaded, an indicator of its
        // source, centred together with 4dp between them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(
                space = 4.dp,
                alignment = Alignment.CenterHorizontally,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = selectedDate.format(DayActionDateFormatter),
                color = colors.secondaryText,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            cachedEntry?.let { entry ->
                FatePredictionSourceIndicator(
                    source = entry.source,
                    color = colors.secondaryText,
                )
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = title,
            modifier = Modifier.fillMaxWidth(),
            color = colors.primaryText,
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
        )

        Spacer(modifier = Modifier.height(12.dp))

        // The prediction area is capped at 240dp, so longer text scrolls inside the Column instead
        // of growing the card.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 240.dp)
                .background(colors.surfaceVariant, RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start,
            ) {
                lines.forEachIndexed { index, line ->
                    Text(
                        text = line,
                        modifier = Modifier.fillMaxWidth(),
                        color = colors.primaryText,
                        fontSize = 15.sp,
                        textAlign = TextAlign.Start,
                        lineHeight = 20.sp,
                    )
                    // Adds a gap only between lines, never after the last one.
                    if (index != lines.lastIndex) {
                        Spacer(modifier = Modifier.height(6.dp))
                    }
                }
            }
        }

        if (showOpenPrediction) {
            Spacer(modifier = Modifier.height(12.dp))
            // Each click launches a coroutine in the card's scope. Because the button is disabled
            // while openLocked is true, repeated taps cannot start further requests until the flag
            // is cleared.
            OutlinedButton(
                onClick = {
                    scope.launch {
                        fetchFatePrediction(
                            context = context,
                            isRequestingPrediction = openLocked,
                            calendar = calendar,
                            selectedDate = selectedDate,
                            prediction = cachedPrediction,
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !openLocked.value,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = colors.surface,
                    contentColor = colors.secondaryText,
                    disabledContainerColor = colors.surface,
                    disabledContentColor = colors.secondaryText.copy(alpha = 0.65f),
                ),
                border = BorderStroke(1.dp, Color(0xFFD4D4D4)),
            ) {
                // Label priority: the loading text while locked, otherwise the first-time label
                // when nothing is stored, otherwise the refresh label.
                Text(
                    text = when {
                        openLocked.value -> "Открываем прогноз..."
                        cachedPrediction.value == null -> "Развеять туман будущего"
                        else -> "Обновить прогноз из облака"
                    },
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }

        if (showPrediction) {
            Spacer(modifier = Modifier.height(12.dp))
            // IntrinsicSize.Min combined with fillMaxHeight on each button gives all three options
            // the height of the tallest, so a label that wraps does not leave the buttons uneven.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The selection is set before the save coroutine starts, so the highlight moves at
                // once. The launched storage call's result is not fed back into selectedRating.
                // The buttons run miss, partial, hit from left to right.
                FateRatingButton(
                    text = "не сбылось",
                    rating = FATE_RATING_MISS,
                    selected = selectedRating.value == FATE_RATING_MISS,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    onClick = {
                        selectedRating.value = FATE_RATING_MISS
                        scope.launch {
                            markFatePredictionMiss(context, calendar, selectedDate)
                        }
                    },
                )
                FateRatingButton(
                    text = "частично",
                    rating = FATE_RATING_PARTIAL,
                    selected = selectedRating.value == FATE_RATING_PARTIAL,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    onClick = {
                        selectedRating.value = FATE_RATING_PARTIAL
                        scope.launch {
                            markFatePredictionPartial(context, calendar, selectedDate)
                        }
                    },
                )
                FateRatingButton(
                    text = "сбылось",
                    rating = FATE_RATING_HIT,
                    selected = selectedRating.value == FATE_RATING_HIT,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    onClick = {
                        selectedRating.value = FATE_RATING_HIT
                        scope.launch {
                            markFatePredictionHit(context, calendar, selectedDate)
                        }
                    },
                )
            }
        }
    }
}

/**
 * Draws one rating option: a selected option is a filled Button, and the others are an
 * OutlinedButton with a border. Both apply the caller's modifier plus a 52dp minimum height, so
 * weight and fillMaxHeight from the row still take effect.
 */
@Composable
private fun FateRatingButton(
    text: String,
    rating: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val palette = fateRatingPalette(rating)
    if (selected) {
        Button(
            onClick = onClick,
            modifier = modifier.heightIn(min = 52.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = palette.selectedBackground,
                contentColor = palette.selectedText,
            ),
            contentPadding = ButtonDefaults.ContentPadding,
        ) {
            // The text fills the button width so that textAlign centres wrapped lines.
            Text(
                text = text,
                modifier = Modifier.fillMaxWidth(),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 14.sp,
            )
        }
    } else {
        OutlinedButton(
            onClick = onClick,
            modifier = modifier.heightIn(min = 52.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = palette.unselectedBackground,
                contentColor = palette.unselectedText,
            ),
            border = BorderStroke(1.dp, palette.borderColor),
            contentPadding = ButtonDefaults.ContentPadding,
        ) {
            Text(
                text = text,
                modifier = Modifier.fillMaxWidth(),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 14.sp,
            )
        }
    }
}

/**
 * Maps a rating key to its palette. Any string other than the miss and partial keys, including the
 * hit key, gets the last palette.
 */
private fun fateRatingPalette(rating: String): FateRatingPalette {
    return when (rating) {
        FATE_RATING_MISS -> FateRatingPalette(
            selectedBackground = Color(0xFFE9DFDF),
            selectedText = Color(0xFF6A5454),
            unselectedBackground = Color(0xFFFCFAFA),
            unselectedText = Color(0xFF7B6666),
            borderColor = Color(0xFFE4D7D7),
        )

        FATE_RATING_PARTIAL -> FateRatingPalette(
            selectedBackground = Color(0xFFECE7DA),
            selectedText = Color(0xFF6E634D),
            unselectedBackground = Color(0xFFFCFBF7),
            unselectedText = Color(0xFF7E735D),
            borderColor = Color(0xFFE6DEC8),
        )

        else -> FateRatingPalette(
            selectedBackground = Color(0xFFDDE9DF),
            selectedText = Color(0xFF546A59),
            unselectedBackground = Color(0xFFF8FBF8),
            unselectedText = Color(0xFF667A6A),
            borderColor = Color(0xFFD4E2D7),
        )
    }
}
