/*
 * Configures the Yandex ads SDK. applyConsent passes a decided consent to the SDK and records it,
 * and prepare applies consent and then starts SDK initialization at most once. isReady turns true
 * when the SDK's initialization callback runs. Both methods synchronize on the object, so the
 * started flag is checked and set as one step.
 */
package com.example.calendarapp.ads

import android.content.Context
import com.example.calendarapp.core.data.AppDataUsageConsent
import com.yandex.mobile.ads.common.YandexAds
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CalendarAds {
    private val _isReady = MutableStateFlow(false)
    private val _configuredConsent = MutableStateFlow(AppDataUsageConsent.Undecided)

    @Volatile
    private var initializationStarted: Boolean = false

    val isReady: StateFlow<Boolean> = _isReady.asStateFlow()
    val configuredConsent: StateFlow<AppDataUsageConsent> = _configuredConsent.asStateFlow()

    @Synchronized
    fun applyConsent(consent: AppDataUsageConsent) {
        // An Undecided consent changes neither the SDK settings nor configuredConsent.
        if (consent == AppDataUsageConsent.Undecided) return
        YandexAds.setLocationTracking(false)
        YandexAds.setUserConsent(consent.allowsAdPersonalization)
        YandexAds.setAppAdAnalyticsReporting(false)
        _configuredConsent.value = consent
    }

    @Synchronized
    fun prepare(context: Context, consent: AppDataUsageConsent) {
        applyConsent(consent)
        // An Undecided consent never starts initialization, and once it has started, later calls
        // only reapply consent.
        if (consent == AppDataUsageConsent.Undecided || initializationStarted) return
        initializationStarted = true
        val applicationContext = context.applicationContext
        YandexAds.initialize(applicationContext) {
            _isReady.value = true
        }
    }
}
