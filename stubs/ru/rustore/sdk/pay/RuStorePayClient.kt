// Stand-in for RuStore's pay SDK client (ru.rustore.sdk.pay), a billing service no registry here serves.
// It answers unpaid: no purchases unless a test sets them, and a purchase never completes.
package ru.rustore.sdk.pay

import android.content.Intent
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pay.model.Product
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.ProductPurchaseResult
import ru.rustore.sdk.pay.model.PreferredPurchaseType
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.Purchase
import ru.rustore.sdk.pay.model.SdkTheme
import ru.rustore.sdk.pay.model.SubscriptionPurchase
import ru.rustore.sdk.pay.model.SubscriptionPurchaseStatus

class RuStorePayClient internal constructor() {
    /** The store's catalog and the account's purchases; empty here. Only a test's own call sets them. */
    @Volatile var products: List<Product> = emptyList()
    @Volatile var purchases: List<Purchase> = emptyList()

    fun getProductInteractor() = ProductInteractor()
    fun getPurchaseInteractor() = PurchaseInteractor()
    fun getIntentInteractor() = IntentInteractor()

    inner class ProductInteractor {
        fun getProducts(productIds: List<ProductId>): Task<List<Product>> =
            Task { products.filter { it.productId in productIds } }
    }

    inner class PurchaseInteractor {
        fun getPurchases(productType: ProductType, status: SubscriptionPurchaseStatus): Task<List<Purchase>> =
            Task {
                purchases.filter { it is SubscriptionPurchase && productType == ProductType.SUBSCRIPTION && it.status == status }
            }

        /** No payment window exists here, so the purchase fails and nothing is bought. */
        fun purchase(
            purchaseParams: ProductPurchaseParams,
            preferredPurchaseType: PreferredPurchaseType,
            theme: SdkTheme,
        ): Task<ProductPurchaseResult> =
            Task { throw IllegalStateException("RuStore Pay is not available: payment was not completed") }
    }

    /** Payment return links have no payment window to hand back to, so they are ignored. */
    class IntentInteractor {
        fun proceedIntent(intent: Intent?, theme: SdkTheme) = Unit
    }

    companion object {
        @Volatile internal var instance: RuStorePayClient? = null

        fun getInstance(): RuStorePayClient = checkNotNull(instance) { "RuStorePayClient is not created yet" }
    }
}
