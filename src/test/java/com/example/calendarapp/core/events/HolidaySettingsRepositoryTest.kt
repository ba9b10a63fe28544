/*
 * Runs under Robolectric so HolidaySettingsRepository can persist through a real application
 * Context. It checks that overrides written with setOverride and setOverrides come back through
 * settingsFlow and change what HolidayResolver shows.
 */
package com.example.calendarapp.core.events

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.calendarapp.core.events.HolidayCatalog.RU_NON_WORKING
import com.example.calendarapp.core.events.HolidayCatalog.RU_PROFESSIONAL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HolidaySettingsRepositoryTest {
    @Test
    fun storedOverridesSwitchBuiltInHolidaysOffAndOn() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val victory = "$RU_NON_WORKING.victory_day"
        val initial = HolidaySettingsRepository.getSettings(context)
        // A fresh store reports initialized settings whose defaults show Victory Day but leave
        // professional days off.
        assertTrue(initial.initialized && HolidayResolver.isEnabled(victory, initial))
        assertFalse(HolidayResolver.isEnabled(RU_PROFESSIONAL, initial))

        HolidaySettingsRepository.setOverride(context, victory, false)
        HolidaySettingsRepository.setOverrides(context, mapOf(RU_PROFESSIONAL to true))
        // first() takes the flow's current value after both writes, so it must hold the single
        // override and the batch one together.
        val stored = HolidaySettingsRepository.settingsFlow(context).first()
        assertFalse(victory in HolidayResolver.builtInForYear(stored, 2025).map { it.id })
        assertTrue(HolidayResolver.isEnabled(RU_PROFESSIONAL, stored))
    }
}
