/*
 * Shows a centred card for a chosen date in a schedule calendar, where the user can mark that
 * date's week as the first week of each multi-week schedule. The card collects all saved schedule
 * drafts as Compose state. It keeps only drafts whose id is in the calendar's scheduleIds and
 * whose weekCount is above 1, and draws one button for each. A click updates scheduleWeekStarts in
 * a coroutine, swaps the calendar into the full loaded list, saves that list and closes the card.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.data.SchedulesPrefs
import com.example.calendarapp.core.data.loadCalendars
import com.example.calendarapp.core.data.saveCalendars
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.models_calendar.ScheduleCalendar
import com.example.calendarapp.core.ui.screens.schedules.UserScheduleDraft
import kotlinx.coroutines.launch
import java.time.LocalDate

// Карточка: управление расписаниями для выбранного дня
@Composable
internal fun ScheduleManagementDayActionCard(
    selectedDate: LocalDate,
    calendar: ScheduleCalendar,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Until the flow first emits, the list is empty, so a calendar that has schedule ids shows the
    // single-week message for that moment.
    val schedules by SchedulesPrefs
        .schedulesFlow(context)
        .collectAsState(initial = emptyList())

    // 1) только расписания этого календаря
    // 2) только многонедельные (weekCount > 1)
    val calendarSchedulesMulti: List<UserScheduleDraft> = run {
        // The result follows the order of the stored schedules, not the order of scheduleIds.
        val inCalendar = schedules.filter { it.id in calendar.scheduleIds }
        inCalendar.filter { it.weekCount > 1 }
    }

    // начало недели (ПН) для выбранной даты
    val startOfWeek: LocalDate = selectedDate.minusDays(selectedDate.dayOfWeek.value.toLong() - java.time.DayOfWeek.MONDAY.value.toLong())

    val dim = Color(0xFF9C9C9C)

    CenteredActionCard(
        onClose = onClose,
    ) {
        // дата сверху (приглушённым цветом)
        Text(
            text = selectedDate.format(DayActionDateFormatter),
            modifier = Modifier.fillMaxWidth(),
            color = dim,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(8.dp))

        // заголовок блока
        Text(
            text = "Управление расписаниями",
            modifier = Modifier.fillMaxWidth(),
            color = DayActionBaseTextColor,
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(12.dp))

        // Checking ids first separates a calendar with no schedules from one whose schedules all
        // span a single week.
        if (calendar.scheduleIds.isEmpty()) {
            Text(
                text = "В этом календаре пока не выбраны расписания.",
                modifier = Modifier.fillMaxWidth(),
                color = dim,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        } else if (calendarSchedulesMulti.isEmpty()) {
            Text(
                text = "Однонедельные расписания отображаются автоматически.",
                modifier = Modifier.fillMaxWidth(),
                color = dim,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // A blank draft title is replaced by a generic label before it goes into the button
            // text.
            calendarSchedulesMulti.forEach { draft: UserScheduleDraft ->
                val title: String = draft.title.ifBlank { "Расписание" }
                DayActionButton(
                    text = "$title задать первую неделю",
                    onClick = {
                        scope.launch {
                            // startOfWeek is the Monday of the selected week: a Thursday (value 4)
                            // steps back 3 days, and a Sunday (value 7) steps back 6. The date is
                            // stored as an ISO string.
                            val entry = mapOf(draft.id to startOfWeek.toString())
                            // Adding the map replaces any earlier start stored for the same draft
                            // id.
                            val updated: ScheduleCalendar = calendar.copy(
                                scheduleWeekStarts = calendar.scheduleWeekStarts + entry,
                            )

                            // грузим все календари и подменяем наш
                            val all: List<BaseCalendar> = loadCalendars(context)
                            // Only the calendar with the same id is swapped; if none matches, the
                            // saved list comes out unchanged.
                            val updatedAll: List<BaseCalendar> = all.map {
                                if (it.id == calendar.id) updated else it
                            }

                            saveCalendars(context, updatedAll)
                            // The card closes only after the save call has returned.
                            onClose()
                        }
                    },
                )

                Spacer(Modifier.height(8.dp))
            }
        }
    }
}
