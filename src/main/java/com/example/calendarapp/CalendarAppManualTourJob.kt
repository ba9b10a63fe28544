/*
 * Runs the tour once for each manual request. When the request counter differs from the handled
 * counter and the main screen shows, it marks the request handled and sets pending. It then waits
 * 450 ms and presents the tour, bumping the presentation counter, if the main screen still shows
 * and no tour is up. Pending is cleared at the end in every case.
 */
package com.example.calendarapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun calendarAppManualTour(
    manualTourRequestSequence:        MutableIntState,
    handledManualTourRequestSequence: MutableIntState,
    currentScreen:                    MutableState<String>,
    isTourPending:                    MutableState<Boolean>,
    isTourPresented:                  MutableState<Boolean>,
    tourPresentationSequence:         MutableIntState
) {
    // Zero means nothing was requested yet; equal counters, for example 3 and 3, mean the request
    // was already processed.
    if (
        manualTourRequestSequenceOf(manualTourRequestSequence) == 0 ||
        manualTourRequestSequenceOf(manualTourRequestSequence) == handledManualTourRequestSequenceOf(handledManualTourRequestSequence) ||
        currentScreenOf(currentScreen) != "main"
    ) return
    // Marking the request handled before the wait makes any rerun with the same counter return
    // early.
    setHandledManualTourRequestSequence(handledManualTourRequestSequence, manualTourRequestSequenceOf(manualTourRequestSequence))
    setTourPending(isTourPending, true)
    kotlinx.coroutines.delay(450)
    // The screen may change during the delay, so it is checked again.
    if (currentScreenOf(currentScreen) == "main" && !isTourPresentedOf(isTourPresented)) {
        setTourPresentationSequence(tourPresentationSequence, tourPresentationSequenceOf(tourPresentationSequence) + 1)
        setTourPresented(isTourPresented, true)
    }
    setTourPending(isTourPending, false)
}
