/*
 * Computes a day's income in kopecks from the calendar's pay settings. payMode picks the branch:
 * daily pays a flat shift amount, while any other mode string, monthly included, multiplies hours
 * by the day or night hourly rate here. The monthly split itself is done in
 * WorkMonthlyPayCalculator. Totals add clamped extra income and subtract clamped expense, so they
 * can go negative, and custom schedule parts bypass rates and pay their own shiftPay.
 */
package com.example.calendarapp.core.models_calendar.work_logic

import com.example.calendarapp.core.models_calendar.WorkCalendar
import com.example.calendarapp.core.models_calendar.WorkCustomSchedulePart

/**
 * Единый расчет дохода подработки.
 *
 * Правила:
 * - Основной доход берется из настроек подработки (почасовая, суточная или ежемесячная ставка).
 * - При фиксированной ставке переработка считается по overtimePayPerHour,
 *   при почасовой — по ставке смены (nightPayPerHour для ночной смены).
 */
object WorkPayCalculator {

    /**
     * Compared by exact string match against calendar.payMode, so an unrecognised value counts as
     * neither daily nor monthly.
     */
    const val PAY_MODE_HOURLY = "hourly"
    const val PAY_MODE_DAILY = "daily"
    const val PAY_MODE_MONTHLY = "monthly"

    fun isDailyPay(calendar: WorkCalendar): Boolean = calendar.payMode == PAY_MODE_DAILY
    fun isMonthlyPay(calendar: WorkCalendar): Boolean = calendar.payMode == PAY_MODE_MONTHLY
    fun isFixedPay(calendar: WorkCalendar): Boolean = isDailyPay(calendar) || isMonthlyPay(calendar)

    /**
     * Доход за отработанные часы смены (без переработки).
     */
    fun regularIncome(
        calendar: WorkCalendar,
        shiftType: WorkScheduleCalculator.ShiftType,
        workHours: Int
    ): Long {
        val hours = workHours.coerceIn(0, 24)
        if (hours <= 0 || shiftType == WorkScheduleCalculator.ShiftType.OFF) return 0L

        return if (isDailyPay(calendar)) {
            // Hours only need to be positive, so a 4-hour and a 12-hour day shift both earn
            // dayPay.
            dailyShiftPay(calendar, shiftType)
        } else {
            // For example, 8 hours at 50000 kopecks per hour gives 400000 kopecks.
            hours * hourlyRate(calendar, shiftType)
        }
    }

    /** Доход за фактически отработанную переработку. */
    fun overtimeIncome(
        calendar: WorkCalendar,
        shiftType: WorkScheduleCalculator.ShiftType,
        overtimeHours: Int
    ): Long {
        val hours = overtimeHours.coerceIn(0, 24)
        if (hours <= 0) return 0L

        // The shift is not checked for OFF here, so overtime on a day off is still paid at this
        // rate.
        val rate = if (isFixedPay(calendar)) {
            calendar.overtimePayPerHour.coerceAtLeast(0L)
        } else {
            hourlyRate(calendar, shiftType)
        }
        return hours * rate
    }

    /** Итог: основной доход + переработка + разовые доходы − расходы. */
    fun totalIncome(
        calendar: WorkCalendar,
        shiftType: WorkScheduleCalculator.ShiftType,
        workHours: Int,
        overtimeHours: Int,
        extraIncome: Long,
        expense: Long
    ): Long = regularIncome(calendar, shiftType, workHours) +
        overtimeIncome(calendar, shiftType, overtimeHours) +
        extraIncome.coerceAtLeast(0L) -
        expense.coerceAtLeast(0L)

    /**
     * Only extra income and expense are clamped; the regular and overtime parts are added as
     * given.
     */
    fun totalIncome(
        regularIncome: Long,
        overtimeIncome: Long,
        extraIncome: Long,
        expense: Long
    ): Long = regularIncome +
        overtimeIncome +
        extraIncome.coerceAtLeast(0L) -
        expense.coerceAtLeast(0L)

    fun customRegularIncome(part: WorkCustomSchedulePart): Long = part.shiftPay.coerceAtLeast(0L)

    fun customTotalIncome(
        part: WorkCustomSchedulePart,
        extraIncome: Long,
        expense: Long
    ): Long = customRegularIncome(part) +
        extraIncome.coerceAtLeast(0L) -
        expense.coerceAtLeast(0L)

    private fun hourlyRate(
        calendar: WorkCalendar,
        shiftType: WorkScheduleCalculator.ShiftType
    ): Long = if (shiftType == WorkScheduleCalculator.ShiftType.NIGHT) {
        calendar.nightPayPerHour.coerceAtLeast(0L)
    } else {
        calendar.payPerHour.coerceAtLeast(0L)
    }

    /**
     * dayPay also serves as the whole monthly amount in
     * WorkMonthlyPayCalculator.regularIncomeForDate.
     */
    private fun dailyShiftPay(
        calendar: WorkCalendar,
        shiftType: WorkScheduleCalculator.ShiftType
    ): Long = if (shiftType == WorkScheduleCalculator.ShiftType.NIGHT) {
        calendar.nightPay.coerceAtLeast(0L)
    } else {
        calendar.dayPay.coerceAtLeast(0L)
    }
}
