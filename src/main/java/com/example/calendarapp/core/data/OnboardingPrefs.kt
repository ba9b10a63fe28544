/*
 * Stores the user's onboarding progress (the data-usage consent choice, its version and time, and
 * which steps were finished at which version) in a Preferences DataStore and reads it back as
 * OnboardingState. Each read maps raw preferences into a state in which a missing integer key
 * counts as 0, so a fresh install needs every step. Each write stamps the current version
 * constants, which the state's needs checks then compare against. Raising a CURRENT constant
 * therefore shows that step again to users who stored an older number.
 */
package com.example.calendarapp.core.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

object OnboardingPrefs {
    const val CURRENT_CONSENT_VERSION = 1
    const val CURRENT_ONBOARDING_VERSION = 1
    const val CURRENT_CALENDAR_PERMISSION_STEP_VERSION = 1
    const val CURRENT_TOUR_VERSION = 3

    private val KEY_CONSENT = stringPreferencesKey("app_data_usage_consent")
    private val KEY_CONSENT_VERSION = intPreferencesKey("app_data_usage_consent_version")
    private val KEY_ONBOARDING_VERSION = intPreferencesKey("welcome_onboarding_version")
    private val KEY_CONSENT_DATE = longPreferencesKey("app_data_usage_consent_date")
    private val KEY_CALENDAR_PERMISSION_STEP_VERSION = intPreferencesKey("calendar_permission_step_version")
    private val KEY_TOUR_VERSION = intPreferencesKey("app_tour_completed_version")

    fun stateFlow(context: Context): Flow<OnboardingState> {
        // Emits a new state whenever the store changes. An absent consent date stays null and
        // absent versions read as 0, so an untouched store makes all three needs flags true.
        return context.onboardingDataStore.data.map { preferences ->
            OnboardingState(
                consent = AppDataUsageConsent.fromStorage(preferences[KEY_CONSENT]),
                consentVersion = preferences[KEY_CONSENT_VERSION] ?: 0,
                onboardingVersion = preferences[KEY_ONBOARDING_VERSION] ?: 0,
                consentDateMillis = preferences[KEY_CONSENT_DATE],
                calendarPermissionStepVersion = preferences[KEY_CALENDAR_PERMISSION_STEP_VERSION] ?: 0,
                tourVersion = preferences[KEY_TOUR_VERSION] ?: 0
            )
        }
    }

    suspend fun getState(context: Context): OnboardingState {
        // Returns only the first emitted snapshot and does not observe later writes.
        return stateFlow(context).first()
    }

    suspend fun recordConsent(
        context: Context,
        consent: AppDataUsageConsent
    ) {
        // Undecided is the unset state, so passing it throws IllegalArgumentException; only an
        // actual choice can be stored.
        require(consent != AppDataUsageConsent.Undecided)
        // All four keys are written in one edit transaction, so readers never see the consent
        // without its versions and timestamp.
        context.onboardingDataStore.edit { preferences ->
            preferences[KEY_CONSENT] = consent.storageValue
            preferences[KEY_CONSENT_VERSION] = CURRENT_CONSENT_VERSION
            // Recording consent also completes the welcome onboarding, because needsWelcomeFlow
            // checks both versions.
            preferences[KEY_ONBOARDING_VERSION] = CURRENT_ONBOARDING_VERSION
            // Wall-clock epoch milliseconds, later read back as consentDateMillis.
            preferences[KEY_CONSENT_DATE] = System.currentTimeMillis()
        }
    }

    suspend fun markCalendarPermissionStepCompleted(context: Context) {
        context.onboardingDataStore.edit { preferences ->
            preferences[KEY_CALENDAR_PERMISSION_STEP_VERSION] =
                CURRENT_CALENDAR_PERMISSION_STEP_VERSION
        }
    }

    /**
     * Stores 3, so a user who stored 1 or 2 after an earlier tour gets needsTour true until this
     * runs again.
     */
    suspend fun markTourCompleted(context: Context) {
        context.onboardingDataStore.edit { preferences ->
            preferences[KEY_TOUR_VERSION] = CURRENT_TOUR_VERSION
        }
    }
}
