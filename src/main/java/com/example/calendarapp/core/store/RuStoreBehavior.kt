/*
 * Fixed StoreBehavior for the RuStore build. Subscriptions are available and no active
 * subscription is reported here. It uses the RUSTORE_COMING_SOON call to action, with a message
 * about subscribing on this screen.
 */
package com.example.calendarapp.core.store

internal object RuStoreBehavior : StoreBehavior {
    override val store: AppStore = AppStore.RUSTORE
    override val hasActiveSubscription: Boolean = false
    override val subscriptionsAvailable: Boolean = true
    override val ctaKind: SubscriptionCtaKind = SubscriptionCtaKind.RUSTORE_COMING_SOON
    override val ctaClickMessage: String =
        "Подписка RuStore доступна для оформления и восстановления на этом экране."
}
