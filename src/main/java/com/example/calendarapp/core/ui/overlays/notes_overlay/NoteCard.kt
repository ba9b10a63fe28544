/*
 * Renders a square note card for one date: a date heading, an optional work shift label and event
 * list, a divider, and a multi-line text field whose edits are reported through onChange. The
 * field keeps its own TextFieldValue, reset when the date changes and resynced when the incoming
 * text differs, and it intercepts Enter to continue or end "- " bullet lists. Focus is requested
 * once per date: the field's first layout sets a flag, and a LaunchedEffect keyed on that flag
 * calls the FocusRequester. The card colour is parsed from a string, and the text colour is
 * whichever of near-black or white has the higher contrast ratio against it.
 */
package com.example.calendarapp.core.ui.overlays.notes_overlay

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

// Форматирование даты: 30-01-2024-вт
private val noteDateFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy")

private fun formatNoteDate(date: LocalDate): String {
    // The when covers all seven DayOfWeek values, so it needs no else branch.
    val dayOfWeek = when (date.dayOfWeek) {
        DayOfWeek.MONDAY -> "пн"
        DayOfWeek.TUESDAY -> "вт"
        DayOfWeek.WEDNESDAY -> "ср"
        DayOfWeek.THURSDAY -> "чт"
        DayOfWeek.FRIDAY -> "пт"
        DayOfWeek.SATURDAY -> "сб"
        DayOfWeek.SUNDAY -> "вс"
    }
    return "${date.format(noteDateFormatter)}-$dayOfWeek"
}

// Карточка заметки
@Composable
fun NoteCard(
    date: LocalDate,
    text: String,
    color: String,
    events: List<String>,
    workShiftLabel: String? = null,
    onChange: (String) -> Unit,
    onClose: () -> Unit,
    onEventsClick: () -> Unit = {},
    onEventClick: (Int) -> Unit = {}  // клик по конкретному событию
) {
    // Shared between the text field's focusRequester modifier and the effect below that asks for
    // focus.
    val focusRequester = remember { FocusRequester() }
    // Keyed by date, so a new date resets the flag to false and the new card asks for focus again.
    var focusRequested by remember(date) { mutableStateOf(false) }

    // Локальный TextFieldValue с селекцией
    var tfv by remember(date) { mutableStateOf(TextFieldValue(text, selection = TextRange(text.length))) }
    // Replaces the local value only when the texts differ. An echo of this card's own onChange
    // carries the same text and leaves the cursor alone. A change from outside moves the cursor to
    // the end.
    LaunchedEffect(date, text) {
        if (tfv.text != text) {
            tfv = TextFieldValue(text, selection = TextRange(text.length))
        }
    }

    // Делаем ТОЛЬКО 1 фокус после появления поля
    LaunchedEffect(date, focusRequested) {
        // After the flag becomes true the keys stay the same, so this runs once per date.
        if (focusRequested) {
            // Waits 80 ms before asking for focus, and runCatching discards any exception that
            // requestFocus throws.
            delay(80)
            runCatching { focusRequester.requestFocus() }
        }
    }

    // Android's parseColor throws IllegalArgumentException on a string it cannot parse, so color
    // must be in a form it accepts, such as "#RRGGBB".
    val cardColor = Color(android.graphics.Color.parseColor(color))
    val contentColor = readableTextColor(cardColor)
    // The three alpha variants are derived from contentColor, so they follow whichever of dark or
    // white was picked.
    val dateColor = contentColor.copy(alpha = 0.62f)
    val scheduleColor = contentColor.copy(alpha = 0.82f)
    val dividerColor = contentColor.copy(alpha = 0.26f)

    // Квадратная карточка (aspectRatio 1:1)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f),
        shape = RectangleShape,
        color = cardColor,
        shadowElevation = 12.dp
    ) {
        Box(Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.Top
            ) {
                // The heading string is recomputed only when the date changes.
                Text(
                    text = remember(date) { formatNoteDate(date) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    color = dateColor,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center
                )

                // A null, empty or whitespace-only label shows nothing.
                if (!workShiftLabel.isNullOrBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = workShiftLabel,
                        modifier = Modifier.fillMaxWidth(),
                        color = scheduleColor,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                }

                // Events в card (только если есть)
                if (!(workShiftLabel.isNullOrBlank() && events.isEmpty())) {
                    // Reached when there is a shift label, events, or both. With neither, no
                    // spacers or divider are drawn.
                    Spacer(Modifier.height(6.dp))

                    if (events.isNotEmpty()) {
                        // Each row's own clickable gets taps on that row and reports its index. A
                        // tap on free space in the full-width column, such as to the right of a
                        // short row, calls onEventsClick instead.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onEventsClick() }
                        ) {
                            // каждое событие кликабельно
                            events.forEachIndexed { index, event ->
                                Text(
                                    text = event,
                                    modifier = Modifier.clickable { onEventClick(index) },
                                    color = scheduleColor,
                                    fontSize = 14.sp
                                )
                            }
                        }
                    }

                    Spacer(Modifier.height(6.dp))

                    HorizontalDivider(
                        modifier = Modifier.fillMaxWidth(),
                        thickness = 1.dp,
                        color = dividerColor
                    )

                    Spacer(Modifier.height(8.dp))
                }

                // Поле записи
                OutlinedTextField(
                    value = tfv,
                    onValueChange = { newVal ->
                        val old = tfv
                        val oldText = old.text
                        val newText = newVal.text
                        val diff = newText.length - oldText.length

                        // Проверяем, был ли только что добавлен перенос строки
                        // (пользователь нажал Enter)
                        if (diff == 1 && newVal.selection.start == newVal.selection.end &&
                            old.selection.start == old.selection.end
                        ) {
                            // After the single inserted character, the cursor sits just past it.
                            val cursor = newVal.selection.start
                            // The bounds check gives null instead of an index error when the
                            // cursor is at 0.
                            val lastChar = if (cursor - 1 >= 0 && cursor - 1 < newText.length) newText[cursor - 1] else null

                            // Only Enter, meaning one character added with collapsed selections
                            // before and after and that character being '\n', takes the list path.
                            // Paste or replace edits fall through to the default assignment.
                            if (lastChar == '\n') {
                                // Находим начало текущей строки в СТАРОМ тексте
                                val lineStartOld = oldText.lastIndexOf('\n', old.selection.start - 1).let { if (it == -1) 0 else it + 1 }
                                // Only the part of the line before the cursor is checked, so Enter
                                // pressed in the middle of a bullet line still continues the list.
                                val currentLineOld = oldText.substring(lineStartOld, old.selection.start)

                                // Если текущая строка начинается с "- ", добавляем пункт списка
                                if (currentLineOld.startsWith("- ")) {
                                    // Если строка пуста (только "- "), убираем маркер
                                    if (currentLineOld == "- ") {
                                        // Pressing Enter on an empty bullet removes its "- " and
                                        // drops the typed newline. For "a\n- " with the cursor at
                                        // 4, the text becomes "a\n" and the cursor goes to 2.
                                        val before = oldText.substring(0, lineStartOld)
                                        val after = oldText.substring(old.selection.start)
                                        val fixed = before + after
                                        tfv = TextFieldValue(fixed, selection = TextRange(before.length))
                                        onChange(fixed)
                                    } else {
                                        // Добавляем новый пункт списка
                                        val before = oldText.substring(0, old.selection.start)
                                        val after = oldText.substring(old.selection.start)
                                        val fixed = before + "\n- " + after
                                        // The cursor goes just past the inserted "\n- ", which is
                                        // three characters. For "- x" with the cursor at 3, the
                                        // text becomes "- x\n- " and the cursor goes to 6.
                                        tfv = TextFieldValue(fixed, selection = TextRange(before.length + 3))
                                        onChange(fixed)
                                    }
                                    // Skips the default assignment below, so the raw newline is
                                    // not applied as well.
                                    return@OutlinedTextField
                                }
                            }
                        }

                        tfv = newVal
                        onChange(newVal.text)
                    },
                    singleLine = false,

                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = 4.dp)
                        .onGloballyPositioned {
                            // This fires on every layout pass, but writing true again does not
                            // change the state, so the focus effect does not restart.
                            focusRequested = true
                        }
                        .focusRequester(focusRequester),
                    textStyle = LocalTextStyle.current.copy(fontSize = 20.sp),
                    placeholder = { Text("Введите текст", color = dateColor) },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = contentColor,
                        unfocusedTextColor = contentColor,
                        focusedContainerColor = cardColor,
                        unfocusedContainerColor = cardColor,
                        disabledContainerColor = cardColor,
                        cursorColor = contentColor,
                        focusedBorderColor = Color.Transparent,
                        unfocusedBorderColor = Color.Transparent,
                        focusedPlaceholderColor = dateColor,
                        unfocusedPlaceholderColor = dateColor
                    )
                )
            }

            // Кнопка крестик сверху справа
            IconButton(
                onClick = onClose,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .size(28.dp)
            ) {
                // The icon tint uses the content colour at reduced alpha, so it stays readable on
                // light and dark cards.
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Закрыть заметку",
                    tint = contentColor.copy(alpha = 0.72f)
                )
            }
        }
    }
}

/**
 * The dark colour wins ties, because the comparison is >=.
 */
private fun readableTextColor(background: Color): Color {
    val white = Color.White
    val dark = Color(0xFF171717)
    return if (contrastRatio(dark, background) >= contrastRatio(white, background)) dark else white
}

/**
 * This is the WCAG contrast ratio. The result ranges from 1 to 21, where black against white gives
 * (1 + 0.05) / (0 + 0.05) = 21. The lighter and darker values are sorted first, so the order of
 * the arguments does not matter.
 */
private fun contrastRatio(a: Color, b: Color): Double {
    val l1 = relativeLuminance(a)
    val l2 = relativeLuminance(b)
    val lighter = maxOf(l1, l2)
    val darker = minOf(l1, l2)
    return (lighter + 0.05) / (darker + 0.05)
}

/**
 * Compose channel values are floats from 0 to 1. Each channel is converted from sRGB to linear
 * light, so 0.5 becomes ((0.5 + 0.055) / 1.055)^2.4 ≈ 0.214.
 */
private fun relativeLuminance(color: Color): Double {
    fun channel(value: Float): Double {
        val v = value.toDouble()
        return if (v <= 0.03928) v / 12.92 else Math.pow((v + 0.055) / 1.055, 2.4)
    }

    // The weights add up to 1, so white gives a luminance of 1.0 and black gives 0.
    return 0.2126 * channel(color.red) + 0.7152 * channel(color.green) + 0.0722 * channel(color.blue)
}
