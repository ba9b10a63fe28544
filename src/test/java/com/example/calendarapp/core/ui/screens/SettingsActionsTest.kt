package com.example.calendarapp.core.ui.screens

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.calendarapp.core.data.AppSettingsPrefs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SettingsActionsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun weekdayHeaderSettingIsStoredAndReadBack() = runBlocking {
        assertEquals(true, AppSettingsPrefs.weekdayHeaderEnabledFlow(context).first())
        setWeekdayHeaderEnabledAndSync(context, false)
        assertEquals(false, AppSettingsPrefs.weekdayHeaderEnabledFlow(context).first())
    }
}
