/*
 * Loads the subscription profile from the repository on the IO dispatcher, so a caller on the main
 * thread suspends instead of blocking while it loads.
 */
package com.example.calendarapp.core.ui.screens.subscription

import com.example.calendarapp.core.store.SubscriptionProfileResult
import com.example.calendarapp.core.store.SubscriptionRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadProfileResult(
    repository: SubscriptionRepository
): SubscriptionProfileResult = withContext(Dispatchers.IO) {
    repository.loadSubscriptionProfile()
}
