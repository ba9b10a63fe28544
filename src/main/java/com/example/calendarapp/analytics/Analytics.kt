/*
 * Gates AppMetrica reporting on the user's data-usage consent. applyConsent activates the SDK
 * once, on the first call that allows analytics, with location and advertising-identifier tracking
 * off. Later calls only switch data sending on or off. Every reporting helper funnels into event,
 * which drops events until the SDK is activated and consent is on.
 */
package com.example.calendarapp.analytics

import android.app.Application

import com.example.calendarapp.core.data.AppDataUsageConsent

import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig

object Analytics {
    private const val API_KEY = "YOUR_APPMETRICA_API_KEY"
    // JVM system property that gives the key on this machine; unset, the placeholder stays.
    private const val API_KEY_PROPERTY = "calendarapp.appmetrica.apiKey"

    /**
     * Set once after activation and never reset, so revoking consent pauses sending rather than
     * deactivating the SDK.
     */
    @Volatile private var initialized = false
    @Volatile private var enabled = false

    /**
     * Synchronized so that two concurrent calls cannot both activate the SDK.
     */
    @Synchronized
    fun applyConsent(app: Application, consent: AppDataUsageConsent) {
        enabled = consent.allowsAnalytics
        if (!enabled) {
            // Before activation there is nothing to pause, so revoked consent just returns.
            if (initialized) AppMetrica.setDataSendingEnabled(false)
            return
        }

        if (initialized) {
            AppMetrica.setDataSendingEnabled(true)
            return
        }

        val config = AppMetricaConfig.newConfigBuilder(System.getProperty(API_KEY_PROPERTY) ?: API_KEY)
            .withLocationTracking(false)
            .withAdvIdentifiersTracking(false)
            .build()
        AppMetrica.activate(app, config)
        AppMetrica.enableActivityAutoTracking(app)
        initialized = true
        // app_start is sent only on the first activation, because later grants of consent return
        // early above.
        event("app_start")
    }

    fun screen(screenId: String) = event("screen_open", mapOf("screen" to screenId))
    fun calendarCreated(type: String) = event("calendar_create", mapOf("type" to type))
    fun noteCreated() = event("note_create")
    fun eventCreated(type: String) = event("event_create", mapOf("type" to type))
    fun adImpression(adUnitId: String) = event("ad_impression", mapOf("ad_unit" to adUnitId))
    fun adClick(adUnitId: String) = event("ad_click", mapOf("ad_unit" to adUnitId))

    fun event(name: String, params: Map<String, Any?> = emptyMap()) {
        if (!initialized || !enabled) return
        if (params.isEmpty()) {
            AppMetrica.reportEvent(name)
            return
        }
        // Null values are dropped before reporting
        val filtered = params.filterValues { it != null }
        AppMetrica.reportEvent(name, filtered)
    }
}
