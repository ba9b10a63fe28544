/*
 * Saves the chosen lock scope as security settings with a device-credential lock, then closes the
 * picker and clears any shown error.
 */
package com.example.calendarapp.core.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.data.SecurityLockScope
import com.example.calendarapp.core.data.SecurityLockType
import com.example.calendarapp.core.data.SecuritySettings

internal suspend fun saveSecuritySettings(
    context: Context,
    scope: SecurityLockScope,
    selectedProtectedCalendarIds: MutableState<Set<String>>,
    showPicker: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    AppSettingsPrefs.setSecuritySettings(
        context,
        SecuritySettings(
            scope = scope,
            protectedCalendarIds = if (scope == SecurityLockScope.Calendars) {
                readSelectedProtectedCalendarIds(selectedProtectedCalendarIds)
            } else {
                emptySet()
            },
            lockType = SecurityLockType.DeviceCredential,
            null
        )
    )
    // The picker and the error are reset only after the settings call returns.
    setShowSecuritySettingsPicker(showPicker, false)
    setSecurityErrorMessage(errorMessage, null)
}
