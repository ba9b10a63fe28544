/*
 * Holds the intent action strings for reminder broadcasts; ACTION_REMINDER_ALARM is set on every
 * alarm intent the scheduler builds.
 */
package com.example.calendarapp.core.notifications

const val ACTION_REMINDERS_RESCHEDULE = "com.example.calendarapp.reminders.action.RESCHEDULE"
const val ACTION_REMINDER_ALARM = "com.example.calendarapp.reminders.action.ALARM"
const val ACTION_REMINDER_DISMISS = "com.example.calendarapp.reminders.action.DISMISS"
const val ACTION_REMINDER_SNOOZE = "com.example.calendarapp.reminders.action.SNOOZE"
