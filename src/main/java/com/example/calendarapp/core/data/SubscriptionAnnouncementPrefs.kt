/*
 * Stores announcement state in a Preferences DataStore and decides when the announcement may
 * appear. stateFlow turns the stored keys into a SubscriptionAnnouncementState, using 0 for any
 * missing key. markEligibleIfNeeded reads that state once before writing eligibility, and dismiss
 * records the current id. shouldShowSubscriptionAnnouncement only checks a state snapshot, so
 * callers collect the flow and pass in the current time.
 */
package com.example.calendarapp.core.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

object SubscriptionAnnouncementPrefs {
    const val CURRENT_ANNOUNCEMENT_ID = 1
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
     */
    const val SHOW_DELAY_MS = 24L * 60L * 60L * 1000L

    private val KEY_ELIGIBLE_ANNOUNCEMENT_ID = intPreferencesKey("eligible_announcement_id")
    private val KEY_ELIGIBLE_SINCE_MS = longPreferencesKey("eligible_since_ms")
    private val KEY_DISMISSED_ANNOUNCEMENT_ID = intPreferencesKey("dismissed_announcement_id")

    /**
     * Emits again on every store change; the constructor arguments are positional, so their order
     * decides which field gets which key.
     */
    fun stateFlow(context: Context): Flow<SubscriptionAnnouncementState> {
        return context.subscriptionAnnouncementDataStore.data.map { prefs ->
            SubscriptionAnnouncementState(
                prefs[KEY_ELIGIBLE_ANNOUNCEMENT_ID] ?: 0,
                prefs[KEY_ELIGIBLE_SINCE_MS] ?: 0L,
                prefs[KEY_DISMISSED_ANNOUNCEMENT_ID] ?: 0
            )
        }
    }

    // Records the current announcement as eligible once; the first timestamp is kept.
    suspend fun markEligibleIfNeeded(context: Context, nowMillis: Long) {
        val state = stateFlow(context.applicationContext).first()
        // Because this uses >= rather than ==, a stored id above the current one also skips the
        // write.
        if (state.eligibleAnnouncementId >= CURRENT_ANNOUNCEMENT_ID) return
        context.applicationContext.subscriptionAnnouncementDataStore.edit { prefs ->
            prefs[KEY_ELIGIBLE_ANNOUNCEMENT_ID] = CURRENT_ANNOUNCEMENT_ID
            prefs[KEY_ELIGIBLE_SINCE_MS] = nowMillis
        }
    }

    suspend fun dismiss(context: Context) {
        context.applicationContext.subscriptionAnnouncementDataStore.edit { prefs ->
            prefs[KEY_DISMISSED_ANNOUNCEMENT_ID] = CURRENT_ANNOUNCEMENT_ID
        }
    }
}

/**
 * The delegate gives one store per process for this name; the members above reach it through
 * applicationContext.
 */
internal val Context.subscriptionAnnouncementDataStore: DataStore<Preferences> by preferencesDataStore(name = "subscription_announcement")

internal fun shouldShowSubscriptionAnnouncement(
    state: SubscriptionAnnouncementState,
    nowMillis: Long
): Boolean {
    // Example: eligible since 1,000 ms, now 86,401,000 ms gives a difference of 86,400,000, so it
    // shows. A since-value of 0 (the missing-key default) or a now earlier than since gives false.
    if (state.eligibleAnnouncementId != 1) return false
    if (state.dismissedAnnouncementId >= 1) return false
    // shown only once at least 24 hours have passed since eligibility
    return state.eligibleSinceMillis > 0L &&
        nowMillis >= state.eligibleSinceMillis &&
        nowMillis - state.eligibleSinceMillis >= 86_400_000L
}
