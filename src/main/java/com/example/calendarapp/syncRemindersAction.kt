/*
 * Runs ReminderScheduler.syncAll for the given context and suspends until it returns.
 */
package com.example.calendarapp

import android.content.Context

import com.example.calendarapp.core.notifications.ReminderScheduler

suspend fun syncRemindersAction(context: Context) {
    ReminderScheduler.syncAll(context)
}
