/*
 * Checks that analytics calls made before consent, while consent is undecided, or after it is
 * declined never activate AppMetrica.
 */
package com.example.calendarapp.analytics

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.calendarapp.core.data.AppDataUsageConsent
import io.appmetrica.analytics.AppMetrica
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AnalyticsTest {
    @Test
    fun nothingReachesAppMetricaWithoutConsent() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // AppMetrica throws on any report before activation, so a leaked event fails the test.
        Analytics.screen("main")
        // Undecided and then Declined are applied in turn, so neither consent state may start
        // reporting.
        Analytics.applyConsent(app, AppDataUsageConsent.Undecided)
        Analytics.applyConsent(app, AppDataUsageConsent.Declined)
        Analytics.adClick("banner")
        // A null device id shows AppMetrica was never activated for this context.
        assertNull(AppMetrica.getDeviceId(app))
    }
}
