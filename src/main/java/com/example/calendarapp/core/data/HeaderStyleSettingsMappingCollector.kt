/*
 * Turns one preferences snapshot into a complete HeaderStyleSettings and passes it to the wrapped
 * collector. Each field is read on its own. Required colors go through the hex normalizer, with
 * defaults from DEFAULT_HEADER_SETTINGS. Fractional values are clamped to fixed ranges, and absent
 * optional values become null or false. No state is kept between emissions, so each snapshot is
 * mapped without regard to earlier ones.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences
import com.example.calendarapp.core.data.AppSettingsPrefs.DEFAULT_HEADER_SETTINGS
import com.example.calendarapp.core.data.AppSettingsPrefs.KEY_HEADER_BUTTONS_COLOR
import com.example.calendarapp.core.data.AppSettingsPrefs.KEY_HEADER_FILE_IMAGE_ID
import com.example.calendarapp.core.data.AppSettingsPrefs.KEY_HEADER_FILE_IS_DARK
import com.example.calendarapp.core.data.AppSettingsPrefs.KEY_HEADER_GRADIENT_ANGLE
import com.example.calendarapp.core.data.AppSettingsPrefs.KEY_HEADER_GRADIENT_END
import com.example.calendarapp.core.data.AppSettingsPrefs.KEY_HEADER_GRADIENT_MIDPOINT
import com.example.calendarapp.core.data.AppSettingsPrefs.KEY_HEADER_GRADIENT_SOFTNESS
import com.example.calendarapp.core.data.AppSettingsPrefs.KEY_HEADER_GRADIENT_START
import com.example.calendarapp.core.data.AppSettingsPrefs.KEY_HEADER_LAST_NON_FILE_STYLE_MODE
import com.example.calendarapp.core.data.AppSettingsPrefs.KEY_HEADER_PATTERN_MODE
import com.example.calendarapp.core.data.AppSettingsPrefs.KEY_HEADER_SOLID_COLOR
import com.example.calendarapp.core.data.AppSettingsPrefs.KEY_HEADER_STYLE_MODE
import com.example.calendarapp.core.data.AppSettingsPrefs.KEY_HEADER_TEXT_COLOR
import com.example.calendarapp.core.data.AppSettingsPrefs.normalizeHeaderHex
import com.example.calendarapp.core.data.AppSettingsPrefs.normalizeOptionalHeaderHex
import com.example.calendarapp.core.ui.theme.HeaderPatternMode
import com.example.calendarapp.core.ui.theme.HeaderStyleMode
import com.example.calendarapp.core.ui.theme.HeaderStyleSettings
import kotlinx.coroutines.flow.FlowCollector

internal class HeaderStyleSettingsMappingCollector(
    private val collector: FlowCollector<HeaderStyleSettings>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val headerStyleMode = HeaderStyleMode.fromStorageValue(value[KEY_HEADER_STYLE_MODE])
        // Whatever mode the lookup returns for the last non-file value is rejected if it is File
        // and replaced by Gradient, so the fallback style is never File.
        val preferredFallbackStyle = HeaderStyleMode.fromStorageValue(value[KEY_HEADER_LAST_NON_FILE_STYLE_MODE])
            .takeIf { it != HeaderStyleMode.File }
            ?: HeaderStyleMode.Gradient
        val headerPatternMode = HeaderPatternMode.fromStorageValue(value[KEY_HEADER_PATTERN_MODE])
        val solidColorHex = normalizeHeaderHex(
            value[KEY_HEADER_SOLID_COLOR],
            DEFAULT_HEADER_SETTINGS.solidColorHex
        )
        val gradientStartColorHex = normalizeHeaderHex(
            value[KEY_HEADER_GRADIENT_START],
            DEFAULT_HEADER_SETTINGS.gradientStartColorHex
        )
        val gradientEndColorHex = normalizeHeaderHex(
            value[KEY_HEADER_GRADIENT_END],
            DEFAULT_HEADER_SETTINGS.gradientEndColorHex
        )
        // Stored midpoint and softness are clamped to 0..1, so a stored 1.4 becomes 1.0 and -0.2
        // becomes 0.0. The default is used only when the key is absent.
        val gradientMidpoint = value[KEY_HEADER_GRADIENT_MIDPOINT]?.coerceIn(0f, 1f)
            ?: DEFAULT_HEADER_SETTINGS.gradientMidpoint
        val gradientSoftness = value[KEY_HEADER_GRADIENT_SOFTNESS]?.coerceIn(0f, 1f)
            ?: DEFAULT_HEADER_SETTINGS.gradientSoftness
        // The angle is clamped to 0..360 rather than wrapped, so a stored 450 becomes 360, not 90.
        val gradientAngleDegrees = value[KEY_HEADER_GRADIENT_ANGLE]?.coerceIn(0f, 360f)
            ?: DEFAULT_HEADER_SETTINGS.gradientAngleDegrees
        // Unlike the colors above, no default is passed here. The result is whatever the optional
        // normalizer yields for the stored value or its absence.
        val headerTextColorHex = normalizeOptionalHeaderHex(
            value[KEY_HEADER_TEXT_COLOR]
        )
        val headerButtonsColorHex = normalizeOptionalHeaderHex(
            value[KEY_HEADER_BUTTONS_COLOR]
        )
        // A blank image id such as "  " is treated like a missing one and becomes null.
        val headerImageId = value[KEY_HEADER_FILE_IMAGE_ID]?.takeIf { it.isNotBlank() }
        // An absent dark-text flag counts as false.
        val headerIsTextDark = value[KEY_HEADER_FILE_IS_DARK] ?: false
        // Arguments are positional, so their order must match the HeaderStyleSettings constructor.
        // Reordering either side can silently swap same-typed values, such as the color hex
        // strings or the three floats.
        collector.emit(
            HeaderStyleSettings(
                headerStyleMode,
                preferredFallbackStyle,
                headerPatternMode,
                solidColorHex,
                gradientStartColorHex,
                gradientEndColorHex,
                gradientMidpoint,
                gradientSoftness,
                gradientAngleDegrees,
                headerTextColorHex,
                headerButtonsColorHex,
                headerImageId,
                headerIsTextDark
            )
        )
    }
}
