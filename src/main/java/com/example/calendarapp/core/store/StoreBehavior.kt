/*
 * Static per-store settings: store, subscription flags, call-to-action kind and click message.
 */
package com.example.calendarapp.core.store

interface StoreBehavior {
    val store: AppStore
    val hasActiveSubscription: Boolean
    val subscriptionsAvailable: Boolean
    val ctaKind: SubscriptionCtaKind
    val ctaClickMessage: String
}
