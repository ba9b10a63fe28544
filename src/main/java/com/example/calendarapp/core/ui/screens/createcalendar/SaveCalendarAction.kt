/*
 * Handles the save action of the create/edit calendar form, working directly on the Compose state
 * holders the screen passes in. saveCalendar checks the request key and the title, then maps the
 * chosen function label to a type key. For a custom work schedule it also runs the pattern and
 * part checks. It then either raises the confirm dialog, launches saveCalendarChanges for an
 * existing calendar, or launches CalendarCreateSaveAction for a new one. Every failed check writes
 * an error flag back into the shared state and returns early, so the screen shows the error and
 * nothing is saved. analyzeWorkCustomPattern must run before the blank-part-title check, because
 * it replaces workCustomParts and clears the title error indices.
 */
package com.example.calendarapp.core.ui.screens.createcalendar

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import com.example.calendarapp.core.models_calendar.work_logic.WorkCustomScheduleCalculator
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.models_calendar.WorkCalendar
import com.example.calendarapp.core.models_calendar.WorkCustomSchedulePart
import com.example.calendarapp.core.ui.screens.schedules.UserScheduleDraft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Validates the form state and then either asks for confirmation of a function change,
 * updates the edited calendar or creates a new one.
 */
internal fun saveCalendar(
    scope: CoroutineScope,
    isBaseCalendar: Boolean,
    isEditMode: Boolean,
    calendar: BaseCalendar?,
    saveRequestKey: MutableIntState,
    title: MutableState<String>,
    titleError: MutableState<Boolean>,
    scrollState: ScrollState,
    titleFocusRequester: FocusRequester,
    selectedFunction: MutableState<String>,
    workScheduleLabel: MutableState<String>,
    workCalendar: WorkCalendar?,
    textColor: Long,
    textColorLight: Long,
    workCustomPattern: MutableState<String>,
    workCustomPatternError: MutableState<String?>,
    selectedIconName: MutableState<String>,
    selectedColorActive: MutableState<String>,
    selectedColorPast: MutableState<String>,
    selectedColorEmpty: MutableState<String>,
    selectedColorBorder: MutableState<String>,
    selectedColorWorkDay: MutableState<String>,
    selectedColorWorkNight: MutableState<String>,
    selectedColorWorkOff: MutableState<String>,
    selectedColorWorkVacation: MutableState<String>,
    workShiftHours: MutableState<String>,
    workPayPerHour: MutableState<String>,
    workNightPayPerHour: MutableState<String>,
    workDayPay: MutableState<String>,
    workNightPay: MutableState<String>,
    workCustomParts: MutableState<List<WorkCustomSchedulePart>>,
    workCustomTitleErrorIndices: MutableState<Set<Int>>,
    availableSchedules: State<List<UserScheduleDraft>>,
    showMissingSchedulesError: MutableState<Boolean>,
    showConfirmDialog: MutableState<Boolean>,
    context: Context,
    onSaved: () -> Unit,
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
    workDaysCount: MutableState<String>,
    workNightsCount: MutableState<String>,
    workOffDaysCount: MutableState<String>,
    workPayMode: MutableState<String>,
    workOvertimePayPerHour: MutableState<String>,
    pushConfirmEnabled: MutableState<Boolean>,
) {
    // A key of zero counts as no pending request, so the function returns before validating or
    // writing any state; any other value lets the save go ahead.
    if (saveRequestKey.intValue == 0) return
    // The trimmed title is the value passed on to both save paths, so "  Shifts  " is stored as
    // "Shifts"; title.value itself is left as typed.
    val effectiveTitle = title.value.trim()
    if (effectiveTitle.isBlank()) {
        titleError.value = true
        // Scrolling and focusing are launched in scope, so the return below happens at once
        // without waiting for them; titleError is already set for the screen to show.
        scope.launch {
            scrollAndFocusTitle(scrollState, titleFocusRequester)
        }
        return
    }
    // The displayed Russian labels are turned into type keys, for example "Рабочий" becomes
    // "work". A base calendar always gets "base" whatever label is selected, and any label not
    // listed falls back to "main".
    val function = when {
        isBaseCalendar -> "base"
        selectedFunction.value == "Женский" -> "female"
        selectedFunction.value == "Интимный" -> "intimate"
        selectedFunction.value == "Готовка" -> "cooking"
        selectedFunction.value == "Расписание" -> "schedule"
        selectedFunction.value == "Судьба" -> "fate"
        selectedFunction.value == "Рабочий" -> "work"
        else -> "main"
    }

    // Custom pattern checks apply only to work calendars whose schedule label maps through
    // workScheduleKey to "custom"; other work schedules skip both blocks below.
    if (function == "work" && workScheduleKey(workScheduleLabel.value) == "custom") {
        val valid = analyzeWorkCustomPattern(
            workCalendar = workCalendar,
            textColor = textColor,
            textColorLight = textColorLight,
            workCustomPattern = workCustomPattern,
            workCustomPatternError = workCustomPatternError,
            title = title,
            selectedIconName = selectedIconName,
            selectedColorActive = selectedColorActive,
            selectedColorPast = selectedColorPast,
            selectedColorEmpty = selectedColorEmpty,
            selectedColorBorder = selectedColorBorder,
            selectedColorWorkDay = selectedColorWorkDay,
            selectedColorWorkNight = selectedColorWorkNight,
            selectedColorWorkOff = selectedColorWorkOff,
            selectedColorWorkVacation = selectedColorWorkVacation,
            workShiftHours = workShiftHours,
            workPayPerHour = workPayPerHour,
            workNightPayPerHour = workNightPayPerHour,
            workDayPay = workDayPay,
            workNightPay = workNightPay,
            workCustomParts = workCustomParts,
            workCustomTitleErrorIndices = workCustomTitleErrorIndices
        )
        // A false result means validatePattern rejected the text and its error is already in
        // workCustomPatternError, so saving stops here.
        if (!valid) {
            return
        }
    }
    // This check runs after analyzeWorkCustomPattern has replaced the parts list, so it sees the
    // merged parts. For titles ["Day", "  "], trimming leaves index 1 blank, invalidIndices
    // becomes {1} and that part is marked.
    if (function == "work" && workScheduleKey(workScheduleLabel.value) == "custom") {
        val invalidIndices = workCustomParts.value
            .mapIndexedNotNull { index, part ->
                if (part.title.trim().isBlank()) index else null
            }
            .toSet()
        if (invalidIndices.isNotEmpty()) {
            workCustomTitleErrorIndices.value = invalidIndices
            return
        }
    }
    // Only the create path is blocked when no schedules are available; editing a schedule calendar
    // is not checked here.
    if (!isEditMode && function == "schedule" && availableSchedules.value.isEmpty()) {
        showMissingSchedulesError.value = true
        return
    }

    // The edit branch needs both the flag and a non-null calendar; if isEditMode is true but
    // calendar is null, the code falls through to the create branch.
    if (isEditMode && calendar != null) {
        // Changing the type of an existing non-base calendar only opens the confirm dialog and
        // returns without saving. Base calendars never reach it, since their function is always
        // "base".
        if (function != calendar.functionType && !isBaseCalendar) {
            showConfirmDialog.value = true
            return
        }
        scope.launch {
            // saveCalendarChanges gets the colours as raw Long values and the MutableState holders
            // themselves, so it reads whatever the fields hold when the coroutine runs, not a copy
            // taken here.
            saveCalendarChanges(
                context = context,
                calendar = calendar,
                title = effectiveTitle,
                isBaseCalendar = isBaseCalendar,
                newType = function,
                textColor = textColor,
                textColorLight = textColorLight,
                onSaved = onSaved,
                selectedIconName = selectedIconName,
                selectedColorActive = selectedColorActive,
                selectedColorPast = selectedColorPast,
                selectedColorEmpty = selectedColorEmpty,
                selectedColorBorder = selectedColorBorder,
                cycleLength = cycleLength,
                periodLength = periodLength,
                selectedColorPredicted = selectedColorPredicted,
                selectedColorFactual = selectedColorFactual,
                intimateShowPeriods = intimateShowPeriods,
                selectedColorSex = selectedColorSex,
                intimateTagsText = intimateTagsText,
                selectedColorCooking = selectedColorCooking,
                selectedColorScheduleDay = selectedColorScheduleDay,
                selectedScheduleIds = selectedScheduleIds,
                selectedFateTheme = selectedFateTheme,
                workScheduleLabel = workScheduleLabel,
                selectedColorWorkDay = selectedColorWorkDay,
                selectedColorWorkNight = selectedColorWorkNight,
                selectedColorWorkOff = selectedColorWorkOff,
                selectedColorWorkVacation = selectedColorWorkVacation,
                workDaysCount = workDaysCount,
                workNightsCount = workNightsCount,
                workOffDaysCount = workOffDaysCount,
                workShiftHours = workShiftHours,
                workPayPerHour = workPayPerHour,
                workNightPayPerHour = workNightPayPerHour,
                workPayMode = workPayMode,
                workDayPay = workDayPay,
                workNightPay = workNightPay,
                workOvertimePayPerHour = workOvertimePayPerHour,
                workCustomPattern = workCustomPattern,
                workCustomParts = workCustomParts,
                pushConfirmEnabled = pushConfirmEnabled
            )
        }
    } else {
        scope.launch {
            // CalendarCreateSaveAction is built and then invoked with (). Unlike the edit path, it
            // gets the colours already wrapped in Color and the trimmed title as t.
            CalendarCreateSaveAction(
                context = context,
                newType = function,
                textColor = Color(textColor),
                textColorLight = Color(textColorLight),
                t = effectiveTitle,
                onSaved = onSaved,
                selectedIconNameDelegate = selectedIconName,
                selectedColorActiveDelegate = selectedColorActive,
                selectedColorPastDelegate = selectedColorPast,
                selectedColorEmptyDelegate = selectedColorEmpty,
                selectedColorBorderDelegate = selectedColorBorder,
                cycleLengthDelegate = cycleLength,
                periodLengthDelegate = periodLength,
                selectedColorPredictedDelegate = selectedColorPredicted,
                selectedColorFactualDelegate = selectedColorFactual,
                intimateShowPeriodsDelegate = intimateShowPeriods,
                selectedColorSexDelegate = selectedColorSex,
                intimateTagsTextDelegate = intimateTagsText,
                selectedColorCookingDelegate = selectedColorCooking,
                selectedColorScheduleDayDelegate = selectedColorScheduleDay,
                selectedScheduleIdsDelegate = selectedScheduleIds,
                selectedFateThemeDelegate = selectedFateTheme,
                workScheduleLabelDelegate = workScheduleLabel,
                workDaysCountDelegate = workDaysCount,
                workNightsCountDelegate = workNightsCount,
                workOffDaysCountDelegate = workOffDaysCount,
                workShiftHoursDelegate = workShiftHours,
                workPayPerHourDelegate = workPayPerHour,
                workNightPayPerHourDelegate = workNightPayPerHour,
                workDayPayDelegate = workDayPay,
                workNightPayDelegate = workNightPay,
                workOvertimePayPerHourDelegate = workOvertimePayPerHour,
                selectedColorWorkDayDelegate = selectedColorWorkDay,
                selectedColorWorkNightDelegate = selectedColorWorkNight,
                selectedColorWorkOffDelegate = selectedColorWorkOff,
                selectedColorWorkVacationDelegate = selectedColorWorkVacation,
                workPayModeDelegate = workPayMode,
                workCustomPatternDelegate = workCustomPattern,
                workCustomPartsDelegate = workCustomParts,
                pushConfirmEnabledDelegate = pushConfirmEnabled
            )()
        }
    }
}

/**
 * Checks the custom work pattern ("2,2,3"): on an error it is shown under the field and false is
 * returned; otherwise the parts are matched to the pattern's lengths (new ones get defaults from
 * the calendar being edited, or from the form's colours for a new one).
 */
internal fun analyzeWorkCustomPattern(
    workCalendar: WorkCalendar?, textColor: Long, textColorLight: Long, workCustomPattern: MutableState<String>,
    workCustomPatternError: MutableState<String?>, title: MutableState<String>, selectedIconName: MutableState<String>,
    selectedColorActive: MutableState<String>, selectedColorPast: MutableState<String>, selectedColorEmpty: MutableState<String>,
    selectedColorBorder: MutableState<String>, selectedColorWorkDay: MutableState<String>, selectedColorWorkNight: MutableState<String>,
    selectedColorWorkOff: MutableState<String>, selectedColorWorkVacation: MutableState<String>, workShiftHours: MutableState<String>,
    workPayPerHour: MutableState<String>, workNightPayPerHour: MutableState<String>, workDayPay: MutableState<String>,
    workNightPay: MutableState<String>, workCustomParts: MutableState<List<WorkCustomSchedulePart>>,
    workCustomTitleErrorIndices: MutableState<Set<Int>>
): Boolean {
    // The result carries isValid, the error text and the parsed lengths; all three are used below.
    val validation = WorkCustomScheduleCalculator.validatePattern(workCustomPattern.value)
    // The error is written before isValid is checked, so whatever validation reports replaces any
    // earlier message, on success as well as on failure.
    workCustomPatternError.value = validation.error
    if (!validation.isValid) return false
    // With no existing WorkCalendar, a temporary one is built from the current form values, with
    // an empty id, the "work" type and the "custom" schedule. It serves only as the source of
    // defaults for mergeParts and is not saved here. The cast relies on buildCalendar returning a
    // WorkCalendar for the "work" type.
    val calendar = workCalendar ?: buildCalendar(
        "", title.value, "work", Color(textColor), Color(textColorLight), true, selectedIconName.value,
        selectedColorActive.value, selectedColorPast.value, selectedColorEmpty.value, selectedColorBorder.value, "", "", "",
        "", false, "", "", "", "", emptyList(), "", "custom", "", "", "", workShiftHours.value, workPayPerHour.value,
        workNightPayPerHour.value, workDayPay.value, workNightPay.value, "", selectedColorWorkDay.value,
        selectedColorWorkNight.value, selectedColorWorkOff.value, selectedColorWorkVacation.value, "daily",
        workCustomPattern.value, workCustomParts.value
    ) as WorkCalendar
    // The merged list replaces the form's parts, so the screen then shows one part per length in
    // validation.lengths.
    workCustomParts.value = WorkCustomScheduleCalculator.mergeParts(validation.lengths, workCustomParts.value, calendar)
    // The earlier title error indices are cleared because the parts list was just rebuilt;
    // saveCalendar recomputes them from the new list right after this returns true.
    workCustomTitleErrorIndices.value = emptySet()
    return true
}
