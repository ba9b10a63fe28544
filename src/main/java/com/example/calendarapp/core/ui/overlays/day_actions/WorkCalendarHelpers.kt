/*
 * Formats dates and ruble amounts, opens the platform date picker, and draws two small tappable
 * composables: a bordered value chip and a centered counter label. The object holds no mutable
 * state. The date picker returns its result only through the callback, after the user confirms, so
 * callers must update their own state inside that callback.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.models_calendar.work_logic.WorkMoney
import com.example.calendarapp.core.ui.theme.AppChromeColors
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// Date and money helpers of the work vacation dialog.
internal object WorkCalendarHelpers {
    val WorkAccent = Color(0xFFC62828)

    /**
     * Built once and reused. The locale is fixed to Russian whatever the device locale is, so a
     * date prints as the day number, the full Russian month name and a four-digit year.
     */
    private val prettyDateFormatter = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale("ru"))

    fun formatPrettyDate(date: LocalDate): String = date.format(prettyDateFormatter)

    // Amount without the currency sign, which the caller appends.
    fun formatRubAmountPlain(amount: Long): String = WorkMoney.formatRubles(amount)

    // initialMonth is zero-based, as DatePickerDialog takes it; dates before minDate cannot be picked.
    fun showDatePicker(
        context: Context,
        initialYear: Int,
        initialMonth: Int,
        initialDay: Int,
        minDate: LocalDate? = null,
        onDatePicked: (LocalDate) -> Unit
    ) {
        // DatePickerDialog reports zero-based months and LocalDate expects 1 to 12, so one is
        // added. For example, a callback month of 0 becomes January.
        val dialog = DatePickerDialog(context, { _, year, month, day ->
            onDatePicked(LocalDate.of(year, month + 1, day))
        }, initialYear, initialMonth, initialDay)
        if (minDate != null) {
            // The picker limit is in epoch milliseconds at the start of minDate in the device time
            // zone, so minDate itself stays selectable.
            dialog.datePicker.minDate = minDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }
        // show() does not block. The picked date arrives later through onDatePicked, and
        // cancelling never calls it.
        dialog.show()
    }
}

@Composable
internal fun WorkValueButton(
    value: String,
    colors: AppChromeColors,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The caller's modifier comes before clickable, so any size or padding it sets also bounds the
    // tap area.
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = colors.cardBackground,
        border = BorderStroke(1.dp, colors.borderActive)
    ) {
        Text(
            text = value,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            color = colors.dayText,
            fontSize = 14.sp
        )
    }
}

@Composable
internal fun CounterButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // fillMaxHeight makes the tap target span the parent's height, so the parent needs a bounded
    // height for the button to size sensibly.
    Box(
        modifier = modifier.fillMaxHeight().clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Colours come from the ambient AppChromeTheme, not from a parameter, so the button
        // follows whichever theme encloses it.
        Text(text = text, color = AppChromeTheme.colors.primaryText, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
}
