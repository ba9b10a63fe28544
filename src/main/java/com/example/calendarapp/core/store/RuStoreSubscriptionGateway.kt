/*
 * Connects the app's subscription screen to the RuStore payment SDK and turns SDK calls into the
 * app's own result types, with Russian user-facing messages. Store behavior and premium state are
 * rebuilt on every read from the provider's current store and SubscriptionStatusCache, so they
 * follow the latest cache update. Profile loading and restore query the active purchase first and
 * write it to the cache, and they fall back to cached results when the SDK throws. Each SDK call
 * is wrapped in runCatching, so failures come back as result objects and log entries rather than
 * propagating.
 */
package com.example.calendarapp.core.store

import android.content.Intent
import android.util.Log
import ru.rustore.sdk.pay.model.PreferredPurchaseType
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.Quantity
import ru.rustore.sdk.pay.model.SdkTheme

class RuStoreSubscriptionGateway : PlatformSubscriptionGateway {
    /**
     * A new behavior is built on each access, so it reflects SubscriptionStatusCache at that
     * moment rather than at gateway construction.
     */
    override val storeBehavior: StoreBehavior
        get() = RuStoreStoreBehavior(
            store = RuStoreSubscriptionGatewayProvider.currentRuStoreBackedStore(),
            hasActiveSubscription = SubscriptionStatusCache.hasActiveSubscription
        )

    override val premiumAccessState: PremiumAccessState
        get() {
            // The property is read once so that store, availability and the active flag all come
            // from one snapshot. Reading the getter three times could mix cache states if the
            // cache changed between reads.
            val behavior = storeBehavior
            return PremiumPolicy.resolve(
                store = behavior.store,
                subscriptionsAvailable = behavior.subscriptionsAvailable,
                hasActiveSubscription = behavior.hasActiveSubscription
            )
        }

    /**
     * No SDK call happens here; the result carries only the message chosen by the current
     * behavior.
     */
    override fun handlePrimaryAction(): SubscriptionActionResult {
        val behavior = storeBehavior
        return SubscriptionActionResult(message = behavior.ctaClickMessage)
    }

    override fun loadProducts(): SubscriptionProductsResult {
        Log.d("RuStorePayFlow", "loadProducts: requesting productIds=${SUPPORTED_PRODUCT_IDS.joinToString()}")
        // A successful but empty catalog returns an explanatory message. A thrown error returns an
        // empty list with an offline message that reflects the last cached active or inactive
        // status.
        return runCatching { RuStoreSubscriptionGatewayProvider.loadRuStoreProducts() }
            .fold(
                onSuccess = { products ->
                    val subscriptionProducts = products.map(RuStoreSubscriptionGatewayProvider::mapProduct)
                    SubscriptionProductsResult(
                        products = subscriptionProducts,
                        statusMessage = if (subscriptionProducts.isEmpty()) {
                            "Подписка RuStore пока недоступна в каталоге для этого аккаунта."
                        } else {
                            // A null status message means products loaded and there is nothing to
                            // tell the user.
                            null
                        }
                    )
                },
                onFailure = { error ->
                    Log.e("RuStorePayFlow", "loadProducts failed: ${error.javaClass.name}: ${error.message}", error)
                    SubscriptionProductsResult(
                        products = emptyList(),
                        statusMessage = RuStoreSubscriptionGatewayProvider.buildOfflineStatusMessage(
                            error = error,
                            activeText = "Используем последний сохраненный статус. Подписка считалась активной.",
                            inactiveText = "Используем последний сохраненный статус. Подписка считалась неактивной."
                        )
                    )
                }
            )
    }

    override fun loadSubscriptionProfile(): SubscriptionProfileResult {
        Log.d("RuStorePayFlow", "loadSubscriptionProfile: loading product and active purchase")
        return runCatching {
            val activePurchase = RuStoreSubscriptionGatewayProvider.loadActiveSubscriptionPurchase()
            // The cache is written before the catalog is fetched, so a catalog failure later in
            // this block still leaves the fresh store result stored. The returned flag can stay
            // true even when no purchase came back, which is the case that restorePurchases
            // reports as using the saved paid period.
            val hasActiveSubscription = SubscriptionStatusCache.updateFromStoreCheck(
                value = activePurchase != null,
                activeUntil = activePurchase?.expirationDate?.time
            )
            val products = RuStoreSubscriptionGatewayProvider.loadRuStoreProducts()
                .map(RuStoreSubscriptionGatewayProvider::mapProduct)
            val productById = products.associateBy { it.productId }
            // The purchase is matched to a catalog entry by its id string. If that id is missing
            // from the catalog, purchasedProduct is null and the profile falls back to the first
            // catalog product.
            val purchasedProduct = activePurchase?.productId?.value?.let(productById::get)
            val subscriptionProduct = purchasedProduct ?: products.firstOrNull()

            // Details come from the live purchase when there is one; otherwise they come from the
            // cache, and only while the cache still says the subscription is active.
            val activeDetails = if (activePurchase != null) {
                ActiveSubscriptionDetails(
                    statusLabel = RuStoreSubscriptionGatewayProvider.mapStatusLabel(activePurchase.status),
                    facts = RuStoreSubscriptionGatewayProvider.buildSubscriptionFacts(purchasedProduct, activePurchase),
                    manageText = "Управление подпиской выполняется через RuStore."
                )
            } else {
                if (hasActiveSubscription) RuStoreSubscriptionGatewayProvider.cachedActiveSubscriptionDetails() else null
            }

            SubscriptionProfileResult(
                profile = SubscriptionProfile(
                    product = subscriptionProduct,
                    products = products,
                    activeDetails = activeDetails
                ),
                statusMessage = when {
                    // Order matters. With no purchase, an active cache and an empty catalog, the
                    // cached-active message wins over the catalog-failure message below.
                    activePurchase == null && hasActiveSubscription -> RuStoreSubscriptionGatewayProvider.buildCachedActiveMessage()
                    products.isEmpty() && activePurchase == null -> "Тарифы RuStore сейчас не удалось загрузить."
                    // This branch is reached only when a purchase exists but the catalog came back
                    // empty.
                    products.isEmpty() -> "Подписка активна, но данные тарифа временно не загрузились."
                    else -> null
                }
            )
        }.getOrElse { error ->
            Log.e("RuStorePayFlow", "loadSubscriptionProfile failed: ${error.javaClass.name}: ${error.message}", error)
            // Any throw, including a catalog failure that happens after the cache was updated,
            // yields the provider's cached profile instead of an exception.
            RuStoreSubscriptionGatewayProvider.buildCachedSubscriptionProfileResult(error)
        }
    }

    override fun purchase(productId: String): SubscriptionPurchaseResult {
        Log.d("RuStorePayFlow", "purchase: starting for productId=$productId")
        return runCatching {
            // Requests one unit of the product with the optional parameters left null, a one-step
            // flow and the light theme. Success means the payment window was launched; the
            // subscription status is confirmed later, after the user returns.
            RuStoreSubscriptionGatewayProvider.client.getPurchaseInteractor().purchase(
                purchaseParams = ProductPurchaseParams(
                    ProductId(productId),
                    Quantity(1),
                    null,
                    null,
                    null,
                    null
                ),
                preferredPurchaseType = PreferredPurchaseType.ONE_STEP,
                theme = SdkTheme.LIGHT
            ).await()
        }.fold(
            onSuccess = { result ->
                Log.d("RuStorePayFlow", "purchase: success productId=${result.productId.value}, purchaseId=${result.purchaseId.value}")
                SubscriptionPurchaseResult(
                    success = true,
                    message = "Покупка запущена в RuStore для ${result.productId.value}. Статус подтвердим после возврата из платежного окна."
                )
            },
            onFailure = { error ->
                Log.e("RuStorePayFlow", "purchase failed: ${error.javaClass.name}: ${error.message}", error)
                SubscriptionPurchaseResult(
                    success = false,
                    message = "Не удалось запустить покупку в RuStore: ${RuStoreSubscriptionGatewayProvider.userFacingError(error)}"
                )
            }
        )
    }

    override fun restorePurchases(): SubscriptionRestoreResult {
        Log.d("RuStorePayFlow", "restorePurchases: requesting active subscriptions")
        return runCatching {
            val activePurchase = RuStoreSubscriptionGatewayProvider.loadActiveSubscriptionPurchase()
            val hasActiveSubscription = SubscriptionStatusCache.updateFromStoreCheck(
                value = activePurchase != null,
                activeUntil = activePurchase?.expirationDate?.time
            )
            // restored mirrors the cache's answer, so it can be true without a purchase in the
            // response.
            SubscriptionRestoreResult(
                restored = hasActiveSubscription,
                message = when {
                    activePurchase != null -> "Активная подписка RuStore найдена. Реклама должна быть отключена."
                    hasActiveSubscription -> "Активная подписка не пришла в ответе RuStore. Используем последний сохраненный оплаченный период, реклама остается отключенной."
                    else -> "Активная подписка RuStore не найдена."
                }
            )
        }.getOrElse { error ->
            Log.e("RuStorePayFlow", "restorePurchases failed: ${error.javaClass.name}: ${error.message}", error)
            RuStoreSubscriptionGatewayProvider.buildCachedRestoreResult(error)
        }
    }

    /**
     * The flow is: restore; if nothing is restored, launch the purchase flow so the user can sign
     * in; then restore again. A purchase error does not stop the second check and only changes the
     * final message.
     */
    override fun restorePurchasesWithAuthorization(productId: String): SubscriptionAuthorizationRestoreResult {
        val firstRestore = restorePurchases()
        if (firstRestore.restored) {
            return SubscriptionAuthorizationRestoreResult(
                restored = true,
                message = firstRestore.message
            )
        }

        Log.d("RuStorePayFlow", "restorePurchasesWithAuthorization: starting purchase flow for productId=$productId")
        // Only the error is kept; a successful purchase result is discarded because the second
        // restore decides the outcome.
        val purchaseError = runCatching {
            RuStoreSubscriptionGatewayProvider.client.getPurchaseInteractor().purchase(
                purchaseParams = ProductPurchaseParams(
                    ProductId(productId),
                    Quantity(1),
                    null,
                    null,
                    null,
                    null
                ),
                preferredPurchaseType = PreferredPurchaseType.ONE_STEP,
                theme = SdkTheme.LIGHT
            ).await()
        }.exceptionOrNull()
        if (purchaseError != null) {
            Log.e(
                "RuStorePayFlow",
                "restorePurchasesWithAuthorization purchase flow returned error: ${purchaseError.javaClass.name}: ${purchaseError.message}",
                purchaseError
            )
        }

        // This restore re-reads the store after sign-in, and it updates the cache again through
        // restorePurchases.
        val secondRestore = restorePurchases()
        return if (secondRestore.restored) {
            SubscriptionAuthorizationRestoreResult(
                restored = true,
                message = "Подписка восстановлена после входа через RuStore/VK ID. ${secondRestore.message}"
            )
        } else {
            SubscriptionAuthorizationRestoreResult(
                restored = false,
                message = if (purchaseError != null) {
                    "Подписку не удалось восстановить после входа: ${RuStoreSubscriptionGatewayProvider.userFacingError(purchaseError)}. ${secondRestore.message}"
                } else {
                    "Вход через RuStore/VK ID выполнен, но активная подписка не найдена. ${secondRestore.message}"
                }
            )
        }
    }

    override fun loadStoreDiagnostics(): StoreDiagnosticsResult {
        // Diagnostics are always reported as available for RuStore; the text itself comes from the
        // provider.
        return StoreDiagnosticsResult(
            available = true,
            text = RuStoreSubscriptionGatewayProvider.buildRuStoreDiagnostics()
        )
    }

    override fun handleIncomingIntent(intent: Intent?) {
        // Only VIEW intents whose URI scheme is calendarapp-pay are forwarded to the SDK. Null
        // intents and any other intent are ignored.
        if (intent != null && intent.action == Intent.ACTION_VIEW && intent.data?.scheme == "calendarapp-pay") {
            Log.d("RuStorePayFlow", "handleIncomingIntent: scheme=${intent.data?.scheme}, uri=${intent.data}")
            // Errors from the SDK while it processes the intent are logged and swallowed, so the
            // caller never sees them.
            runCatching {
                RuStoreSubscriptionGatewayProvider.client.getIntentInteractor().proceedIntent(intent, SdkTheme.LIGHT)
            }.onSuccess {
                Log.d("RuStorePayFlow", "handleIncomingIntent: proceedIntent completed")
            }.onFailure { error ->
                Log.e("RuStorePayFlow", "handleIncomingIntent failed: ${error.javaClass.name}: ${error.message}", error)
            }
        }
    }
}
