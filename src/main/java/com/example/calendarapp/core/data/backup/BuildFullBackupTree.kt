/*
 * Builds the tree of backup sections that can be selected, each node carrying an id, a title, an
 * optional subtitle and an item count. The suspend function reads calendars, calendar notes, task
 * lists, schedules and recipes once, counts their contents, and turns those counts into nodes.
 * Child ids extend their parent's id with dot-separated segments, as in "calendars.<id>.notes".
 */
package com.example.calendarapp.core.data.backup

import android.content.Context
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.SchedulesPrefs
import com.example.calendarapp.core.data.TasksPrefs
import com.example.calendarapp.core.data.loadCalendars
import com.example.calendarapp.core.ui.screens.schedules.ScheduleType
import kotlinx.coroutines.flow.first

internal suspend fun runBuildFullBackupTree(context: Context): List<BackupTreeNode> {
    val appContext = context.applicationContext

    val calendars = loadCalendars(appContext)
    // first() takes the flow's current value, suspending until one arrives, so the tree is a
    // single snapshot and does not update afterwards.
    val calendarData = CalendarDataStorage.getCalendarDataFlow(appContext).first()
    val taskState = TasksPrefs.stateFlow(appContext).first()
    val schedules = SchedulesPrefs.getSchedules(appContext)
    val recipes = CalendarDataStorage.getCookingRecipes(appContext, "base")

    val calendarInfos = calendars.map { calendar ->
        val notes = calendarData.calendars[calendar.id]
        CalendarBackupTreeInfo(
            calendar = calendar,
            noteCount = notes?.notes?.size ?: 0,
            reminderCount = notes?.let { CalendarDataStorage.extractReminders(it).size } ?: 0,
            birthdayCount = CalendarDataStorage.extractBirthdays(notes).values.sumOf { it.size },
            holidayCount = CalendarDataStorage.extractHolidays(notes).values.sumOf { it.size },
            // Reminders are counted separately, so they are left out of the extra entries
            extraCount = notes?.extra?.filterKeys { it != "reminders" }?.size ?: 0
        )
    }

    // The definitions child always counts 1, because a calendar has exactly one settings block,
    // whatever its notes contain.
    val calendarNodes = calendarInfos.map { item ->
        val calendarId = item.calendar.id
        BackupTreeNode(
            id = "calendars.$calendarId",
            title = item.calendar.title,
            subtitle = BackupArchiveExporter.calendarTypeTitle(item.calendar.functionType),
            children = listOf(
                BackupTreeNode("calendars.$calendarId.definitions", "Настройки календаря", "Тип, цвета, название и параметры", count = 1),
                BackupTreeNode("calendars.$calendarId.notes", "Заметки", "Тексты заметок по датам", count = item.noteCount),
                BackupTreeNode("calendars.$calendarId.reminders", "Напоминания", "Разовые и повторяющиеся напоминания", count = item.reminderCount),
                BackupTreeNode("calendars.$calendarId.extra", "Расчёты и отметки", "Циклы, смены, отпуска и дополнительные данные", count = item.extraCount)
            )
        )
    }

    val taskNodes = taskState.lists.map { list ->
        BackupTreeNode(
            id = "tasks.${list.id}",
            title = list.title,
            subtitle = "Вкладка задач",
            count = list.items.count { it.text.isNotBlank() }
        )
    }

    val scheduleNodes = schedules.map { schedule ->
        BackupTreeNode(
            id = "schedules.${schedule.id}",
            title = schedule.title.ifBlank { "Без названия" },
            subtitle = scheduleTypeTitle(schedule.type),
            count = 1
        )
    }

    // Labels are trimmed and lowercased before grouping, so " Супы" and "супы" are counted
    // together. Only the keys found in COOKING_TYPE_TITLES are read below. Recipes with any other
    // label appear in no node, and a listed type with no recipes shows 0.
    val cookingByType = recipes.groupingBy { recipe -> recipe.typeLabel.trim().lowercase() }.eachCount()
    val cookingNodes = BackupArchiveExporter.COOKING_TYPE_TITLES.map { type ->
        BackupTreeNode(
            id = "cooking.$type",
            title = type.replaceFirstChar { it.titlecase() },
            subtitle = "Тип блюд",
            count = cookingByType[type] ?: 0
        )
    }

    // Root counts differ in meaning. Settings and events use a fixed 3, one per child. Calendars,
    // tasks and schedules count their children. Cooking counts the listed dish types rather than
    // the recipes.
    return listOf(
        BackupTreeNode(
            id = "settings",
            title = "Настройки",
            count = 3,
            children = listOf(
                BackupTreeNode("settings.appearance", "Оформление", "Шапка, фон сетки и визуальные параметры", count = 1),
                BackupTreeNode("settings.common", "Общие настройки", "Тема, шрифт, масштаб, иконка приложения", count = 1),
                BackupTreeNode("settings.events", "Настройки событий", "Праздники и источники событий", count = 1)
            )
        ),
        BackupTreeNode("calendars", "Календари", children = calendarNodes, count = calendars.size),
        BackupTreeNode("tasks", "Задачи", children = taskNodes, count = taskState.lists.size),
        BackupTreeNode("schedules", "Расписания", children = scheduleNodes, count = schedules.size),
        BackupTreeNode(
            id = "events",
            title = "События",
            count = 3,
            children = listOf(
                BackupTreeNode("events.birthdays", "Дни рождения", count = calendarInfos.sumOf { it.birthdayCount }),
                BackupTreeNode("events.holidays", "Праздники", count = calendarInfos.sumOf { it.holidayCount }),
                BackupTreeNode("events.settings", "Настройки событий", "Источники праздников и календарей", count = 1)
            )
        ),
        BackupTreeNode("cooking", "Готовка", children = cookingNodes, count = BackupArchiveExporter.COOKING_TYPE_TITLES.size)
    )
}

// Subtitle of a schedule node: the kind of schedule in the tree's language.
private fun scheduleTypeTitle(type: ScheduleType): String = when (type) {
    ScheduleType.School -> "Школьное расписание"
    ScheduleType.University -> "Расписание вуза"
    ScheduleType.Ready -> "Готовое расписание"
    ScheduleType.Custom -> "Своё расписание"
}
