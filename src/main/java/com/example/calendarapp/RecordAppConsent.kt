/*
 * Saves the user's data-usage consent choice through OnboardingPrefs, passing the application
 * context rather than the caller's context.
 */
package com.example.calendarapp

import android.content.Context
import com.example.calendarapp.core.data.AppDataUsageConsent
import com.example.calendarapp.core.data.OnboardingPrefs

internal suspend fun recordAppConsent(
    context: Context,
    consent: AppDataUsageConsent,
) {
    OnboardingPrefs.recordConsent(
        context = context.applicationContext,
        consent = consent,
    )
}
