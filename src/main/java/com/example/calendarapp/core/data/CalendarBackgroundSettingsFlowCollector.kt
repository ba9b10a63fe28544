/*
 * Rebuilds a full CalendarBackgroundSettings from each Preferences snapshot and forwards it
 * downstream, one value per snapshot. Every field is read from its own key and then passed through
 * a default, a clamp or an AppSettingsPrefs normalizer. The result is a usable settings object
 * even when keys are missing or out of range. CalendarBackgroundSettingsFlowMap creates one
 * instance of this collector per collection. The instance holds no state beyond the downstream
 * collector, so snapshots are handled independently.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences
import com.example.calendarapp.core.ui.theme.CalendarBackgroundSettings
import com.example.calendarapp.core.ui.theme.CalendarBackgroundStyleMode
import kotlinx.coroutines.flow.FlowCollector

/**
 * The wrapped collector receives the settings in the same order as the upstream snapshots arrive.
 */
internal class CalendarBackgroundSettingsFlowCollector(
    private val collector: FlowCollector<CalendarBackgroundSettings>
) : FlowCollector<Preferences> {
    /**
     * Each call reads every key again instead of patching a previous value, so a removed key
     * reverts to its default on the next snapshot.
     */
    override suspend fun emit(value: Preferences) {
        val preferences = value
        // A missing midpoint, softness, angle or scale takes the default, and a stored one is
        // clamped: a midpoint of 1.4 becomes 1.0, an angle of 400 becomes 360, and a scale of 0.5
        // becomes 1. If the last non-file mode decodes to File, it is replaced by the default,
        // because takeUnless yields null and the elvis operator supplies the fallback. A blank
        // image id becomes null, and no default applies to it. The colors and both alphas are
        // normalized with explicit defaults. Rotation and the X and Y offsets go through their
        // normalizers with only the stored value, which may be null.
        collector.emit(
                        CalendarBackgroundSettings(
                            isEnabled = preferences[AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_ENABLED]
                                ?: AppSettingsPrefs.DEFAULT_CALENDAR_BACKGROUND_SETTINGS.isEnabled,
                            styleMode = CalendarBackgroundStyleMode.fromStorageValue(
                                preferences[AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_STYLE_MODE]
                            ),
                            lastNonFileStyleMode = CalendarBackgroundStyleMode.fromStorageValue(
                                preferences[AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_LAST_NON_FILE_STYLE_MODE]
                            ).takeUnless { it == CalendarBackgroundStyleMode.File }
                                ?: AppSettingsPrefs.DEFAULT_CALENDAR_BACKGROUND_SETTINGS.lastNonFileStyleMode,
                            solidColorHex = AppSettingsPrefs.normalizeHeaderHex(
                                preferences[AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_SOLID_COLOR],
                                AppSettingsPrefs.DEFAULT_CALENDAR_BACKGROUND_SETTINGS.solidColorHex
                            ),
                            gradientStartColorHex = AppSettingsPrefs.normalizeHeaderHex(
                                preferences[AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_GRADIENT_START],
                                AppSettingsPrefs.DEFAULT_CALENDAR_BACKGROUND_SETTINGS.gradientStartColorHex
                            ),
                            gradientEndColorHex = AppSettingsPrefs.normalizeHeaderHex(
                                preferences[AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_GRADIENT_END],
                                AppSettingsPrefs.DEFAULT_CALENDAR_BACKGROUND_SETTINGS.gradientEndColorHex
                            ),
                            gradientMidpoint = preferences[AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_GRADIENT_MIDPOINT]
                                ?.coerceIn(0f, 1f)
                                ?: AppSettingsPrefs.DEFAULT_CALENDAR_BACKGROUND_SETTINGS.gradientMidpoint,
                            gradientSoftness = preferences[AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_GRADIENT_SOFTNESS]
                                ?.coerceIn(0f, 1f)
                                ?: AppSettingsPrefs.DEFAULT_CALENDAR_BACKGROUND_SETTINGS.gradientSoftness,
                            gradientAngleDegrees = preferences[AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_GRADIENT_ANGLE]
                                ?.coerceIn(0f, 360f)
                                ?: AppSettingsPrefs.DEFAULT_CALENDAR_BACKGROUND_SETTINGS.gradientAngleDegrees,
                            fileImageId = preferences[AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_FILE_IMAGE_ID]
                                ?.takeIf { it.isNotBlank() },
                            fileScale = preferences[AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_FILE_SCALE]
                                ?.coerceIn(1f, 8f)
                                ?: AppSettingsPrefs.DEFAULT_CALENDAR_BACKGROUND_SETTINGS.fileScale,
                            fileRotationDegrees = AppSettingsPrefs.normalizeRotationDegrees(
                                preferences[AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_FILE_ROTATION]
                            ),
                            fileOffsetXFraction = AppSettingsPrefs.normalizeFileOffsetFraction(
                                preferences[AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_FILE_OFFSET_X]
                            ),
                            fileOffsetYFraction = AppSettingsPrefs.normalizeFileOffsetFraction(
                                preferences[AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_FILE_OFFSET_Y]
                            ),
                            backgroundAlpha = AppSettingsPrefs.normalizeAlpha(
                                preferences[AppSettingsPrefs.KEY_CALENDAR_BACKGROUND_ALPHA],
                                AppSettingsPrefs.DEFAULT_CALENDAR_BACKGROUND_SETTINGS.backgroundAlpha
                            ),
                            tileAlpha = AppSettingsPrefs.normalizeAlpha(
                                preferences[AppSettingsPrefs.KEY_CALENDAR_TILE_ALPHA],
                                AppSettingsPrefs.DEFAULT_CALENDAR_BACKGROUND_SETTINGS.tileAlpha
                            )
                        )
                    )
    }
}
