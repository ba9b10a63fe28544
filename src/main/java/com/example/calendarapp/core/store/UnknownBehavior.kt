/*
 * Store behavior for an unknown app store: no active subscription, subscriptions unavailable, and
 * an info call to action with a fixed message.
 */
package com.example.calendarapp.core.store

internal object UnknownBehavior : StoreBehavior {
    override val store = AppStore.UNKNOWN
    override val hasActiveSubscription = false
    override val subscriptionsAvailable = false
    override val ctaKind = SubscriptionCtaKind.OPEN_RUSTORE_INFO
    override val ctaClickMessage = "Подписка и отключение рекламы доступны только в версии приложения из RuStore."
}
