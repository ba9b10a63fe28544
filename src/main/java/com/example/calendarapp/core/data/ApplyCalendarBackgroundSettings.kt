/*
 * Writes a whole calendar background configuration into one preferences edit. Colors and alphas go
 * through AppSettingsPrefs normalizers, with the matching DEFAULT_CALENDAR_BACKGROUND_SETTINGS
 * field as the fallback, and gradient values are clamped to fixed ranges. File-image keys are
 * written only when the style mode is File and an image id is present. Otherwise all five file
 * keys are removed, so file data is not left behind after a switch to another style.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.MutablePreferences
import com.example.calendarapp.core.ui.theme.CalendarBackgroundSettings
import com.example.calendarapp.core.ui.theme.CalendarBackgroundStyleMode

internal fun MutablePreferences.applyCalendarBackgroundSettings(settings: CalendarBackgroundSettings) {
    val defaults = AppSettingsPrefs.DEFAULT_CALENDAR_BACKGROUND_SETTINGS
    this[AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_ENABLED] = settings.isEnabled
    this[AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_STYLE_MODE] = settings.styleMode.storageValue
    // The last non-file mode is stored next to the current mode, even when the current mode is
    // File.
    this[AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_LAST_NON_FILE_STYLE_MODE] =
        settings.lastNonFileStyleMode.storageValue
    this[AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_SOLID_COLOR] =
        AppSettingsPrefs.normalizeHeaderHex(settings.solidColorHex, defaults.solidColorHex)
    this[AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_GRADIENT_START] =
        AppSettingsPrefs.normalizeHeaderHex(settings.gradientStartColorHex, defaults.gradientStartColorHex)
    this[AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_GRADIENT_END] =
        AppSettingsPrefs.normalizeHeaderHex(settings.gradientEndColorHex, defaults.gradientEndColorHex)
    // Midpoint and softness are fractions clamped to 0..1, so 1.4 is stored as 1.0.
    this[AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_GRADIENT_MIDPOINT] = settings.gradientMidpoint.coerceIn(0f, 1f)
    this[AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_GRADIENT_SOFTNESS] = settings.gradientSoftness.coerceIn(0f, 1f)
    // The angle is clamped, not wrapped, so 400 degrees is saved as 360.
    this[AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_GRADIENT_ANGLE] = settings.gradientAngleDegrees.coerceIn(0f, 360f)
    this[AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_ALPHA] =
        AppSettingsPrefs.normalizeAlpha(settings.backgroundAlpha, defaults.backgroundAlpha)
    this[AppSettingsPrefs.KEY_CALENDAR_TILE_ALPHA] =
        AppSettingsPrefs.normalizeAlpha(settings.tileAlpha, defaults.tileAlpha)
    val fileImageId = settings.fileImageId
    // File mode with a null or blank id falls to the else branch and clears every file key.
    if (settings.styleMode == CalendarBackgroundStyleMode.File && !fileImageId.isNullOrBlank()) {
        this[AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_FILE_IMAGE_ID] = fileImageId
        // Scale is held between 1 and 8, so 0.5 is stored as 1.
        this[AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_FILE_SCALE] = settings.fileScale.coerceIn(1f, 8f)
        this[AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_FILE_ROTATION] =
            AppSettingsPrefs.normalizeRotationDegrees(settings.fileRotationDegrees)
        this[AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_FILE_OFFSET_X] =
            AppSettingsPrefs.normalizeFileOffsetFraction(settings.fileOffsetXFraction)
        this[AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_FILE_OFFSET_Y] =
            AppSettingsPrefs.normalizeFileOffsetFraction(settings.fileOffsetYFraction)
    } else {
        remove(AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_FILE_IMAGE_ID)
        remove(AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_FILE_SCALE)
        remove(AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_FILE_ROTATION)
        remove(AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_FILE_OFFSET_X)
        remove(AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_FILE_OFFSET_Y)
    }
}
