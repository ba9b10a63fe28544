/*
 * Reads the edit form's Compose state once, passes the values to updateCalendar, and uses the
 * returned calendar to decide what else is stored. A FemaleCalendar result also has its cycle and
 * period lengths saved, gets push-confirm settings with the app-wide female notification time, and
 * has the daily notification check resynced, in that order. onSaved runs last, after all suspend
 * work.
 */
package com.example.calendarapp.core.ui.screens.createcalendar

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.FemaleCalendarData
import com.example.calendarapp.core.data.saveFemaleCalendarData
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.models_calendar.FemaleCalendar
import com.example.calendarapp.core.models_calendar.WorkCustomSchedulePart
import com.example.calendarapp.core.notifications.NotificationScheduler

/**
 * Suspends, so it must be called from a coroutine; the MutableState parameters are only read,
 * never written, so the form state stays as it was after saving.
 */
internal suspend fun saveCalendarChanges(
    context: Context,
    calendar: BaseCalendar,
    title: String,
    isBaseCalendar: Boolean,
    newType: String,
    textColor: Long,
    textColorLight: Long,
    onSaved: () -> Unit,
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
    pushConfirmEnabled: MutableState<Boolean>
) {
    val currentIcon = selectedIconName.value
    // A base calendar always gets the Home icon whatever the picker holds, e.g. isBaseCalendar
    // true with the picker on "Star" still saves "Home".
    val iconName = if (isBaseCalendar) "Home" else currentIcon
    // The selected schedule ids are copied from a Set into a List, and the work schedule label is
    // passed through workScheduleKey before being handed on.
    val updatedCalendar = updateCalendar(
        context = context,
        calendar = calendar,
        title = title,
        selectedIconName = iconName,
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
    // Checks the returned calendar rather than the input one, so the female-only steps depend on
    // what updateCalendar produced.
    if (updatedCalendar is FemaleCalendar) {
        // Cycle and period lengths come from the updated calendar, not the raw form strings, so
        // they are saved as updateCalendar stored them.
        val femaleData = FemaleCalendarData(
            calendarId = updatedCalendar.id,
            cycleLength = updatedCalendar.cycleLength,
            periodLength = updatedCalendar.periodLength
        )
        saveFemaleCalendarData(context, femaleData)
        // The notification time comes from app settings rather than the form, so each save uses
        // the app-wide value current at that moment.
        val notificationTime = AppSettingsPrefs.getFemaleNotificationTime(context)
        CalendarDataStorage.setPushConfirmSettings(
            context,
            updatedCalendar.id,
            pushConfirmEnabled.value,
            notificationTime
        )
        // Comes after the settings are stored, so the resync happens once the new push-confirm
        // state is in place.
        NotificationScheduler.syncDailyCheck(context)
    }
    // Called for every calendar type, female or not, and only after the awaited saves.
    onSaved()
}
