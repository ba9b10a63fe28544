package com.example.calendarapp.core.ui.screens.events

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.events.HolidayRule
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

@Composable
private fun EventDisableCornerButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AppChromeTheme.colors

    Surface(
        modifier = modifier
            .size(26.dp)
            .clickable(
                onClick = onClick
            ),
        shape = CircleShape,
        color = colors.menuSurface,
        contentColor = colors.iconTint,
        tonalElevation = 0.dp,
        shadowElevation = 2.dp,
        border = BorderStroke(
            width = 1.dp,
            color = colors.cardBorder
        )
    ) {
        Box(
            contentAlignment = Alignment.Center
        ) {
            // Screen readers announce this description for the button.
            Icon(
                imageVector = Icons.Default.PowerSettingsNew,
                contentDescription = "Временно отключено",
                modifier = Modifier.size(14.dp)
            )
        }
    }
}

// Rules that are plain dates need no description and yield null.
private fun HolidayRule.describeHolidayRule(): String? {
    // This when has no else branch, so a new HolidayRule subtype will not compile until it is
    // handled here.
    return when (val rule = this) {
        is HolidayRule.FixedDate,
        is HolidayRule.DateRange,
        is HolidayRule.MonthDateRange,
        is HolidayRule.ExactDates -> null

        is HolidayRule.DayOfYear -> {
            "${rule.dayOfYear}-й день года"
        }

        is HolidayRule.NthWeekday -> {
            // For example, n = 2, SUNDAY, month 5 gives "Второе воскресенье мая".
            val weekNumber = rule.occurrence.weekdayOrdinalName(rule.dayOfWeek)
            "$weekNumber ${rule.dayOfWeek.ruName()} ${rule.month.monthGenitiveName()}"
        }

        is HolidayRule.LastWeekday -> {
            "${rule.dayOfWeek.lastWeekdayPrefix()} ${rule.dayOfWeek.ruName()} ${rule.month.monthGenitiveName()}"
        }

        is HolidayRule.OrthodoxEasterOffset -> when (rule.dayOffset) {
            // These offsets get fixed wording; any other offset falls through to the generic
            // before/after text.
            0 -> "Рассчитывается по православной пасхалии"
            -7 -> "Воскресенье за 7 дней до православной Пасхи"
            -56 -> "Понедельник за 56 дней до православной Пасхи"
            // Easter Sunday counts as day 1, so an offset of 49 days is the 50th day.
            49 -> "50-й день после православной Пасхи"
            else -> {
                // The sign only chooses "before" or "after"; the text shows the magnitude, e.g.
                // -46 gives "За 46 дней до православной Пасхи".
                val days = abs(rule.dayOffset)
                if (rule.dayOffset < 0) {
                    "За $days дней до православной Пасхи"
                } else {
                    "Через $days дней после православной Пасхи"
                }
            }
        }

        is HolidayRule.GregorianEasterOffset -> when (rule.offsetDays) {
            0 -> "Рассчитывается по григорианской пасхалии"
            else -> {
                val days = abs(rule.offsetDays)
                if (rule.offsetDays < 0) {
                    "За $days дней до Пасхи"
                } else {
                    "Через $days дней после Пасхи"
                }
            }
        }
    }
}

// Picks the ordinal's ending to agree with the weekday's grammatical gender.
private fun Int.weekdayOrdinalName(
    weekday: DayOfWeek
): String {
    // This set must match the one in lastWeekdayPrefix so "Nth" and "last" rules agree in ending.
    val feminine = weekday == DayOfWeek.TUESDAY ||
            weekday == DayOfWeek.WEDNESDAY ||
            weekday == DayOfWeek.FRIDAY ||
            weekday == DayOfWeek.SATURDAY

    return if (feminine) {
        // Only 1 to 4 are spelled out; anything else is the number plus a suffix, e.g. 5 gives
        // "5-я", and 0 gives "0-я".
        when (this) {
            1 -> "Первая"
            2 -> "Вторая"
            3 -> "Третья"
            4 -> "Четвёртая"
            else -> "$this-я"
        }
    } else {
        when (this) {
            1 -> "Первое"
            2 -> "Второе"
            3 -> "Третье"
            4 -> "Четвёртое"
            else -> "$this-е"
        }
    }
}

private fun DayOfWeek.ruName(): String {
    return when (this) {
        DayOfWeek.MONDAY -> "понедельник"
        DayOfWeek.TUESDAY -> "вторник"
        DayOfWeek.WEDNESDAY -> "среда"
        DayOfWeek.THURSDAY -> "четверг"
        DayOfWeek.FRIDAY -> "пятница"
        DayOfWeek.SATURDAY -> "суббота"
        DayOfWeek.SUNDAY -> "воскресенье"
    }
}

private fun DayOfWeek.lastWeekdayPrefix(): String {
    return when (this) {
        DayOfWeek.TUESDAY,
        DayOfWeek.WEDNESDAY,
        DayOfWeek.FRIDAY,
        DayOfWeek.SATURDAY -> "Последняя"

        else -> "Последнее"
    }
}

// The year is irrelevant; "MMMM" in Russian formats the month in the genitive case.
private fun Int.monthGenitiveName(): String {
    // Month must be 1..12; any other value makes LocalDate.of throw a DateTimeException.
    return LocalDate.of(2026, this, 1)
        .format(
            DateTimeFormatter.ofPattern(
                "MMMM",
                Locale.forLanguageTag("ru")
            )
        )
}
