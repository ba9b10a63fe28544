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
    // The title is trimmed before saving; every other text field goes to updateCalendar unchanged,
    // and the set of schedule ids is passed as a list.
    val updated = updateCalendar(
    context = context,
    existing = calendar,

    title = title.value.trim(),
    iconName = if (isBaseCalendar) {
        "Home"
    } else {
        // The base calendar always gets the "Home" icon, so the icon picked on screen is ignored
        // for it.
        selectedIconName.value
    },
    type = newType,

    colorActive = selectedColorActive.value,
    colorPast = selectedColorPast.value,
    colorEmpty = selectedColorEmpty.value,
    colorBorder = selectedColorBorder.value,
    backgroundDate = textColor,
    backgroundBase = textColorLight,

    cycleLength = cycleLength.value,
    periodLength = periodLength.value,
    colorPredicted = selectedColorPredicted.value,
    colorFactual = selectedColorFactual.value,

    intimatePeriods = intimateShowPeriods.value,
    colorSex = selectedColorSex.value,
    tags = intimateTagsText.value,

    colorCooking = selectedColorCooking.value,
    colorScheduleDay = selectedColorScheduleDay.value,
    selectedScheduleIds = selectedScheduleIds.value.toList(),
    fateTheme = selectedFateTheme.value,

    workSchedule = workScheduleKey(workScheduleLabel.value),

    colorWorkDay = selectedColorWorkDay.value,
    colorWorkNight = selectedColorWorkNight.value,
    colorWorkOff = selectedColorWorkOff.value,
    colorWorkVacation = selectedColorWorkVacation.value,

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
    // Extra storage runs only when the saved result is a FemaleCalendar; other calendar types skip
    // the cycle data, the push settings and the notification resync.
    if (updated is FemaleCalendar) {

    // The cycle data is taken from the returned calendar, not from the raw text fields, so it
    // stores whatever values updateCalendar actually kept for cycleLength and periodLength.
    saveFemaleCalendarData(
        context,
        FemaleCalendarData(
            calId = updated.id,
            cycleLength = updated.cycleLength,
            periodLength = updated.periodLength
        )
    )
    val time = AppSettingsPrefs.getFemaleNotificationTime(context)
    // The notification time is the app-wide female notification time, not a per-calendar value;
    // only the enabled flag comes from this screen.
    CalendarDataStorage.setPushConfirmSettings(
        context = context,
        calId = updated.id,
        enabled = pushConfirmEnabled.value,
        time = time
    )
    // Resync only after the push-confirm settings are written, so the daily check is rescheduled
    // from the stored state for this calendar.
    NotificationScheduler.syncDailyCheck(context)
    }
    // The dialog is closed before onSaved, on every path, including saves that are not female
    // calendars.
    showConfirmDialog.value = false
    onSaved()
}
