/*
 * The call-to-action kinds that a StoreBehavior reports through StoreFeatures.ctaKind.
 */
package com.example.calendarapp.core.store

enum class SubscriptionCtaKind {
    OPEN_RUSTORE_INFO,
    RUSTORE_COMING_SOON,
}
