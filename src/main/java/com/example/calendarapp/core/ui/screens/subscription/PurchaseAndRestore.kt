/*
 * Buys one product and, only if the purchase succeeds, restores purchases, running both repository
 * calls on the IO dispatcher. Progress and the outcome are published through Compose state
 * holders, then the profile is refreshed and a toast shows the final message.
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

internal suspend fun purchaseAndRestore(
    context: Context,
    isBusy: MutableState<Boolean>,
    repository: SubscriptionRepository,
    product: SubscriptionProduct,
    actionMessage: MutableState<String?>,
    scope: CoroutineScope,
    subscriptionProfile: MutableState<SubscriptionProfile?>
) {
    // Set before the IO work so the UI can show progress, and cleared before refreshProfile, which
    // receives the same flag.
    isBusy.value = true
    val purchaseResult = withContext(Dispatchers.IO) {
        repository.purchase(product.productId)
    }
    // On a failed purchase restoreResult stays null, so no restore call is made.
    val restoreResult = if (purchaseResult.success) {
        withContext(Dispatchers.IO) {
            repository.restorePurchases()
        }
    } else {
        null
    }
    // A non-null restore message takes priority. Otherwise the purchase message is shown, for
    // example when the purchase failed and no restore ran.
    actionMessage.value = restoreResult?.message ?: purchaseResult.message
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
    // Reads actionMessage after refreshProfile has been called, and shows an empty toast if the
    // value is null.
    Toast.makeText(context, actionMessage.value.orEmpty(), Toast.LENGTH_LONG).show()
}
