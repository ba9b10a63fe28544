package com.example.calendarapp.core.ui.screens

import android.content.Context
import com.example.calendarapp.core.notifications.BirthdayNotificationScheduler

internal suspend fun syncBirthdayNotificationsAfterPermission(context: Context) {
    // Runs right away once the permission has been granted.
    BirthdayNotificationScheduler.sync(context, runImmediately = true)
}
