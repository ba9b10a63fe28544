/*
 * Holds one work calendar's settings as a data class: it supplies the shared BaseCalendar
 * properties, with functionType defaulting to "work", and adds schedule, colour and pay fields.
 */
package com.example.calendarapp.core.models_calendar

/**
 * Every pay amount defaults to 0 and both custom-schedule fields to null, so a calendar built from
 * required values alone carries no pay and no custom parts.
 */
data class WorkCalendar(
    override val id: String,
    override val title: String,
    override val iconName: String,
    override val functionType: String = "work",
    override val enabled: Boolean,
    override val activeTile: String,
    override val pastTile: String,
    override val emptyTile: String,
    override val textActive: String,
    override val textPast: String,
    override val todayBorder: String,

    val typeSchedule: String,
    val workDayColor: String,
    val workNightColor: String,
    val offColor: String,
    val vacationColor: String = "#FFDFA8",

    val workDaysCount: Int,
    val workNightsCount: Int,
    val offDaysCount: Int,

    val defaultShiftHours: Int = 8,

    val moneyFormatVersion: Int = 2,

    val payPerHour: Long = 0L,
    val nightPayPerHour: Long = 0L,

    val payMode: String = "hourly",
    val dayPay: Long = 0L,
    val nightPay: Long = 0L,

    val overtimePayPerHour: Long = 0L,

    val customSchedulePattern: String? = null,

    val customScheduleParts: List<WorkCustomSchedulePart>? = null
): BaseCalendar
