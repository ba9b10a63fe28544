// Stand-in for Yandex's mobile ads SDK entry point (com.yandex.mobile.ads.common), an ad service no
// registry here serves: no ad network is reached, so the settings change nothing; it reports itself ready.
package com.yandex.mobile.ads.common

import android.content.Context

object YandexAds {
    fun setLocationTracking(enabled: Boolean) = Unit
    fun setUserConsent(consent: Boolean) = Unit
    fun setAppAdAnalyticsReporting(enabled: Boolean) = Unit

    fun initialize(context: Context, onInitializationCompleted: () -> Unit) = onInitializationCompleted()
}
