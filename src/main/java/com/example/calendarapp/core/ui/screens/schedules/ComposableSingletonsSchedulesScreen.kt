/*
 * Defines reusable pieces of composable UI as top-level lambda values: button labels, delete text
 * and icons, an empty-schedule message, a title placeholder and a text-field decoration. The
 * schedules screen can pass these same instances as slot arguments instead of building new
 * lambdas. Theme colors are read when each lambda runs during composition, so the content follows
 * the active theme.
 */
package com.example.calendarapp.core.ui.screens.schedules

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.calendarapp.core.ui.theme.AppChromeTheme

// Static composable contents shared by the schedules screen.
internal val recognizeButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Распознать")
}
/**
 * Uses the error color from the current MaterialTheme, read at composition time.
 */
internal val deleteErrorText: @Composable () -> Unit = {
    Text(text = "Удалить", color = MaterialTheme.colorScheme.error)
}
/**
 * The contentDescription is null, so the icon gives accessibility services no label and nearby
 * text has to carry the meaning.
 */
internal val deleteErrorIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Delete,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.error
    )
}
/**
 * Same content as deleteErrorText, kept as a separate instance.
 */
internal val deleteErrorTextSecond: @Composable () -> Unit = {
    Text(text = "Удалить", color = MaterialTheme.colorScheme.error)
}
internal val deleteErrorIconSecond: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Delete,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.error
    )
}
/**
 * The LazyItemScope receiver lets this lambda fill a lazy-list item slot directly.
 */
internal val emptyScheduleItem: @Composable LazyItemScope.() -> Unit = {
    EmptyScheduleViewState()
}
/**
 * Padding of 18.dp on all sides plus centered text keep the message away from the edges.
 */
internal val emptyScheduleMessage: @Composable () -> Unit = {
    Text(
        text = "В расписании пока нет заполненных занятий",
        modifier = Modifier.padding(18.dp),
        color = AppChromeTheme.colors.secondaryText,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyLarge
    )
}
internal val deleteLabel: @Composable () -> Unit = {
    Text(text = "Удалить")
}
/**
 * Matches a decoration-box slot: it places the field's inner text at the start, vertically
 * centered, in a full-width Box.
 */
internal val textFieldDecoration: @Composable (innerTextField: @Composable () -> Unit) -> Unit = { innerTextField ->
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.CenterStart
    ) {
        // The inner text field must be invoked here, or the editable text is never shown.
        innerTextField()
    }
}
/**
 * The secondaryText color sets the placeholder apart from typed text.
 */
internal val titlePlaceholder: @Composable () -> Unit = {
    Text(text = "название", color = AppChromeTheme.colors.secondaryText)
}
internal val drumPickerButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Барабаном")
}
/**
 * A 12.sp font with a single line keeps this longer label inside the button row.
 */
internal val addCellButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Добавить ячейку",
        fontSize = 12.sp,
        maxLines = 1
    )
}
