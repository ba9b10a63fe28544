/*
 * Erases the stored security settings, then closes the security settings picker through the shared
 * dialog state.
 */
package com.example.calendarapp.core.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.AppSettingsPrefs

internal suspend fun clearSecuritySettingsAndClose(
    context: Context,
    showSecuritySettingsPicker: MutableState<Boolean>,
    showSecuritySettingsExitDialog: MutableState<Boolean>,
    securityErrorMessage: MutableState<String?>
) {
    // Clearing runs first, so the picker closes only after the settings are cleared, and if
    // clearing throws, the dialogs stay open.
    AppSettingsPrefs.clearSecuritySettings(context)
    closeSecuritySettingsPicker(
        showSecuritySettingsPicker = showSecuritySettingsPicker,
        showSecuritySettingsExitDialog = showSecuritySettingsExitDialog,
        securityErrorMessage = securityErrorMessage
    )
}
