package com.example.calendarapp.core.ui.screens

import android.content.Context
import com.example.calendarapp.core.notifications.BirthdayNotificationScheduler

private suspend fun syncBirthdayNotificationsAfterPermission(context: Context) {
    // Passing true lets the scheduler ask for a missing permission instead of silently skipping.
    BirthdayNotificationScheduler.sync(context, requestIfMissingPermission = true)
}
