/*
 * Describes how the RuStore store presents subscriptions: they are always reported as available,
 * the call-to-action kind is fixed, and the click message depends on whether a subscription is
 * already active.
 */
package com.example.calendarapp.core.store

class RuStoreStoreBehavior(
    override val store: AppStore,
    override val hasActiveSubscription: Boolean
) : StoreBehavior {
    override val subscriptionsAvailable: Boolean = true
    override val ctaKind: SubscriptionCtaKind = SubscriptionCtaKind.RUSTORE_COMING_SOON

    override val ctaClickMessage: String
        get() = if (hasActiveSubscription) {
            "Подписка RuStore уже активна. Реклама должна быть отключена."
        } else {
            "Подписка RuStore доступна для оформления и восстановления прямо на этом экране."
        }
}
