/*
 * Holds one snapshot of stored onboarding progress and decides which steps still need showing by
 * comparing each stored version with the matching OnboardingPrefs constant.
 */
package com.example.calendarapp.core.data

data class OnboardingState(
    val consent: AppDataUsageConsent = AppDataUsageConsent.Undecided,
    val consentVersion: Int = 0,
    val onboardingVersion: Int = 0,
    val consentDateMillis: Long? = null,
    val calendarPermissionStepVersion: Int = 0,
    val tourVersion: Int = 0
) {
    /**
     * True if consent is Undecided or either stored version is older than current; for example,
     * consentVersion 0 against the current 1 gives true.
     */
    val needsWelcomeFlow: Boolean
        get() = consent == AppDataUsageConsent.Undecided ||
            consentVersion < OnboardingPrefs.CURRENT_CONSENT_VERSION ||
            onboardingVersion < OnboardingPrefs.CURRENT_ONBOARDING_VERSION

    val needsCalendarPermissionStep: Boolean
        get() = calendarPermissionStepVersion < OnboardingPrefs.CURRENT_CALENDAR_PERMISSION_STEP_VERSION

    val needsTour: Boolean
        get() = tourVersion < OnboardingPrefs.CURRENT_TOUR_VERSION
}
