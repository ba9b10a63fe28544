/*
 * Fixed StoreBehavior for the Huawei build. It reports no subscriptions and no active
 * subscription, and its call to action opens RuStore info saying subscriptions are RuStore-only.
 */
package com.example.calendarapp.core.store

internal object HuaweiBehavior : StoreBehavior {
    override val store: AppStore = AppStore.HUAWEI
    override val hasActiveSubscription: Boolean = false
    override val subscriptionsAvailable: Boolean = false
    override val ctaKind: SubscriptionCtaKind = SubscriptionCtaKind.OPEN_RUSTORE_INFO
    override val ctaClickMessage: String =
        "Подписка и отключение рекламы доступны только в версии приложения из RuStore."
}
