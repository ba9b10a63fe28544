/*
 * Restores purchases on the IO dispatcher, using the authorized call when a product can be chosen
 * from the list. It then stores the returned message, clears the busy flag, refreshes the profile
 * and toasts the message.
 */
package com.example.calendarapp.core.ui.screens.subscription

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.store.SubscriptionProduct
import com.example.calendarapp.core.store.SubscriptionProfile
import com.example.calendarapp.core.store.SubscriptionRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreWithAuthorization(
    context: Context,
    isBusy: MutableState<Boolean>,
    availableProducts: List<SubscriptionProduct>,
    repository: SubscriptionRepository,
    actionMessage: MutableState<String?>,
    scope: CoroutineScope,
    subscriptionProfile: MutableState<SubscriptionProfile?>
) {
    isBusy.value = true
    // Prefer the monthly product, otherwise fall back to any available one.
    val productForAuthorization = availableProducts
        .firstOrNull { it.productId.equals("calendar_premium_monthly", ignoreCase = true) }
        ?: availableProducts.firstOrNull()
    // An empty product list falls back to plain restorePurchases. The id match ignores case, so
    // for [yearly, CALENDAR_PREMIUM_MONTHLY] the second product is chosen. With no monthly match,
    // the first product in list order is used.
    val message = withContext(Dispatchers.IO) {
        if (productForAuthorization == null) {
            repository.restorePurchases().message
        } else {
            repository.restorePurchasesWithAuthorization(productForAuthorization.productId).message
        }
    }
    actionMessage.value = message
    isBusy.value = false
    refreshProfile(
        scope = scope,
        isBusy = isBusy,
        context = context,
        repository = repository,
        subscriptionProfile = subscriptionProfile,
        actionMessage = actionMessage,
        false
    )
    // Toasts the local message rather than actionMessage.value, so the text stays the restore
    // result even if refreshProfile changes actionMessage.
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}
