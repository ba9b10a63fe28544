/*
 * Fixed StoreBehavior for the Google Play build. Subscriptions are unavailable and no active
 * subscription is reported. The call to action opens RuStore info with a message about the Google
 * Play region.
 */
package com.example.calendarapp.core.store

internal object GpBehavior : StoreBehavior {
    override val store: AppStore = AppStore.GP
    override val hasActiveSubscription: Boolean = false
    override val subscriptionsAvailable: Boolean = false
    override val ctaKind: SubscriptionCtaKind = SubscriptionCtaKind.OPEN_RUSTORE_INFO
    override val ctaClickMessage: String =
        "Для оформления подписки необходимо проверить российский регион Google Play на экране подписки."
}
