/*
 * Contract each store implementation fulfils: it exposes its StoreBehavior and current
 * PremiumAccessState, and performs catalog, profile, purchase, restore and primary-action calls
 * that return result objects directly. Three members have defaults. Authorized restore ignores
 * productId and reuses restorePurchases. Incoming intents are dropped. Diagnostics report that
 * they are unavailable.
 */
package com.example.calendarapp.core.store

import android.content.Intent

interface PlatformSubscriptionGateway {
    val storeBehavior: StoreBehavior
    val premiumAccessState: PremiumAccessState

    fun loadProducts(): SubscriptionProductsResult
    fun loadSubscriptionProfile(): SubscriptionProfileResult
    fun purchase(productId: String): SubscriptionPurchaseResult
    fun restorePurchases(): SubscriptionRestoreResult

    fun restorePurchasesWithAuthorization(productId: String): SubscriptionAuthorizationRestoreResult {
        val result = restorePurchases()
        return SubscriptionAuthorizationRestoreResult(result.restored, result.message)
    }

    fun handlePrimaryAction(): SubscriptionActionResult

    fun handleIncomingIntent(intent: Intent?) = Unit

    fun loadStoreDiagnostics(): StoreDiagnosticsResult =
        StoreDiagnosticsResult(false, "Диагностика магазина недоступна в этой сборке.")
}
