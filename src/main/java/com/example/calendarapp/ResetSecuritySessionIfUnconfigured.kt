/*
 * Resets the security UI session whenever the current security settings are not configured;
 * configured settings leave the session untouched.
 */
package com.example.calendarapp

import androidx.compose.runtime.State
import com.example.calendarapp.core.data.SecuritySettings
import com.example.calendarapp.core.ui.security.SecurityUiSessionState

internal fun resetSecuritySessionIfUnconfigured(
    securitySession: SecurityUiSessionState,
    securitySettingsDelegate: State<SecuritySettings>,
) {
    if (!securitySettingsDelegate.value.isConfigured) {
        securitySession.reset()
    }
}
