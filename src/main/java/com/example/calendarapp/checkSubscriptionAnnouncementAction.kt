/*
 * Hides the subscription announcement once announcement state has been loaded as a non-null value.
 */
package com.example.calendarapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.calendarapp.core.data.SubscriptionAnnouncementState

fun checkSubscriptionAnnouncementAction(
    subscriptionAnnouncementState: State<SubscriptionAnnouncementState?>,
    showSubscriptionAnnouncement: MutableState<Boolean>
) {
    // A null state leaves the flag unchanged; nothing here ever sets it to true.
    if (subscriptionAnnouncementState.value != null) {

        showSubscriptionAnnouncement.value = false
    }
}
