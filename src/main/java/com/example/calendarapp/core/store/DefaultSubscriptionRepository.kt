/*
 * Adapts a PlatformSubscriptionGateway to SubscriptionRepository by forwarding every repository
 * call unchanged to the gateway, with no caching, retries or error mapping. premiumAccessState is
 * a getter, so each read asks the gateway again rather than holding a snapshot. Results and
 * exceptions from the gateway reach callers as they are.
 */
package com.example.calendarapp.core.store

internal class DefaultSubscriptionRepository(
    private val gateway: PlatformSubscriptionGateway,
) : SubscriptionRepository {
    override val premiumAccessState: PremiumAccessState
        get() = gateway.premiumAccessState

    override fun loadProducts(): SubscriptionProductsResult = gateway.loadProducts()

    override fun loadSubscriptionProfile(): SubscriptionProfileResult = gateway.loadSubscriptionProfile()

    override fun purchase(productId: String): SubscriptionPurchaseResult = gateway.purchase(productId)

    override fun restorePurchases(): SubscriptionRestoreResult = gateway.restorePurchases()

    override fun restorePurchasesWithAuthorization(productId: String): SubscriptionAuthorizationRestoreResult {
        return gateway.restorePurchasesWithAuthorization(productId)
    }

    override fun handlePrimaryAction(): SubscriptionActionResult = gateway.handlePrimaryAction()

    override fun loadStoreDiagnostics(): StoreDiagnosticsResult = gateway.loadStoreDiagnostics()
}
