package com.example.calendarapp.core.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.subscriptionAnnouncementDataStore: DataStore<Preferences> by preferencesDataStore(name = "subscription_announcement")

internal fun shouldShowSubscriptionAnnouncement(
    state: SubscriptionAnnouncementState,
    nowMillis: Long
): Boolean {
    if (state.eligibleAnnouncementId != 1) return false
    if (state.dismissedAnnouncementId >= 1) return false
    // shown only once at least 24 hours have passed since eligibility
    return state.eligibleSinceMillis > 0L &&
        nowMillis >= state.eligibleSinceMillis &&
        nowMillis - state.eligibleSinceMillis >= 86_400_000L
}
