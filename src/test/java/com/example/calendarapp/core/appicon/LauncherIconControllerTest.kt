/*
 * Checks that switching the launcher icon leaves exactly one activity alias enabled, the chosen
 * one, and turns off the one picked before.
 */
package com.example.calendarapp.core.appicon

import android.app.Application
import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LauncherIconControllerTest {
    @Test
    fun choosingAnIconLeavesOnlyItsAliasEnabled() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        LauncherIconController.applyIcon(context, LauncherIconOption.Icon05)
        // fromId maps the stored id "icon_12" to Icon12, and this second call must also switch
        // Icon05 off.
        LauncherIconController.applyIcon(context, LauncherIconOption.fromId("icon_12"))
        // Each option's alias is queried, and only an explicitly enabled state counts, so aliases
        // left in their default state are not collected.
        val enabled = LauncherIconOption.entries.filter { option ->
            context.packageManager.getComponentEnabledSetting(ComponentName(context, option.componentClassName)) ==
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        }
        assertEquals(listOf(LauncherIconOption.Icon12), enabled)
    }
}
