/*
 * Access snapshot built by PremiumPolicy: store, availability, premium flag and ad hiding.
 */
package com.example.calendarapp.core.store

data class PremiumAccessState(
    val store: AppStore,
    val subscriptionsAvailable: Boolean,
    val hasPremiumAccess: Boolean,
    val shouldHideAds: Boolean,
)
