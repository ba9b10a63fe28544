/*
 * Switches the launcher icon by enabling the chosen option's activity alias and disabling the
 * alias of every other LauncherIconOption, without killing the running process.
 */
package com.example.calendarapp.core.appicon

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

object LauncherIconController {
    fun applyIcon(context: Context, option: LauncherIconOption) {
        val pm = context.packageManager
        val packageName = context.packageName
        // Enabling the new alias before disabling the rest means there is no moment when every
        // alias is disabled.
        pm.setComponentEnabledSetting(
            ComponentName(packageName, option.componentClassName),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP,
        )
        LauncherIconOption.entries
            .filter { it != option }
            .forEach { alias ->
                pm.setComponentEnabledSetting(
                    ComponentName(packageName, alias.componentClassName),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP,
                )
            }
    }
}
