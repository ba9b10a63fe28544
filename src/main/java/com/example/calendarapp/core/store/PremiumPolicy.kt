/*
 * Turns store, availability and subscription status into a PremiumAccessState. Premium follows the
 * subscription flag for RUSTORE, SITE and GP, and is always false for HUAWEI and UNKNOWN. Ads are
 * hidden exactly when premium is granted, and availability passes through unchanged. Example:
 * HUAWEI with an active subscription yields hasPremiumAccess=false and shouldHideAds=false.
 */
package com.example.calendarapp.core.store

object PremiumPolicy {
    fun resolve(
        store: AppStore,
        subscriptionsAvailable: Boolean,
        hasActiveSubscription: Boolean,
    ): PremiumAccessState {
        val premiumAccess = when (store) {
            AppStore.RUSTORE -> hasActiveSubscription
            AppStore.SITE -> hasActiveSubscription
            AppStore.GP -> hasActiveSubscription
            AppStore.HUAWEI -> false
            AppStore.UNKNOWN -> false
        }

        return PremiumAccessState(
            store = store,
            subscriptionsAvailable = subscriptionsAvailable,
            hasPremiumAccess = premiumAccess,
            shouldHideAds = premiumAccess,
        )
    }
}
