/*
 * Decides whether onboarding starts the tour on its own: it must need a tour, show the main
 * screen, have no app lock, no tour already shown and no manual request. If any check fails,
 * pending is cleared at once. Otherwise pending is set, a 1000 ms wait follows, and the checks run
 * again before presenting the tour and bumping its counter.
 */
package com.example.calendarapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun calendarAppTourPending(
    resolvedOnboardingState:   com.example.calendarapp.core.data.OnboardingState,
    shouldShowAppLock:         Boolean,
    currentScreen:             MutableState<String>,
    isTourPresented:           MutableState<Boolean>,
    manualTourRequestSequence: MutableIntState,
    isTourPending:             MutableState<Boolean>,
    tourPresentationSequence:  MutableIntState
) {
    // A manual request counter above zero leaves the tour to the manual path.
    if (
        !resolvedOnboardingState.needsTour ||
        currentScreenOf(currentScreen) != "main" ||
        shouldShowAppLock ||
        isTourPresentedOf(isTourPresented) ||
        manualTourRequestSequenceOf(manualTourRequestSequence) > 0
    ) {
        setTourPending(isTourPending, false)
        return
    }
    setTourPending(isTourPending, true)
    kotlinx.coroutines.delay(1000)
    // shouldShowAppLock is fixed at call time, so only the screen and presented state can change
    // across the wait.
    if (
        currentScreenOf(currentScreen) == "main" &&
        !shouldShowAppLock &&
        !isTourPresentedOf(isTourPresented)
    ) {
        setTourPresentationSequence(tourPresentationSequence, tourPresentationSequenceOf(tourPresentationSequence) + 1)
        setTourPresented(isTourPresented, true)
    }
    setTourPending(isTourPending, false)
}
