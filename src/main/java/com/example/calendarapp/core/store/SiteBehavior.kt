/*
 * Fixed StoreBehavior for the site build. It has the same availability and call-to-action kind as
 * RuStore, but its message tells users to update through the app's site rather than Google Play.
 */
package com.example.calendarapp.core.store

internal object SiteBehavior : StoreBehavior {
    override val store: AppStore = AppStore.SITE
    override val hasActiveSubscription: Boolean = false
    override val subscriptionsAvailable: Boolean = true
    override val ctaKind: SubscriptionCtaKind = SubscriptionCtaKind.RUSTORE_COMING_SOON
    override val ctaClickMessage: String =
        "Это версия с сайта с подпиской через RuStore. Обновляйте её через сайт приложения, а не через Google Play."
}
