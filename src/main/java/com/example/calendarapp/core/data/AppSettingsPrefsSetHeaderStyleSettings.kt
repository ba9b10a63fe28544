/*
 * Writes a HeaderStyleSettings value into a preferences edit, one key per field, clamping numbers
 * and normalizing colors through AppSettingsPrefs helpers. Optional colors and the file-image
 * fields are removed when absent or not applicable, so stale values from earlier edits do not
 * survive.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.MutablePreferences

import com.example.calendarapp.core.ui.theme.HeaderStyleMode
import com.example.calendarapp.core.ui.theme.HeaderStyleSettings

import kotlin.ranges.coerceIn

internal fun setHeaderStyleSettings(
    preferences: MutablePreferences,
    settings: HeaderStyleSettings
) {
    // Modes are stored through their storageValue, so reads must map that value back to the mode.
    preferences[AppSettingsPrefs.KEY_HEADER_STYLE_MODE] = settings.styleMode.storageValue
    preferences[AppSettingsPrefs.KEY_HEADER_LAST_NON_FILE_STYLE_MODE] = settings.lastNonFileStyleMode.storageValue
    preferences[AppSettingsPrefs.KEY_HEADER_PATTERN_MODE] = settings.patternMode.storageValue
    // Each required color goes through normalizeHeaderHex together with the matching color from
    // DEFAULT_HEADER_SETTINGS.
    preferences[AppSettingsPrefs.KEY_HEADER_SOLID_COLOR] = AppSettingsPrefs.normalizeHeaderHex(
        settings.solidColorHex,
        AppSettingsPrefs.DEFAULT_HEADER_SETTINGS.solidColorHex
    )
    preferences[AppSettingsPrefs.KEY_HEADER_GRADIENT_START] = AppSettingsPrefs.normalizeHeaderHex(
        settings.gradientStartColorHex,
        AppSettingsPrefs.DEFAULT_HEADER_SETTINGS.gradientStartColorHex
    )
    preferences[AppSettingsPrefs.KEY_HEADER_GRADIENT_END] = AppSettingsPrefs.normalizeHeaderHex(
        settings.gradientEndColorHex,
        AppSettingsPrefs.DEFAULT_HEADER_SETTINGS.gradientEndColorHex
    )
    // Values are clamped, not wrapped: a midpoint of 1.4 is stored as 1.0, and an angle of -10 is
    // stored as 0 rather than 350.
    preferences[AppSettingsPrefs.KEY_HEADER_GRADIENT_MIDPOINT] = settings.gradientMidpoint.coerceIn(0f, 1f)
    preferences[AppSettingsPrefs.KEY_HEADER_GRADIENT_SOFTNESS] = settings.gradientSoftness.coerceIn(0f, 1f)
    preferences[AppSettingsPrefs.KEY_HEADER_GRADIENT_ANGLE] = settings.gradientAngleDegrees.coerceIn(0f, 360f)
    // The key is removed when the color is null or normalizeOptionalHeaderHex returns null. The
    // assignment yields Unit, which is non-null, so the remove never runs after a write.
    settings.headerTextColorHex?.let { AppSettingsPrefs.normalizeOptionalHeaderHex(it) }?.let {
        preferences[AppSettingsPrefs.KEY_HEADER_TEXT_COLOR] = it
    } ?: preferences.remove(AppSettingsPrefs.KEY_HEADER_TEXT_COLOR)
    settings.headerButtonsColorHex?.let { AppSettingsPrefs.normalizeOptionalHeaderHex(it) }?.let {
        preferences[AppSettingsPrefs.KEY_HEADER_BUTTONS_COLOR] = it
    } ?: preferences.remove(AppSettingsPrefs.KEY_HEADER_BUTTONS_COLOR)
    val fileImageId = settings.fileImageId
    // The image id and dark flag are kept only in File mode with a non-blank id. Otherwise both
    // are removed together.
    if (settings.styleMode == HeaderStyleMode.File && !fileImageId.isNullOrBlank()) {
        preferences[AppSettingsPrefs.KEY_HEADER_FILE_IMAGE_ID] = fileImageId
        preferences[AppSettingsPrefs.KEY_HEADER_FILE_IS_DARK] = settings.fileIsDarkBackground
    } else {
        preferences.remove(AppSettingsPrefs.KEY_HEADER_FILE_IMAGE_ID)
        preferences.remove(AppSettingsPrefs.KEY_HEADER_FILE_IS_DARK)
    }
}
