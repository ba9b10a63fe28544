/*
 * Lists the selectable app fonts, each pairing a persisted key, a display label and a bundled font
 * resource. fromStorageValue maps a saved key back to its option, and toFontFamily turns the
 * chosen option into a Compose FontFamily.
 */
package com.example.calendarapp.core.ui.theme

import androidx.annotation.FontRes
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.example.calendarapp.R

enum class AppFontOption(
    val storageValue: String,
    val displayName: String,
    @FontRes val fontResId: Int
) {
    Roboto("roboto", "Roboto", R.font.gf_roboto),
    OpenSans("open_sans", "Open Sans", R.font.gf_open_sans),
    Inter("inter", "Inter", R.font.gf_inter),
    Montserrat("montserrat", "Montserrat", R.font.gf_montserrat),
    Lato("lato", "Lato", R.font.gf_lato),
    Rubik("rubik", "Rubik", R.font.gf_rubik),
    PTSans("pt_sans", "PT Sans", R.font.gf_pt_sans),
    NotoSans("noto_sans", "Noto Sans", R.font.gf_noto_sans),
    Merriweather("merriweather", "Merriweather", R.font.gf_merriweather),
    PlayfairDisplay("playfair_display", "Playfair Display", R.font.gf_playfair_display);

    fun toFontFamily(): FontFamily = FontFamily(
        Font(fontResId)
    )

    companion object {
        // A null or unrecognised value falls back to Roboto instead of failing, so a saved key
        // that matches no entry still resolves to a font.
        fun fromStorageValue(value: String?): AppFontOption =
            entries.firstOrNull { it.storageValue == value } ?: Roboto
    }
}
