/*
 * Pairs a page's text with a privacy-policy flag that stays false unless set.
 */
package com.example.calendarapp.core.ui.onboarding

internal data class WelcomePage(
    val text: String,
    val showsPrivacyPolicy: Boolean = false,
)
