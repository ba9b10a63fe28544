/*
 * Enumerates the selectable launcher icons. Each entry pairs a string id, a Russian display title,
 * the class name that LauncherIconController wraps in a ComponentName under the app package, and a
 * preview resource. fromId maps a stored id back to an option and falls back to Default for null
 * or unknown ids.
 */
package com.example.calendarapp.core.appicon

import com.example.calendarapp.R

enum class LauncherIconOption(
    val id: String,
    val title: String,
    val componentClassName: String,
    val previewResId: Int,
) {
    /**
     * Default is the only entry previewed from a drawable rather than a mipmap.
     */
    Default(
        id = "default",
        title = "Стандартная",
        componentClassName = "com.example.calendarapp.DefaultIconAliasV2",
        previewResId = R.drawable.launcher_icon_default_preview,
    ),
    /**
     * The remaining entries pass id, title, componentClassName and previewResId positionally. The
     * numbering skips values such as 10, 15 and 16, so the ids are not contiguous.
     */
    Icon01("icon_01", "Иконка 1", "com.example.calendarapp.Icon01Alias", R.mipmap.app_icon_01),
    Icon02("icon_02", "Иконка 2", "com.example.calendarapp.Icon02Alias", R.mipmap.app_icon_02),
    Icon03("icon_03", "Иконка 3", "com.example.calendarapp.Icon03Alias", R.mipmap.app_icon_03),
    Icon04("icon_04", "Иконка 4", "com.example.calendarapp.Icon04Alias", R.mipmap.app_icon_04),
    Icon05("icon_05", "Иконка 5", "com.example.calendarapp.Icon05Alias", R.mipmap.app_icon_05),
    Icon06("icon_06", "Иконка 6", "com.example.calendarapp.Icon06Alias", R.mipmap.app_icon_06),
    Icon07("icon_07", "Иконка 7", "com.example.calendarapp.Icon07Alias", R.mipmap.app_icon_07),
    Icon08("icon_08", "Иконка 8", "com.example.calendarapp.Icon08Alias", R.mipmap.app_icon_08),
    Icon09("icon_09", "Иконка 9", "com.example.calendarapp.Icon09Alias", R.mipmap.app_icon_09),
    Icon11("icon_11", "Иконка 11", "com.example.calendarapp.Icon11Alias", R.mipmap.app_icon_11),
    Icon12("icon_12", "Иконка 12", "com.example.calendarapp.Icon12Alias", R.mipmap.app_icon_12),
    Icon13("icon_13", "Иконка 13", "com.example.calendarapp.Icon13Alias", R.mipmap.app_icon_13),
    Icon14("icon_14", "Иконка 14", "com.example.calendarapp.Icon14Alias", R.mipmap.app_icon_14),
    Icon17("icon_17", "Иконка 17", "com.example.calendarapp.Icon17Alias", R.mipmap.app_icon_17),
    Icon18("icon_18", "Иконка 18", "com.example.calendarapp.Icon18Alias", R.mipmap.app_icon_18),
    Icon20("icon_20", "Иконка 20", "com.example.calendarapp.Icon20Alias", R.mipmap.app_icon_20),
    Icon21("icon_21", "Иконка 21", "com.example.calendarapp.Icon21Alias", R.mipmap.app_icon_21);

    companion object {
        /**
         * Matching is exact and takes the first hit, so ids must stay unique. For example,
         * fromId("icon_10") and fromId(null) both return Default.
         */
        fun fromId(id: String?): LauncherIconOption = entries.firstOrNull { it.id == id } ?: Default
    }
}
