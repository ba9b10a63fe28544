// Stand-in for RuStore's pay SDK model types (ru.rustore.sdk.pay.model), a billing service no registry here
// serves: only the members the app reads.
package ru.rustore.sdk.pay.model

import java.util.Date

data class ConsoleApplicationId(val value: String)
data class ProductId(val value: String)
data class PurchaseId(val value: String)
data class InvoiceId(val value: String)
data class OrderId(val value: String)
data class Quantity(val value: Int)
data class Label(val value: String)

enum class ProductType { SUBSCRIPTION }
enum class PreferredPurchaseType { ONE_STEP }
enum class SdkTheme { LIGHT }

enum class SubscriptionPurchaseStatus {
    ACTIVE, CANCELLED, EXPIRED, PAUSED, PROCESSING, REJECTED, TERMINATED, CLOSED, INVOICE_CREATED
}

data class Product(
    val productId: ProductId,
    val type: ProductType,
    val title: Label,
    val description: Label?,
    val amountLabel: Label,
)

data class ProductPurchaseParams(
    val productId: ProductId,
    val quantity: Quantity,
    val orderId: String?,
    val developerPayload: String?,
    val appUserId: String?,
    val appUserEmail: String?,
)

data class ProductPurchaseResult(val productId: ProductId, val purchaseId: PurchaseId)

interface Purchase

data class SubscriptionPurchase(
    val purchaseId: PurchaseId,
    val invoiceId: InvoiceId,
    val orderId: OrderId?,
    val productId: ProductId,
    val status: SubscriptionPurchaseStatus,
    val purchaseTime: Date,
    val expirationDate: Date,
    val amountLabel: Label,
    val gracePeriodEnabled: Boolean,
    val sandbox: Boolean,
) : Purchase
