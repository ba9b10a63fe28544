/*
 * Posts birthday notifications for each configured reminder lead day. doWork reads the lead days
 * and finishes at once if there are none. It then loads birthdays from the "base" calendar, adding
 * Google birthdays when the holiday settings enable them. For each lead day in ascending order, it
 * takes today plus that many days and shows one notification listing every name due on that date.
 * The helper at the end matches stored dates regardless of their year. Every path returns success.
 */
package com.example.calendarapp.core.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.events.HolidaySettingsRepository
import java.time.LocalDate

class BirthdayNotificationWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val context = applicationContext
        val leadDays = AppSettingsPrefs.getBirthdayReminderLeadDays(context)
        // If reminders were turned off after scheduling, the run ends as a success with nothing
        // shown.
        if (leadDays.isEmpty()) return Result.success()

        val holidaySettings = HolidaySettingsRepository.getSettings(context)
        val birthdays = CalendarDataStorage.getBirthdays(
            context = context,
            calendarId = "base",
            includeGoogleBirthdays = holidaySettings.googleBirthdaysEnabled
        )

        val today = LocalDate.now()
        // Sorting posts the nearest dates first; for example, lead days {7, 0, 1} on 10 March
        // check 10, 11, then 17 March.
        leadDays.sorted().forEach { daysAhead ->
            val targetDate = today.plusDays(daysAhead.toLong())
            // Names stored under several years are merged, and each distinct name appears once.
            val namesForDate = birthdayNamesForTarget(birthdays, targetDate)
            // A date with no birthdays produces no notification.
            if (namesForDate.isNotEmpty()) {
                NotificationHelper.showBirthdayNotification(
                    context,
                    targetDate,
                    namesForDate,
                    daysAhead
                )
            }
        }
        return Result.success()
    }
}

// Birthdays repeat every year: a date stored under any year matches the same day of the target year
// (29 Feb falls on 28 Feb in other years).
private fun birthdayNamesForTarget(birthdays: Map<LocalDate, List<String>>, targetDate: LocalDate): List<String> =
    birthdays.filterKeys { it.withYear(targetDate.year) == targetDate }.values.flatten().distinct()
