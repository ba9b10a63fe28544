package com.example.calendarapp.core.ui.screens.createcalendar

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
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
    // These read through Compose state delegates. Each access returns the value current at the
    // moment invoke runs, not the value when this object was created.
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

    suspend operator fun invoke() {
        // The full list is loaded and the new calendar is appended, then the whole list is written
        // back. A save running at the same time from another place could overwrite this write, or
        // be overwritten by it.
        val calendars = context.loadCalendars().toMutableList()
        // A random UUID is used so the new id does not collide with existing calendars. The same
        // id is later used for the female data and the push settings.
        val id = UUID.randomUUID().toString()
        // An unknown or empty type falls through to the main calendar with calendarType "main".
        // Analytics still receives the raw newType. Every branch stores isTemplate = true and
        // converts the two text colours to hex, while the other colours are already strings.
        val newCalendar: BaseCalendar = when (newType) {
            "female" -> FemaleCalendar(
                id = id, title = t, iconName = selectedIconName,
                calendarType = "female", isTemplate = true,
                activeColor = selectedColorActive, pastColor = selectedColorPast, emptyColor = selectedColorEmpty,
                textColor = colorToHex(textColor), textColorLight = colorToHex(textColorLight), borderColor = selectedColorBorder,
                cycleLength = cycleLength.toIntOrNull() ?: 28,
                periodLength = periodLength.toIntOrNull() ?: 5,
                factualColor = selectedColorFactual, predictedColor = selectedColorPredicted
            )
            "schedule" -> ScheduleCalendar(
                id = id, title = t, iconName = selectedIconName,
                calendarType = "schedule", isTemplate = true,
                activeColor = selectedColorActive, pastColor = selectedColorPast, emptyColor = selectedColorEmpty,
                textColor = colorToHex(textColor), textColorLight = colorToHex(textColorLight), borderColor = selectedColorBorder,
                scheduleDayColor = selectedColorScheduleDay,
                scheduleIds = selectedScheduleIds.toList()
            )
            "fate" -> FateCalendar(
                id = id, title = t, iconName = selectedIconName,
                calendarType = "fate", isTemplate = true,
                activeColor = selectedColorActive, pastColor = selectedColorPast, emptyColor = selectedColorEmpty,
                textColor = colorToHex(textColor), textColorLight = colorToHex(textColorLight), borderColor = selectedColorBorder,
                fateThemeId = fateThemeToStorageValue(selectedFateTheme)
            )
            "work" -> {
                // The user-facing label is turned into a stable key. Every schedule branch below
                // compares the key and never the label, so renaming a label does not change what
                // is stored.
                val scheduleKey = workScheduleKey(workScheduleLabel)
                val isFreeSchedule = scheduleKey == "free"
                val isCustomSchedule = scheduleKey == "custom"
                // For the "free" and "custom" keys, the day count, off-day count and shift hours
                // are stored as 0 and the typed values are dropped. The night count is kept only
                // for "dayNight", and any other key stores 0 nights. A night colour is still
                // always stored: it is the day colour unless the key is "dayNight".
                WorkCalendar(
                    id = id, title = t, iconName = selectedIconName,
                    calendarType = "work", isTemplate = true,
                    activeColor = selectedColorActive, pastColor = selectedColorPast, emptyColor = selectedColorEmpty,
                    textColor = colorToHex(textColor), textColorLight = colorToHex(textColorLight), borderColor = selectedColorBorder,
                    scheduleKey = scheduleKey,
                    workDayColor = selectedColorWorkDay,
                    workNightColor = if (scheduleKey == "dayNight") selectedColorWorkNight else selectedColorWorkDay,
                    workOffColor = selectedColorWorkOff,
                    workVacationColor = selectedColorWorkVacation,
                    workDaysCount = if (isFreeSchedule || isCustomSchedule) 0 else workDaysCount.toIntOrNull() ?: 2,
                    workNightsCount = if (scheduleKey == "dayNight") workNightsCount.toIntOrNull() ?: 2 else 0,
                    workOffDaysCount = if (isFreeSchedule || isCustomSchedule) 0 else workOffDaysCount.toIntOrNull() ?: 2,
                    workShiftHours = if (isFreeSchedule || isCustomSchedule) 0 else workShiftHours.toIntOrNull()?.let { if (it > 0) it else 8 } ?: 8,
                    workPayPerHour = parseWorkMoney(workPayPerHour),
                    workNightPayPerHour = parseWorkMoney(workNightPayPerHour),
                    workPayMode = if (isCustomSchedule) "daily" else workPayMode,
                    workDayPay = parseWorkMoney(workDayPay),
                    workNightPay = parseWorkMoney(workNightPay),
                    workOvertimePayPerHour = if (isCustomSchedule) 0L else parseWorkMoney(workOvertimePayPerHour),
                    workCustomPattern = if (isCustomSchedule) workCustomPattern else null,
                    workCustomParts = if (isCustomSchedule) workCustomParts else null
                )
            }
            "intimate" -> IntimateCalendar(
                id = id, title = t, iconName = selectedIconName,
                calendarType = "intimate", isTemplate = true,
                activeColor = selectedColorActive, pastColor = selectedColorPast, emptyColor = selectedColorEmpty,
                textColor = colorToHex(textColor), textColorLight = colorToHex(textColorLight), borderColor = selectedColorBorder,
                cycleLength = cycleLength.toIntOrNull() ?: 28,
                periodLength = periodLength.toIntOrNull() ?: 5,
                factualColor = selectedColorFactual, predictedColor = selectedColorPredicted,
                intimateShowPeriods = intimateShowPeriods,
                intimateSexColor = selectedColorSex, intimateTagsText = intimateTagsText
            )
            "cooking" -> CookingCalendar(
                id = id, title = t, iconName = selectedIconName,
                calendarType = "cooking", isTemplate = true,
                activeColor = selectedColorActive, pastColor = selectedColorPast, emptyColor = selectedColorEmpty,
                textColor = colorToHex(textColor), textColorLight = colorToHex(textColorLight), borderColor = selectedColorBorder,
                cookingMarkColor = selectedColorCooking
            )
            else -> MainCalendar(
                id = id, title = t, iconName = selectedIconName,
                calendarType = "main", isTemplate = true,
                activeColor = selectedColorActive, pastColor = selectedColorPast, emptyColor = selectedColorEmpty,
                textColor = colorToHex(textColor), textColorLight = colorToHex(textColorLight), borderColor = selectedColorBorder
            )
        }
        // The calendar is saved before the analytics call and before any female-specific storage.
        // If a later step throws, the calendar stays saved but onSaved is never called.
        calendars.add(newCalendar)
        context.saveCalendars(calendars)
        Analytics.calendarCreated(newType)

        // Only the female type gets per-calendar cycle data, push-confirm settings and a
        // daily-check resync. An intimate calendar also has cycle and period lengths but takes no
        // part in this step.
        if (newCalendar is FemaleCalendar) {
            // Cycle and period lengths are read back from the built calendar, so this record holds
            // the same defaulted values (28 and 5 when the input was blank or not a number) and
            // never the raw text.
            val femaleData = FemaleCalendarData(
                calendarId = newCalendar.id,
                cycleLength = newCalendar.cycleLength,
                periodLength = newCalendar.periodLength
            )
            context.saveFemaleCalendarData(femaleData)
            // The notification time comes from the global setting for female calendars. The form
            // has no per-calendar time.
            val notificationTime = AppSettingsPrefs.getFemaleNotificationTime(context)
            CalendarDataStorage.setPushConfirmSettings(
                context,
                newCalendar.id,
                pushConfirmEnabled,
                notificationTime
            )
            // Runs after the push-confirm settings are written, so the resync can see the new
            // calendar's settings.
            NotificationScheduler.syncDailyCheck(context)
        }
        // Called only after every write and the notification resync have finished, including the
        // female-only steps.
        onSaved()
    }
}
