package com.example.calendarapp.core.ui.screens.schedules

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalTime
import java.time.format.DateTimeFormatter

import com.example.calendarapp.core.ui.bars.AppTopBar
import com.example.calendarapp.core.ui.theme.AppChromeTheme

private val editorTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
private val editorTimePattern = Regex("""^(\d{1,2})[:.](\d{2})$""")

/**
 * Creates a schedule, or edits [initialSchedule] keeping its id. Save hands the edited draft to
 * [onSave]; leaving with back drops the changes.
 */
@Composable
fun ScheduleCreateScreen(
    onBack: () -> Unit,
    onSave: (UserScheduleDraft) -> Unit,
    initialSchedule: UserScheduleDraft? = null
) {
    val colors = AppChromeTheme.colors
    var draft by remember(initialSchedule) { mutableStateOf(initialSchedule ?: UserScheduleDraft()) }
    var dayTab by remember(initialSchedule) { mutableIntStateOf(0) }
    val update: (UserScheduleDraft) -> Unit = { draft = it }

    Scaffold(
        containerColor = colors.screenBackground,
        topBar = {
            AppTopBar(
                title = if (initialSchedule == null) "Новое расписание" else "Изменить расписание",
                onBack = onBack
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            OutlinedTextField(
                value = draft.title,
                onValueChange = { draft = draft.copy(title = it) },
                placeholder = titlePlaceholder,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            ChoiceRow(
                options = listOf("Уроки", "Своё"),
                selected = if (draft.type == ScheduleType.Custom) 1 else 0,
                onSelect = {
                    draft = draft.copy(type = if (it == 1) ScheduleType.Custom else ScheduleType.School)
                    dayTab = 0
                }
            )
            if (draft.type == ScheduleType.Custom) {
                ChoiceRow(
                    options = listOf("Каждый день", "По дням недели", "По числам месяца"),
                    selected = draft.customPeriod.ordinal,
                    onSelect = {
                        draft = draft.copy(customPeriod = CustomSchedulePeriod.entries[it])
                        dayTab = 0
                    }
                )
                SwitchRow("Отмечать выполнение", draft.customTrackDone) {
                    draft = draft.copy(customTrackDone = it)
                }
                when (draft.customPeriod) {
                    CustomSchedulePeriod.Day -> CustomRowsEditor(draft.customDayRows) {
                        draft = draft.copy(customDayRows = it)
                    }
                    CustomSchedulePeriod.Week -> {
                        DayTabs(scheduleTabTitles(draft), dayTab) { dayTab = it }
                        CustomRowsEditor(draft.customWeekRows[dayTab].orEmpty()) {
                            draft = draft.copy(customWeekRows = draft.customWeekRows + (dayTab to it))
                        }
                        AdditionalLessonsEditor(draft, update)
                    }
                    CustomSchedulePeriod.Month -> MonthCardsEditor(draft, update)
                }
            } else {
                SchoolEditor(draft, dayTab, { dayTab = it }, update)
            }
            Button(
                onClick = { onSave(draft.copy(title = draft.title.trim())) },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Сохранить")
            }
        }
    }
}

@Composable
private fun SchoolEditor(
    draft: UserScheduleDraft,
    dayTab: Int,
    onDayTab: (Int) -> Unit,
    onChange: (UserScheduleDraft) -> Unit
) {
    val colors = AppChromeTheme.colors
    SectionTitle("Недель в цикле")
    ChoiceRow(listOf("1", "2", "3", "4"), draft.weekCount.coerceIn(1, 4) - 1) {
        onChange(draft.copy(weekCount = it + 1))
        if (dayTab >= (it + 1) * 7) onDayTab(0)
    }
    SwitchRow("Нулевой урок", draft.zeroLessonEnabled) { onChange(draft.copy(zeroLessonEnabled = it)) }

    SectionTitle("Звонки")
    draft.bells.forEachIndexed { index, bell ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(lessonNumber(draft, index), color = colors.secondaryText, modifier = Modifier.width(20.dp))
            TimeField(bell.start) { onChange(draft.copy(bells = draft.bells.replaced(index, bell.copy(start = it)))) }
            TimeField(bell.end) { onChange(draft.copy(bells = draft.bells.replaced(index, bell.copy(end = it)))) }
            if (draft.bells.size > 1) {
                RemoveButton { onChange(draft.withoutBell(index)) }
            }
        }
    }
    OutlinedButton(onClick = { onChange(draft.copy(bells = draft.bells + ScheduleBellRow(null, null))) }) {
        Text("Добавить звонок")
    }

    SectionTitle("Уроки")
    DayTabs(scheduleTabTitles(draft), dayTab, onDayTab)
    draft.bells.indices.forEach { bellIndex ->
        val lessonKey = lessonKey(dayTab, bellIndex)
        val cell = draft.mainLessons[lessonKey] ?: ScheduleLessonCell()
        val setCell: (ScheduleLessonCell) -> Unit = {
            onChange(draft.copy(mainLessons = draft.mainLessons + (lessonKey to it)))
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Checkbox(checked = cell.active, onCheckedChange = { setCell(cell.copy(active = it)) })
            Text(lessonNumber(draft, bellIndex), color = colors.secondaryText, modifier = Modifier.width(20.dp))
            CellField(cell.subject, "предмет", Modifier.weight(1f)) { setCell(cell.copy(subject = it)) }
            CellField(cell.cabinet, "каб.", Modifier.width(64.dp)) { setCell(cell.copy(cabinet = it)) }
        }
    }
    AdditionalLessonsEditor(draft, onChange)
}

@Composable
private fun AdditionalLessonsEditor(draft: UserScheduleDraft, onChange: (UserScheduleDraft) -> Unit) {
    SectionTitle("Дополнительные занятия")
    draft.additionalLessons.forEachIndexed { index, lesson ->
        key(lesson.id) {
            val set: (AdditionalLessonRow) -> Unit = {
                onChange(draft.copy(additionalLessons = draft.additionalLessons.replaced(index, it)))
            }
            EditorCard {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TimeField(lesson.start) { set(lesson.copy(start = it)) }
                    TimeField(lesson.end) { set(lesson.copy(end = it)) }
                    CellField(lesson.title, "занятие", Modifier.weight(1f)) { set(lesson.copy(title = it)) }
                    RemoveButton {
                        onChange(draft.copy(additionalLessons = draft.additionalLessons.filterIndexed { i, _ -> i != index }))
                    }
                }
                Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                    weekdayShortNames.forEachIndexed { day, name ->
                        FilterChip(
                            selected = day in lesson.days,
                            onClick = {
                                val days = if (day in lesson.days) lesson.days - day else lesson.days + day
                                set(lesson.copy(days = days))
                            },
                            label = { Text(name) },
                            modifier = Modifier.padding(end = 4.dp)
                        )
                    }
                }
            }
        }
    }
    OutlinedButton(onClick = { onChange(draft.copy(additionalLessons = draft.additionalLessons + AdditionalLessonRow())) }) {
        Text("Добавить занятие")
    }
}

@Composable
private fun MonthCardsEditor(draft: UserScheduleDraft, onChange: (UserScheduleDraft) -> Unit) {
    draft.customMonthCards.forEachIndexed { index, card ->
        key(card.id) {
            val set: (CustomMonthScheduleCard) -> Unit = {
                onChange(draft.copy(customMonthCards = draft.customMonthCards.replaced(index, it)))
            }
            EditorCard {
                ChoiceRow(listOf("По числам", "С конца месяца"), card.rule.ordinal) {
                    set(card.copy(rule = CustomMonthRule.entries[it]))
                }
                if (card.rule == CustomMonthRule.Dates) {
                    OutlinedTextField(
                        value = card.datesText,
                        onValueChange = { set(card.copy(datesText = it)) },
                        label = { Text("Числа месяца, например 1, 15") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                } else {
                    OutlinedTextField(
                        value = card.offsetDays,
                        onValueChange = { set(card.copy(offsetDays = it.filter(Char::isDigit))) },
                        label = { Text("Дней до последнего числа") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                CustomRowsEditor(card.rows) { set(card.copy(rows = it)) }
                TextButton(onClick = {
                    onChange(draft.copy(customMonthCards = draft.customMonthCards.filterIndexed { i, _ -> i != index }))
                }) {
                    deleteLabel()
                }
            }
        }
    }
    OutlinedButton(onClick = { onChange(draft.copy(customMonthCards = draft.customMonthCards + CustomMonthScheduleCard())) }) {
        Text("Добавить карточку")
    }
}

@Composable
private fun CustomRowsEditor(rows: List<CustomScheduleRow>, onChange: (List<CustomScheduleRow>) -> Unit) {
    rows.forEachIndexed { index, row ->
        key(row.id) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TimeField(row.start) { onChange(rows.replaced(index, row.copy(start = it))) }
                CellField(row.title, "дело", Modifier.weight(1f)) { onChange(rows.replaced(index, row.copy(title = it))) }
                RemoveButton { onChange(rows.filterIndexed { i, _ -> i != index }) }
            }
        }
    }
    OutlinedButton(onClick = { onChange(rows + CustomScheduleRow()) }, content = addCellButtonLabel)
}

@Composable
private fun DayTabs(titles: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    ScrollableTabRow(
        selectedTabIndex = selected.coerceIn(0, titles.lastIndex.coerceAtLeast(0)),
        containerColor = AppChromeTheme.colors.screenBackground,
        contentColor = AppChromeTheme.colors.primaryText,
        edgePadding = 0.dp
    ) {
        titles.forEachIndexed { index, title ->
            Tab(selected = index == selected, onClick = { onSelect(index) }, text = { Text(title) })
        }
    }
}

@Composable
private fun ChoiceRow(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        options.forEachIndexed { index, label ->
            FilterChip(selected = index == selected, onClick = { onSelect(index) }, label = { Text(label) })
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = AppChromeTheme.colors.primaryText, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        color = AppChromeTheme.colors.primaryText,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 6.dp)
    )
}

@Composable
private fun EditorCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = AppChromeTheme.colors.surface
    ) {
        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            content()
        }
    }
}

@Composable
private fun RemoveButton(onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(Icons.Default.Close, contentDescription = "Убрать", tint = AppChromeTheme.colors.iconTint)
    }
}

/**
 * A bare one-line field inside an outlined cell; the hint shows while it is empty.
 */
@Composable
private fun CellField(value: String, hint: String, modifier: Modifier, onChange: (String) -> Unit) {
    val colors = AppChromeTheme.colors
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.cardBorder)
    ) {
        Box(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            if (value.isEmpty()) Text(hint, color = colors.secondaryText)
            BasicTextField(
                value = value,
                onValueChange = onChange,
                singleLine = true,
                textStyle = TextStyle(color = colors.primaryText),
                cursorBrush = SolidColor(colors.primaryText),
                decorationBox = textFieldDecoration,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

/**
 * Takes "8:30", "08:30" or "08.30"; a blank field clears the time. Other text stays in the field
 * and keeps the last valid time.
 */
@Composable
private fun TimeField(value: LocalTime?, onChange: (LocalTime?) -> Unit) {
    var text by remember(value) { mutableStateOf(value?.format(editorTimeFormatter).orEmpty()) }
    CellField(text, "00:00", Modifier.width(72.dp)) { typed ->
        text = typed
        if (typed.isBlank()) onChange(null) else parseEditorTime(typed)?.let(onChange)
    }
}

internal fun parseEditorTime(text: String): LocalTime? {
    val match = editorTimePattern.matchEntire(text.trim()) ?: return null
    val (hours, minutes) = match.destructured
    return runCatching { LocalTime.of(hours.toInt(), minutes.toInt()) }.getOrNull()
}

private fun lessonNumber(draft: UserScheduleDraft, bellIndex: Int): String =
    (if (draft.zeroLessonEnabled) bellIndex else bellIndex + 1).toString()

private fun <T> List<T>.replaced(index: Int, value: T): List<T> = toMutableList().also { it[index] = value }

/**
 * Drops one bell and moves the lessons of later bells up by one, on every day.
 */
internal fun UserScheduleDraft.withoutBell(bellIndex: Int): UserScheduleDraft = copy(
    bells = bells.filterIndexed { index, _ -> index != bellIndex },
    mainLessons = mainLessons.entries.mapNotNull { (key, cell) ->
        val day = key.substringBefore(':').toIntOrNull()
        val bell = key.substringAfter(':').toIntOrNull()
        when {
            day == null || bell == null || bell < bellIndex -> key to cell
            bell > bellIndex -> lessonKey(day, bell - 1) to cell
            else -> null
        }
    }.toMap()
)
