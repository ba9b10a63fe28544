/*
 * Saves the draft birthday reminder lead days, syncs birthday notifications again, asks for
 * notification permission when reminders need it, and closes the picker.
 */
package com.example.calendarapp.core.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.notifications.BirthdayNotificationScheduler

internal suspend fun saveBirthdayReminderLeadDays(
    context: Context,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    birthdayReminderLeadDaysDraft: MutableState<Set<Int>>,
    showBirthdayReminderLeadDaysPicker: MutableState<Boolean>
) {
    // An empty draft set is saved too, and it then skips the permission request below.
    AppSettingsPrefs.setBirthdayReminderLeadDays(context, readBirthdayReminderLeadDaysDraft(birthdayReminderLeadDaysDraft))
    BirthdayNotificationScheduler.sync(context, true)
    // Reminders need the notification permission on Android 13 and later
    if (
        readBirthdayReminderLeadDaysDraft(birthdayReminderLeadDaysDraft).isNotEmpty() &&
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        // This only starts the request, and the granted result goes to the launcher's own
        // callback, after scheduling has already run.
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    // The picker closes whether or not permission was requested or granted.
    setShowBirthdayReminderLeadDaysPicker(showBirthdayReminderLeadDaysPicker, shouldShow = false)
}
