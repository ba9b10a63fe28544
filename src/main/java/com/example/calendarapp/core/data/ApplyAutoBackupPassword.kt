package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyAutoBackupPassword(password: String) {
    val normalized = password.trim()
    // A blank value or the built-in default password means no custom password is stored.
    if (normalized.isBlank() ||
        normalized == "\u041d\u0443_\u0447\u0442\u043e_\u0442\u0435\u0431\u0435_\u043d\u0443\u0436\u043d\u043e_\u0441\u0440\u0430\u043d\u044b\u0439_\u0445\u0430\u0446\u043a\u0435\u0440?!"
    ) {
        // Only the stored password is removed here; the use-custom flag keeps whatever value it
        // already had.
        remove(AppSettingsPrefs.KEY_AUTO_BACKUP_PASSWORD)
    } else {
        // Saving a real password also turns the custom-password flag on, so the flag and password
        // stay consistent.
        this[AppSettingsPrefs.KEY_AUTO_BACKUP_USE_CUSTOM_PASSWORD] = true
        this[AppSettingsPrefs.KEY_AUTO_BACKUP_PASSWORD] = normalized
    }
}
