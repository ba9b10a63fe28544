/*
 * Provides the preferences DataStore named onboarding, as a Context extension, that
 * OnboardingPrefs reads and writes.
 */
@file:JvmName("OnboardingPrefsKt")

package com.example.calendarapp.core.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.onboardingDataStore: DataStore<Preferences> by preferencesDataStore(name = "onboarding")
