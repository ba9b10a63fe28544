/*
 * Defines the subscription operations: store diagnostics, product and profile loading, purchase,
 * the primary action and two kinds of restore, plus the current premium access state.
 */
package com.example.calendarapp.core.store

interface SubscriptionRepository {
    val premiumAccessState: PremiumAccessState
    fun loadStoreDiagnostics(): StoreDiagnosticsResult
    fun loadProducts(): SubscriptionProductsResult
    fun loadSubscriptionProfile(): SubscriptionProfileResult
    fun purchase(productId: String): SubscriptionPurchaseResult
    fun handlePrimaryAction(): SubscriptionActionResult
    fun restorePurchases(): SubscriptionRestoreResult
    /**
     * Restores purchases with authorization for the given product id.
     */
    fun restorePurchasesWithAuthorization(productId: String): SubscriptionAuthorizationRestoreResult
}
