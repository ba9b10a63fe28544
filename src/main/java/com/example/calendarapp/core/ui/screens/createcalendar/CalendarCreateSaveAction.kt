/*
 * Turns the values of a calendar create or edit form into a stored calendar model. The class
 * CalendarCreateSaveAction reads the form values and passes them to buildCalendar. The function
 * calendarCreateSaveAction reads them too, but goes through updateCalendar, which calls
 * buildCalendar. buildCalendar picks the model class from a type string, parses numeric text with
 * defaults and converts the text colors to hex. Both entry points then write the whole list back
 * with loadCalendars and saveCalendars. When the built result is a FemaleCalendar, they also store
 * its cycle data and push-confirm settings and resync the daily notification check, and only after
 * that call onSaved. The small helpers at the end map schedule labels, money text, fate wording
 * and colors to the values the models store.
 */
package com.example.calendarapp.core.ui.screens.createcalendar

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.example.calendarapp.core.models_calendar.work_logic.WorkMoney
import com.example.calendarapp.analytics.Analytics
import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.FemaleCalendarData
import com.example.calendarapp.core.data.loadCalendars
import com.example.calendarapp.core.data.saveCalendars
import com.example.calendarapp.core.data.saveFemaleCalendarData
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.models_calendar.CookingCalendar
import com.example.calendarapp.core.models_calendar.FateCalendar
import com.example.calendarapp.core.models_calendar.FemaleCalendar
import com.example.calendarapp.core.models_calendar.IntimateCalendar
import com.example.calendarapp.core.models_calendar.MainCalendar
import com.example.calendarapp.core.models_calendar.ScheduleCalendar
import com.example.calendarapp.core.models_calendar.WorkCalendar
import com.example.calendarapp.core.models_calendar.WorkCustomSchedulePart
import com.example.calendarapp.core.notifications.NotificationScheduler
import java.util.UUID

/**
 * Создаёт календарь выбранного типа из состояния формы, сохраняет его и вызывает [onSaved].
 */
class CalendarCreateSaveAction(
    private val context: Context,
    private val newType: String,
    private val textColor: Color,
    private val textColorLight: Color,
    private val t: String,
    private val onSaved: () -> Unit,
    private val selectedIconNameDelegate: MutableState<String>,
    private val selectedColorActiveDelegate: MutableState<String>,
    private val selectedColorPastDelegate: MutableState<String>,
    private val selectedColorEmptyDelegate: MutableState<String>,
    private val selectedColorBorderDelegate: MutableState<String>,
    private val cycleLengthDelegate: MutableState<String>,
    private val periodLengthDelegate: MutableState<String>,
    private val selectedColorPredictedDelegate: MutableState<String>,
    private val selectedColorFactualDelegate: MutableState<String>,
    private val intimateShowPeriodsDelegate: MutableState<Boolean>,
    private val selectedColorSexDelegate: MutableState<String>,
    private val intimateTagsTextDelegate: MutableState<String>,
    private val selectedColorCookingDelegate: MutableState<String>,
    private val selectedColorScheduleDayDelegate: MutableState<String>,
    private val selectedScheduleIdsDelegate: MutableState<Set<String>>,
    private val selectedFateThemeDelegate: MutableState<String>,
    private val workScheduleLabelDelegate: MutableState<String>,
    private val workDaysCountDelegate: MutableState<String>,
    private val workNightsCountDelegate: MutableState<String>,
    private val workOffDaysCountDelegate: MutableState<String>,
    private val workShiftHoursDelegate: MutableState<String>,
    private val workPayPerHourDelegate: MutableState<String>,
    private val workNightPayPerHourDelegate: MutableState<String>,
    private val workDayPayDelegate: MutableState<String>,
    private val workNightPayDelegate: MutableState<String>,
    private val workOvertimePayPerHourDelegate: MutableState<String>,
    private val selectedColorWorkDayDelegate: MutableState<String>,
    private val selectedColorWorkNightDelegate: MutableState<String>,
    private val selectedColorWorkOffDelegate: MutableState<String>,
    private val selectedColorWorkVacationDelegate: MutableState<String>,
    private val workPayModeDelegate: MutableState<String>,
    private val workCustomPatternDelegate: MutableState<String>,
    private val workCustomPartsDelegate: MutableState<List<WorkCustomSchedulePart>>,
    private val pushConfirmEnabledDelegate: MutableState<Boolean>
) {
    // Текущие значения полей формы
    private val selectedIconName by selectedIconNameDelegate
    // Each property reads its MutableState at the moment it is accessed, not when the action is
    // constructed, so invoke sees what the form holds when the save runs.
    private val selectedColorActive by selectedColorActiveDelegate
    private val selectedColorPast by selectedColorPastDelegate
    private val selectedColorEmpty by selectedColorEmptyDelegate
    private val selectedColorBorder by selectedColorBorderDelegate
    private val cycleLength by cycleLengthDelegate
    private val periodLength by periodLengthDelegate
    private val selectedColorPredicted by selectedColorPredictedDelegate
    private val selectedColorFactual by selectedColorFactualDelegate
    private val intimateShowPeriods by intimateShowPeriodsDelegate
    private val selectedColorSex by selectedColorSexDelegate
    private val intimateTagsText by intimateTagsTextDelegate
    private val selectedColorCooking by selectedColorCookingDelegate
    private val selectedColorScheduleDay by selectedColorScheduleDayDelegate
    private val selectedScheduleIds by selectedScheduleIdsDelegate
    private val selectedFateTheme by selectedFateThemeDelegate
    private val workScheduleLabel by workScheduleLabelDelegate
    private val workDaysCount by workDaysCountDelegate
    private val workNightsCount by workNightsCountDelegate
    private val workOffDaysCount by workOffDaysCountDelegate
    private val workShiftHours by workShiftHoursDelegate
    private val workPayPerHour by workPayPerHourDelegate
    private val workNightPayPerHour by workNightPayPerHourDelegate
    private val workDayPay by workDayPayDelegate
    private val workNightPay by workNightPayDelegate
    private val workOvertimePayPerHour by workOvertimePayPerHourDelegate
    private val selectedColorWorkDay by selectedColorWorkDayDelegate
    private val selectedColorWorkNight by selectedColorWorkNightDelegate
    private val selectedColorWorkOff by selectedColorWorkOffDelegate
    private val selectedColorWorkVacation by selectedColorWorkVacationDelegate
    private val workPayMode by workPayModeDelegate
    private val workCustomPattern by workCustomPatternDelegate
    private val workCustomParts by workCustomPartsDelegate
    private val pushConfirmEnabled by pushConfirmEnabledDelegate

    // The order is: load the list, build, append, save, log analytics, do the female-only extras,
    // and finally call onSaved. If any write throws, later steps are skipped and onSaved is not
    // called.
    suspend operator fun invoke() {
        // The stored list is loaded first so the new calendar can be appended to it. The full list
        // is then written back, which keeps every existing entry.
        val calendars = loadCalendars(context).toMutableList()
        // A fresh UUID is made on every invoke, so running the action twice stores two separate
        // calendars with different ids.
        val id = UUID.randomUUID().toString()
        // The enabled flag is hard-coded to true. The work schedule is passed as the raw form
        // label; buildCalendar turns it into a key through workScheduleKey.
        val newCalendar = buildCalendar(
            id, t, newType, textColor, textColorLight, true, selectedIconName, selectedColorActive, selectedColorPast,
            selectedColorEmpty, selectedColorBorder, cycleLength, periodLength, selectedColorPredicted, selectedColorFactual,
            intimateShowPeriods, selectedColorSex, intimateTagsText, selectedColorCooking, selectedColorScheduleDay,
            selectedScheduleIds, selectedFateTheme, workScheduleLabel, workDaysCount, workNightsCount, workOffDaysCount,
            workShiftHours, workPayPerHour, workNightPayPerHour, workDayPay, workNightPay, workOvertimePayPerHour,
            selectedColorWorkDay, selectedColorWorkNight, selectedColorWorkOff, selectedColorWorkVacation, workPayMode,
            workCustomPattern, workCustomParts
        )
        // The new calendar goes to the end of the list, after all existing ones.
        calendars.add(newCalendar)
        saveCalendars(context, calendars)
        // Analytics receives the raw newType string, even when an unknown type made buildCalendar
        // fall back to a MainCalendar.
        Analytics.calendarCreated(newType)

        // The extra storage depends on the class of the built calendar, not on the newType string.
        if (newCalendar is FemaleCalendar) {
            // The cycle and period lengths are taken from the built calendar, not the form text,
            // so the defaults are already applied. For example, an empty cycle field is stored as
            // 28.
            val femaleData = FemaleCalendarData(
                calendarId = newCalendar.id,
                cycleLength = newCalendar.cycleLength,
                periodLength = newCalendar.periodLength
            )
            saveFemaleCalendarData(context, femaleData)
            // The notification time comes from app settings, not from the form; only the enabled
            // flag comes from the form.
            val notificationTime = AppSettingsPrefs.getFemaleNotificationTime(context)
            CalendarDataStorage.setPushConfirmSettings(
                context,
                newCalendar.id,
                pushConfirmEnabled,
                notificationTime
            )
            // This runs after the cycle data and push settings are written, so the sync works with
            // the new calendar's stored settings.
            NotificationScheduler.syncDailyCheck(context)
        }
        // onSaved is called last, after all writes, whether or not the female branch ran.
        onSaved()
    }
}

/**
 * Builds the calendar of [newType] from the form values; an unknown type gives a main calendar.
 */
internal fun buildCalendar(
    id: String, t: String, newType: String, textColor: Color, textColorLight: Color, enabled: Boolean,
    selectedIconName: String, selectedColorActive: String, selectedColorPast: String, selectedColorEmpty: String,
    selectedColorBorder: String, cycleLength: String, periodLength: String, selectedColorPredicted: String,
    selectedColorFactual: String, intimateShowPeriods: Boolean, selectedColorSex: String, intimateTagsText: String,
    selectedColorCooking: String, selectedColorScheduleDay: String, selectedScheduleIds: Collection<String>,
    selectedFateTheme: String, workScheduleLabel: String, workDaysCount: String, workNightsCount: String,
    workOffDaysCount: String, workShiftHours: String, workPayPerHour: String, workNightPayPerHour: String,
    workDayPay: String, workNightPay: String, workOvertimePayPerHour: String, selectedColorWorkDay: String,
    selectedColorWorkNight: String, selectedColorWorkOff: String, selectedColorWorkVacation: String,
    workPayMode: String, workCustomPattern: String, workCustomParts: List<WorkCustomSchedulePart>
): BaseCalendar {
    // Every branch fills the same common fields: id, title, icon, enabled, the three tile colors,
    // the two text colors as hex and the today border. Only the type-specific fields differ
    // between branches. Numeric text is parsed with a default and no range check. For example,
    // cycleLength "30" gives 30, while "" or "abc" gives 28, and "0" is kept as 0.
    return when (newType) {
        "female" -> FemaleCalendar(
            id = id, title = t, iconName = selectedIconName,
            functionType = "female", enabled = enabled,
            activeTile = selectedColorActive, pastTile = selectedColorPast, emptyTile = selectedColorEmpty,
            textActive = colorToHex(textColor), textPast = colorToHex(textColorLight), todayBorder = selectedColorBorder,
            cycleLength = cycleLength.toIntOrNull() ?: 28,
            periodLength = periodLength.toIntOrNull() ?: 5,
            factualColor = selectedColorFactual, predictedColor = selectedColorPredicted
        )
        "schedule" -> ScheduleCalendar(
            id = id, title = t, iconName = selectedIconName,
            functionType = "schedule", enabled = enabled,
            activeTile = selectedColorActive, pastTile = selectedColorPast, emptyTile = selectedColorEmpty,
            textActive = colorToHex(textColor), textPast = colorToHex(textColorLight), todayBorder = selectedColorBorder,
            scheduleDayColor = selectedColorScheduleDay,
            scheduleIds = selectedScheduleIds.toList()
        )
        "fate" -> FateCalendar(
            id = id, title = t, iconName = selectedIconName,
            functionType = "fate", enabled = enabled,
            activeTile = selectedColorActive, pastTile = selectedColorPast, emptyTile = selectedColorEmpty,
            textActive = colorToHex(textColor), textPast = colorToHex(textColorLight), todayBorder = selectedColorBorder,
            fateTheme = fateThemeToStorageValue(selectedFateTheme)
        )
        "work" -> {
            // workScheduleKey returns a key unchanged, so this works both for a form label from
            // CalendarCreateSaveAction and for the key that updateCalendar already passes in. For
            // example, "День/ночь" and "dayNight" both give "dayNight".
            val scheduleKey = workScheduleKey(workScheduleLabel)
            // The free and custom schedules ignore the fixed day and off counts and the shift
            // hours, which are all stored as 0 below.
            val isFreeSchedule = scheduleKey == "free"
            // A custom schedule alone keeps the pattern and parts. It also forces the daily pay
            // mode and zero overtime pay.
            val isCustomSchedule = scheduleKey == "custom"
            // For the shift key, an empty days field gives 2, nights are 0 and the night color
            // copies the day color. For dayNight, the nights field is parsed with a default of 2.
            // Shift hours are parsed and any value of 0 or less becomes 8: "12" gives 12, "0" or
            // "" gives 8, and free or custom gives 0. Money fields go through parseWorkMoney, so
            // blank text is 0.
            WorkCalendar(
                id = id, title = t, iconName = selectedIconName,
                functionType = "work", enabled = enabled,
                activeTile = selectedColorActive, pastTile = selectedColorPast, emptyTile = selectedColorEmpty,
                textActive = colorToHex(textColor), textPast = colorToHex(textColorLight), todayBorder = selectedColorBorder,
                typeSchedule = scheduleKey,
                workDayColor = selectedColorWorkDay,
                workNightColor = if (scheduleKey == "dayNight") selectedColorWorkNight else selectedColorWorkDay,
                offColor = selectedColorWorkOff,
                vacationColor = selectedColorWorkVacation,
                workDaysCount = if (isFreeSchedule || isCustomSchedule) 0 else workDaysCount.toIntOrNull() ?: 2,
                workNightsCount = if (scheduleKey == "dayNight") workNightsCount.toIntOrNull() ?: 2 else 0,
                offDaysCount = if (isFreeSchedule || isCustomSchedule) 0 else workOffDaysCount.toIntOrNull() ?: 2,
                defaultShiftHours = if (isFreeSchedule || isCustomSchedule) 0 else workShiftHours.toIntOrNull()?.let { if (it > 0) it else 8 } ?: 8,
                payPerHour = parseWorkMoney(workPayPerHour),
                nightPayPerHour = parseWorkMoney(workNightPayPerHour),
                payMode = if (isCustomSchedule) "daily" else workPayMode,
                dayPay = parseWorkMoney(workDayPay),
                nightPay = parseWorkMoney(workNightPay),
                overtimePayPerHour = if (isCustomSchedule) 0L else parseWorkMoney(workOvertimePayPerHour),
                customSchedulePattern = if (isCustomSchedule) workCustomPattern else null,
                customScheduleParts = if (isCustomSchedule) workCustomParts else null
            )
        }
        "intimate" -> IntimateCalendar(
            id = id, title = t, iconName = selectedIconName,
            functionType = "intimate", enabled = enabled,
            activeTile = selectedColorActive, pastTile = selectedColorPast, emptyTile = selectedColorEmpty,
            textActive = colorToHex(textColor), textPast = colorToHex(textColorLight), todayBorder = selectedColorBorder,
            cycleLength = cycleLength.toIntOrNull() ?: 28,
            periodLength = periodLength.toIntOrNull() ?: 5,
            factualColor = selectedColorFactual, predictedColor = selectedColorPredicted,
            showPeriods = intimateShowPeriods,
            sexColor = selectedColorSex, intimateAspects = intimateTagsText
        )
        "cooking" -> CookingCalendar(
            id = id, title = t, iconName = selectedIconName,
            functionType = "cooking", enabled = enabled,
            activeTile = selectedColorActive, pastTile = selectedColorPast, emptyTile = selectedColorEmpty,
            textActive = colorToHex(textColor), textPast = colorToHex(textColorLight), todayBorder = selectedColorBorder,
            cookingDayColor = selectedColorCooking
        )
        else -> MainCalendar(
            id = id, title = t, iconName = selectedIconName,
            functionType = "main", enabled = enabled,
            activeTile = selectedColorActive, pastTile = selectedColorPast, emptyTile = selectedColorEmpty,
            textActive = colorToHex(textColor), textPast = colorToHex(textColorLight), todayBorder = selectedColorBorder
        )
    }
}

/**
 * Сохранение календаря из CalendarCreateScreen.
 *
 * Для женского календаря дополнительно сохраняются данные цикла и настройки push-подтверждения,
 * после чего пересинхронизируется ежедневная проверка уведомлений.
 */
internal suspend fun calendarCreateSaveAction(
    context: Context,
    calendar: BaseCalendar?,
    isBaseCalendar: Boolean,
    newType: String,
    textColor: Long,
    textColorLight: Long,
    onSaved: () -> Unit,
    title: MutableState<String>,
    selectedIconName: MutableState<String>,
    selectedColorActive: MutableState<String>,
    selectedColorPast: MutableState<String>,
    selectedColorEmpty: MutableState<String>,
    selectedColorBorder: MutableState<String>,
    cycleLength: MutableState<String>,
    periodLength: MutableState<String>,
    selectedColorPredicted: MutableState<String>,
    selectedColorFactual: MutableState<String>,
    intimateShowPeriods: MutableState<Boolean>,
    selectedColorSex: MutableState<String>,
    intimateTagsText: MutableState<String>,
    selectedColorCooking: MutableState<String>,
    selectedColorScheduleDay: MutableState<String>,
    selectedScheduleIds: MutableState<Set<String>>,
    selectedFateTheme: MutableState<String>,
    workScheduleLabel: MutableState<String>,
    selectedColorWorkDay: MutableState<String>,
    selectedColorWorkNight: MutableState<String>,
    selectedColorWorkOff: MutableState<String>,
    selectedColorWorkVacation: MutableState<String>,
    workDaysCount: MutableState<String>,
    workNightsCount: MutableState<String>,
    workOffDaysCount: MutableState<String>,
    workShiftHours: MutableState<String>,
    workPayPerHour: MutableState<String>,
    workNightPayPerHour: MutableState<String>,
    workPayMode: MutableState<String>,
    workDayPay: MutableState<String>,
    workNightPay: MutableState<String>,
    workOvertimePayPerHour: MutableState<String>,
    workCustomPattern: MutableState<String>,
    workCustomParts: MutableState<List<WorkCustomSchedulePart>>,
    pushConfirmEnabled: MutableState<Boolean>,
    showConfirmDialog: MutableState<Boolean>
) {
    // Unlike the class, this path goes through updateCalendar. That keeps the id and enabled flag
    // of an existing calendar, or creates a new entry when calendar is null. The title is trimmed
    // before it is stored.
    val updated = updateCalendar(
    context = context,
    calendar = calendar,

    title = title.value.trim(),
    selectedIconName = if (isBaseCalendar) {
        "Home"
    } else {
        // A base calendar always gets the icon "Home", whatever icon the form selected; other
        // calendars keep the selected icon.
        selectedIconName.value
    },
    newType = newType,

    selectedColorActive = selectedColorActive.value,
    selectedColorPast = selectedColorPast.value,
    selectedColorEmpty = selectedColorEmpty.value,
    selectedColorBorder = selectedColorBorder.value,
    textColor = textColor,
    textColorLight = textColorLight,

    cycleLength = cycleLength.value,
    periodLength = periodLength.value,
    selectedColorPredicted = selectedColorPredicted.value,
    selectedColorFactual = selectedColorFactual.value,

    intimateShowPeriods = intimateShowPeriods.value,
    selectedColorSex = selectedColorSex.value,
    intimateTagsText = intimateTagsText.value,

    selectedColorCooking = selectedColorCooking.value,
    selectedColorScheduleDay = selectedColorScheduleDay.value,
    selectedScheduleIds = selectedScheduleIds.value.toList(),
    selectedFateTheme = selectedFateTheme.value,

    workScheduleKey = workScheduleKey(workScheduleLabel.value),

    selectedColorWorkDay = selectedColorWorkDay.value,
    selectedColorWorkNight = selectedColorWorkNight.value,
    selectedColorWorkOff = selectedColorWorkOff.value,
    selectedColorWorkVacation = selectedColorWorkVacation.value,

    workDaysCount = workDaysCount.value,
    workNightsCount = workNightsCount.value,
    workOffDaysCount = workOffDaysCount.value,

    workShiftHours = workShiftHours.value,

    workPayPerHour = workPayPerHour.value,
    workNightPayPerHour = workNightPayPerHour.value,

    workPayMode = workPayMode.value,
    workDayPay = workDayPay.value,
    workNightPay = workNightPay.value,
    workOvertimePayPerHour = workOvertimePayPerHour.value,

    workCustomPattern = workCustomPattern.value,
    workCustomParts = workCustomParts.value
    )
    // This matches the female branch of CalendarCreateSaveAction, so editing a FemaleCalendar
    // rewrites its cycle data and push settings as well.
    if (updated is FemaleCalendar) {

    // The cycle values are read from the rebuilt calendar, so any form text that could not be
    // parsed has already become 28 or 5.
    saveFemaleCalendarData(
        context,
        FemaleCalendarData(
            calendarId = updated.id,
            cycleLength = updated.cycleLength,
            periodLength = updated.periodLength
        )
    )
    // The time is read from app settings; only the enabled flag comes from the form.
    val time = AppSettingsPrefs.getFemaleNotificationTime(context)
    CalendarDataStorage.setPushConfirmSettings(
        context = context,
        calId = updated.id,
        enabled = pushConfirmEnabled.value,
        time = time
    )
    // The daily check is resynced after the push settings are written, so it sees the updated
    // values.
    NotificationScheduler.syncDailyCheck(context)
    }
    // The confirm dialog is hidden before onSaved runs, and only if every earlier step finished
    // without throwing.
    showConfirmDialog.value = false
    onSaved()
}

/**
 * Saves [calendar] rebuilt from the form values under its id (a new id when it is null), in its
 * place in the stored list, and returns it. The enabled flag is kept.
 */
internal suspend fun updateCalendar(
    context: Context, calendar: BaseCalendar?, title: String, selectedIconName: String, newType: String,
    selectedColorActive: String, selectedColorPast: String, selectedColorEmpty: String, selectedColorBorder: String,
    textColor: Long, textColorLight: Long, cycleLength: String, periodLength: String, selectedColorPredicted: String,
    selectedColorFactual: String, intimateShowPeriods: Boolean, selectedColorSex: String, intimateTagsText: String,
    selectedColorCooking: String, selectedColorScheduleDay: String, selectedScheduleIds: List<String>,
    selectedFateTheme: String, workScheduleKey: String, selectedColorWorkDay: String, selectedColorWorkNight: String,
    selectedColorWorkOff: String, selectedColorWorkVacation: String, workDaysCount: String, workNightsCount: String,
    workOffDaysCount: String, workShiftHours: String, workPayPerHour: String, workNightPayPerHour: String,
    workPayMode: String, workDayPay: String, workNightPay: String, workOvertimePayPerHour: String,
    workCustomPattern: String, workCustomParts: List<WorkCustomSchedulePart>
): BaseCalendar {
    // The text colors come in as ARGB longs and are wrapped in Color so buildCalendar can turn
    // them back into hex strings. The id is kept when editing, or a UUID is made when calendar is
    // null, so a null calendar is added as a new one.
    val updated = buildCalendar(
        calendar?.id ?: UUID.randomUUID().toString(), title, newType, Color(textColor), Color(textColorLight),
        calendar?.enabled ?: true, selectedIconName, selectedColorActive, selectedColorPast, selectedColorEmpty,
        selectedColorBorder, cycleLength, periodLength, selectedColorPredicted, selectedColorFactual, intimateShowPeriods,
        selectedColorSex, intimateTagsText, selectedColorCooking, selectedColorScheduleDay, selectedScheduleIds,
        selectedFateTheme, workScheduleKey, workDaysCount, workNightsCount, workOffDaysCount, workShiftHours,
        workPayPerHour, workNightPayPerHour, workDayPay, workNightPay, workOvertimePayPerHour, selectedColorWorkDay,
        selectedColorWorkNight, selectedColorWorkOff, selectedColorWorkVacation, workPayMode, workCustomPattern,
        workCustomParts
    )
    // The list is loaded after the calendar is built, and the replacement is found by id.
    val calendars = loadCalendars(context)
    // Only the first entry with a matching id is found, so if ids were duplicated, only that first
    // entry would be replaced.
    val index = calendars.indexOfFirst { it.id == updated.id }
    // A found entry is replaced at its own index, which keeps the list order. For example, editing
    // B in [A, B, C] stores [A, B', C]. When no entry matches, the calendar is appended to the
    // end.
    saveCalendars(context, if (index < 0) calendars + updated else calendars.toMutableList().also { it[index] = updated })
    // The rebuilt calendar is returned so the caller can run its type-specific follow-up, such as
    // the FemaleCalendar extras.
    return updated
}

/** Stored schedule key for a work-schedule label of the form; a key passes through unchanged. */
internal fun workScheduleKey(label: String): String = when (label.trim().lowercase()) {
    "день/ночь", "daynight" -> "dayNight"
    "свободный", "free" -> "free"
    "свой", "свой график", "custom" -> "custom"
    else -> "shift"
}

/** Money typed in rubles, stored in WorkMoney units; blank or unreadable input is 0. */
private fun parseWorkMoney(input: String): Long = WorkMoney.parseRublesInput(input) ?: 0L

/** Fate wording label of FateSection to the value FateCalendar stores. */
private fun fateThemeToStorageValue(label: String): String = when (label) {
    "Мистический" -> "mystical"
    "Ироничный" -> "ironic"
    else -> "normal"
}

/**
 * Writes the color as # followed by eight uppercase hex digits in AARRGGBB order. A negative ARGB
 * int still prints as its unsigned bits, so opaque black gives "#FF000000".
 */
private fun colorToHex(color: Color): String = String.format("#%08X", color.toArgb())
