/*
 * Exposes store identity, behavior and premium state to StoreFeatures, pulling each value fresh
 * from the platform subscription gateway.
 */
package com.example.calendarapp.core.store

import java.util.Locale

object StoreRuntime {

    /**
     * Resolved through the provider on every read, so no field caches the gateway.
     */
    private val platformGateway: PlatformSubscriptionGateway
        get() = PlatformSubscriptionGatewayProvider.get()

    /**
     * Unmatched keys map to UNKNOWN.
     */
    val currentStore: AppStore
        get() = when ("site".lowercase(Locale.ROOT)) {
            "rustore" -> AppStore.RUSTORE
            "site" -> AppStore.SITE
            "gp" -> AppStore.GP
            "huawei" -> AppStore.HUAWEI
            else -> AppStore.UNKNOWN
        }

    val behavior: StoreBehavior
        get() = platformGateway.storeBehavior

    val subscriptionsAvailable: Boolean
        get() = behavior.subscriptionsAvailable

    val hasActiveSubscription: Boolean
        get() = behavior.hasActiveSubscription

    val premiumAccessState: PremiumAccessState
        get() = platformGateway.premiumAccessState

    val subscriptionsConfigured: Boolean
        get() = true
}
