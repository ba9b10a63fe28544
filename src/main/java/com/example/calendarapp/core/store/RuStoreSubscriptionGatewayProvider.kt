/*
 * Connects the subscription layer to RuStore Pay. It fetches the supported products and active
 * subscription purchases through a lazily created SDK client and maps them into the app's product,
 * fact and status-label models. When an SDK call fails, it builds fallback results from
 * SubscriptionStatusCache and turns the failure into a short user message by matching the whole
 * cause chain. A diagnostics report combines the cached status, the policy-derived access state
 * and live catalog and purchase queries, and catches each query's failure so the report is still
 * produced. await() is called inside ordinary non-suspending functions, so the calling thread
 * waits for each SDK result.
 */
package com.example.calendarapp.core.store

import android.text.format.DateFormat
import android.util.Log
import ru.rustore.sdk.pay.model.Product
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.SubscriptionPurchase
import ru.rustore.sdk.pay.model.SubscriptionPurchaseStatus
import java.util.Date

/**
 * Supported subscription product ids, in the order used to sort the catalog. The ids are
 * compile-time constants, so listing them before their declarations still yields the real values.
 */
internal val SUPPORTED_PRODUCT_IDS = listOf(
    PREMIUM_MONTHLY_PRODUCT_ID,
    PREMIUM_SIX_MONTH_PRODUCT_ID,
    PREMIUM_YEAR_PRODUCT_ID,
)

private const val PREMIUM_MONTHLY_PRODUCT_ID = "calendar_premium_monthly"
private const val PREMIUM_SIX_MONTH_PRODUCT_ID = "calendar_premium_six_month"
private const val PREMIUM_YEAR_PRODUCT_ID = "calendar_premium_year"

private val DEFAULT_PRICE_TEXT = "Цена уточняется"
private val RUSTORE_PAY_LOG_TAG = "RuStorePayFlow"
private const val RUSTORE_CONSOLE_APP_ID = "YOUR_RUSTORE_CONSOLE_APP_ID"
private const val INVALID_SIGNATURE_ERROR = "application signature not correct"
private const val OFFLINE_STATUS_LABEL = "Активна"
private const val OFFLINE_STATUS_HINT =
    "Мы не получили ответ от RuStore, поэтому используем последний сохраненный статус подписки."

object RuStoreSubscriptionGatewayProvider {
    /**
     * Created on first access from the stored application context. lazy is synchronized by
     * default. If the initializer throws, for example because AppContextHolder was never
     * initialized, nothing is cached and the next access runs the initializer again.
     */
    internal val client by lazy {
        Log.d("RuStorePayFlow", "Creating or obtaining RuStorePayClient")
        RuStoreSdkBridge.getOrCreateClient(AppContextHolder.get(), "YOUR_RUSTORE_CONSOLE_APP_ID")
            .also { Log.d("RuStorePayFlow", "RuStorePayClient is ready") }
    }

    /**
     * Each call constructs a new RuStoreSubscriptionGateway, so no instance is shared between
     * callers.
     */
    fun get(): PlatformSubscriptionGateway = RuStoreSubscriptionGateway()

    /**
     * Builds a multi-section text report in this order: header, cached local status with the
     * policy result, live catalog, then one purchases query per SubscriptionPurchaseStatus value.
     * Each live section catches its own failure and writes it as ERROR/CAUSE lines, so one failing
     * query does not stop the rest. trimEnd drops the final newline.
     */
    internal fun buildRuStoreDiagnostics(): String {
        return buildString {
            appendLine("Диагностика подписки RuStore")
            appendLine("Время: ${formatDate(Date())}")
            appendLine("Версия: 1.15 (10015)")
            appendLine("Store: site")
            appendLine("Package: com.example.calendarapp")
            appendLine("Product IDs: ${SUPPORTED_PRODUCT_IDS.joinToString()}")
            appendLine()
            appendLine("[Локальный статус]")
            appendLine(SubscriptionStatusCache.diagnosticsText())
            appendPremiumAccessState(this)
            appendLine()
            appendLine("[Каталог RuStore]")
            appendRuStoreProductsDiagnostics(this)
            appendLine()
            appendLine("[Подписки RuStore]")
            SubscriptionPurchaseStatus.values().forEach { status ->
                appendPurchasesDiagnostics(this, status)
            }
        }.trimEnd()
    }

    /**
     * Recomputes access from the cached subscription flag through the same PremiumPolicy used
     * elsewhere. The report therefore shows what the policy decides from the cache alone,
     * independent of the live queries that follow.
     */
    private fun appendPremiumAccessState(builder: StringBuilder) {
        val store = currentRuStoreBackedStore()
        val behavior = StoreBehaviorRegistry.resolve(store)
        val state = PremiumPolicy.resolve(
            store = store,
            subscriptionsAvailable = behavior.subscriptionsAvailable,
            hasActiveSubscription = SubscriptionStatusCache.hasActiveSubscription
        )
        with(builder) {
            appendLine("hasPremiumAccess=${state.hasPremiumAccess}")
            appendLine("shouldHideAds=${state.shouldHideAds}")
        }
    }

    /**
     * Queries the catalog for the supported ids and lists each returned product. The count is of
     * products returned, not of ids requested.
     */
    private fun appendRuStoreProductsDiagnostics(builder: StringBuilder) {
        runCatching {
            client.getProductInteractor()
                .getProducts(SUPPORTED_PRODUCT_IDS.map(::ProductId))
                .await()
        }.onSuccess { products ->
            with(builder) {
                appendLine("OK count=${products.size}")
                products.forEach { product ->
                    appendLine(
                        "productId=${product.productId.value}; " +
                            "type=${product.type}; " +
                            "price=${product.amountLabel.value}"
                    )
                }
            }
        }.onFailure { error ->
            appendDiagnosticError(builder, error)
        }
    }

    /**
     * Lists subscription purchases in one status. The as? cast drops any purchase that is not a
     * SubscriptionPurchase, so "empty" can also mean only other purchase types came back. The
     * supported flag marks product ids outside SUPPORTED_PRODUCT_IDS.
     */
    private fun appendPurchasesDiagnostics(builder: StringBuilder, status: SubscriptionPurchaseStatus) {
        runCatching {
            client.getPurchaseInteractor()
                .getPurchases(ProductType.SUBSCRIPTION, status)
                .await()
                .mapNotNull { purchase -> purchase as? SubscriptionPurchase }
        }.onSuccess { purchases ->
            if (purchases.isEmpty()) {
                builder.appendLine("$status: empty")
            } else {
                builder.appendLine("$status: count=${purchases.size}")
                purchases.forEach { purchase ->
                    builder.appendLine(
                        "  purchaseId=${purchase.purchaseId.value}; " +
                            "invoiceId=${purchase.invoiceId.value}; " +
                            "orderId=${purchase.orderId?.value ?: "none"}; " +
                            "productId=${purchase.productId.value}; " +
                            "supported=${purchase.productId.value in SUPPORTED_PRODUCT_IDS}; " +
                            "purchaseTime=${formatDate(purchase.purchaseTime)}; " +
                            "expiration=${formatDate(purchase.expirationDate)}; " +
                            "amount=${purchase.amountLabel.value}; " +
                            "gracePeriodEnabled=${purchase.gracePeriodEnabled}; " +
                            "sandbox=${purchase.sandbox}"
                    )
                }
            }
        }.onFailure { error ->
            builder.appendLine("$status:")
            // The status header is written before the error lines, so those lines stay attached to
            // the status whose query failed.
            appendDiagnosticError(builder, error)
        }
    }

    /**
     * Writes the error and only its direct cause. Deeper causes are not listed, unlike in
     * userFacingError, which scans the whole chain.
     */
    private fun appendDiagnosticError(builder: StringBuilder, error: Throwable) {
        builder.appendLine("ERROR ${error.javaClass.name}: ${error.message ?: "no message"}")
        error.cause?.let { cause ->
            builder.appendLine("CAUSE ${cause.javaClass.name}: ${cause.message ?: "no message"}")
        }
    }

    /**
     * Offline profile result. Details come from the cache only when it says active; otherwise
     * activeDetails is null. The message combines the error text with the sentence for the cached
     * state.
     */
    internal fun buildCachedSubscriptionProfileResult(error: Throwable): SubscriptionProfileResult {
        val details = if (SubscriptionStatusCache.hasActiveSubscription) cachedActiveSubscriptionDetails() else null
        return SubscriptionProfileResult(
            profile = SubscriptionProfile(
                activeDetails = details
            ),
            statusMessage = buildOfflineStatusMessage(
                error = error,
                activeText = "Используем последний сохраненный статус: подписка активна.",
                inactiveText = "Используем последний сохраненный статус: подписка не активна."
            )
        )
    }

    /**
     * Offline restore result. restored mirrors the cached flag, so a failed query still reports
     * restored=true when the last known status was active.
     */
    internal fun buildCachedRestoreResult(error: Throwable): SubscriptionRestoreResult {
        return SubscriptionRestoreResult(
            restored = SubscriptionStatusCache.hasActiveSubscription,
            message = buildOfflineStatusMessage(
                error = error,
                activeText = "Используем последний сохраненный статус: подписка активна. Реклама должна оставаться отключенной.",
                inactiveText = "Используем последний сохраненный статус: подписка не активна."
            )
        )
    }

    /**
     * Joins the user-facing error and the sentence for the cached state with ". ". Example: a
     * timeout error with an active cache gives the prefix ending in the no-connection text, then
     * ". " and activeText.
     */
    internal fun buildOfflineStatusMessage(
        error: Throwable,
        activeText: String,
        inactiveText: String
    ): String {
        val prefix = "Не удалось проверить подписку RuStore: ${userFacingError(error)}"
        return if (SubscriptionStatusCache.hasActiveSubscription) {
            "$prefix. $activeText"
        } else {
            "$prefix. $inactiveText"
        }
    }

    /**
     * Builds details from the cache alone. The status label and facts always say active, so this
     * is only meaningful when the cache reports an active subscription.
     */
    internal fun cachedActiveSubscriptionDetails(): ActiveSubscriptionDetails {
        val expirationText = formatDate(
            date = Date(SubscriptionStatusCache.activeUntilMillis).takeIf {
                SubscriptionStatusCache.activeUntilMillis > 0L
            }
        )
        return ActiveSubscriptionDetails(
            statusLabel = "Активна",
            facts = listOf(
                SubscriptionFact(label = "Статус", value = "Активна по последней проверке"),
                SubscriptionFact(label = "Действует до", value = expirationText),
                SubscriptionFact(label = "Проверка онлайн", value = "Недоступна")
            ),
            manageText = "Мы не получили ответ от RuStore, поэтому используем последний сохраненный статус подписки. " +
                "Сейчас подписка активна до $expirationText."
        )
    }

    /**
     * Produces the same wording as manageText in cachedActiveSubscriptionDetails. The two texts
     * stay identical only if they are edited together.
     */
    internal fun buildCachedActiveMessage(): String {
        val expirationText = formatDate(
            date = Date(SubscriptionStatusCache.activeUntilMillis).takeIf {
                SubscriptionStatusCache.activeUntilMillis > 0L
            }
        )
        return "Мы не получили ответ от RuStore, поэтому используем последний сохраненный статус подписки. " +
            "Сейчас подписка активна до $expirationText."
    }

    /**
     * Fetches and orders the supported products and logs each one. SDK errors from await()
     * propagate to the caller uncaught. sortedBy is stable, so products with equal rank keep SDK
     * order. Example: SDK returns year then monthly, ranks 2 and 0, sorted to monthly then year.
     */
    internal fun loadRuStoreProducts(): List<Product> {
        val products = client.getProductInteractor()
            .getProducts(SUPPORTED_PRODUCT_IDS.map(::ProductId))
            .await()
            // Keep the order of SUPPORTED_PRODUCT_IDS; unknown products go last.
            .sortedBy { product ->
                SUPPORTED_PRODUCT_IDS.indexOf(product.productId.value).takeIf { index -> index >= 0 } ?: Int.MAX_VALUE
            }
        Log.d("RuStorePayFlow", "loadRuStoreProducts: received count=${products.size}")
        products.forEachIndexed { index, product ->
            Log.d(
                "RuStorePayFlow",
                "loadRuStoreProducts: product[$index] id=${product.productId.value}, type=${product.type}, title=${product.title.value}, amount=${product.amountLabel.value}"
            )
        }
        return products
    }

    /**
     * Maps a lowercased store key to AppStore, with RUSTORE for any unrecognized key. With the
     * literal key matched here, the result is SITE.
     */
    internal fun currentRuStoreBackedStore(): AppStore {
        return when ("site".lowercase()) {
            "site" -> AppStore.SITE
            "gp" -> AppStore.GP
            "huawei" -> AppStore.HUAWEI
            else -> AppStore.RUSTORE
        }
    }

    /**
     * Lowercases and joins the messages of the error and all its causes, skipping null messages,
     * then matches known substrings. Example: RuntimeException("Failed") caused by an exception
     * with message "Read timeout" gives the chain "failed read timeout" and the no-connection
     * message.
     */
    internal fun userFacingError(error: Throwable): String {
        val chain = generateSequence(error) { it.cause }
            .mapNotNull { throwable -> throwable.message }
            .joinToString(" ")
            .lowercase()

        // The fallback branch uses only the top-level error: its message if not blank, otherwise
        // its simple class name, even when a cause has a readable message.
        return when {
            chain.contains("application signature not correct") -> {
                "подпись этой версии приложения пока не подтверждена в RuStore Pay"
            }

            // Checked after the signature case, so a chain that mentions both a signature
            // rejection and a network problem gets the signature message.
            chain.contains("unable to resolve host") ||
                chain.contains("timeout") ||
                chain.contains("network") -> {
                "нет соединения с RuStore"
            }

            else -> error.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName
        }
    }

    /**
     * Requests ACTIVE subscription purchases and returns the first one, in SDK order, that has a
     * supported product id. Returns null when none match. Exceptions from await() reach the
     * caller.
     */
    internal fun loadActiveSubscriptionPurchase(): SubscriptionPurchase? {
        val purchases = client.getPurchaseInteractor()
            .getPurchases(ProductType.SUBSCRIPTION, SubscriptionPurchaseStatus.ACTIVE)
            .await()
            .mapNotNull { purchase -> purchase as? SubscriptionPurchase }
        Log.d("RuStorePayFlow", "loadActiveSubscriptionPurchase: received count=${purchases.size}")
        purchases.forEachIndexed { index, purchase ->
            Log.d(
                "RuStorePayFlow",
                "loadActiveSubscriptionPurchase: purchase[$index] productId=${purchase.productId.value}, status=${purchase.status}, expiration=${purchase.expirationDate}"
            )
        }
        // The status is checked again here on top of the query filter, so only entries whose own
        // status is ACTIVE can be returned.
        return purchases.firstOrNull { purchase ->
            purchase.productId.value in SUPPORTED_PRODUCT_IDS && purchase.status == SubscriptionPurchaseStatus.ACTIVE
        }
    }

    /**
     * Maps an SDK product to the app model. A null description becomes an empty string, and a
     * blank price label becomes the default price text.
     */
    internal fun mapProduct(product: Product): SubscriptionProduct {
        return SubscriptionProduct(
            productId = product.productId.value,
            title = product.title.value,
            description = product.description?.value.orEmpty(),
            priceText = product.amountLabel.value.ifBlank { "Цена уточняется" }
        )
    }

    /**
     * Builds fact rows in a fixed order: plan, price, paid-until, then grace period and test mode
     * only when they are set. A null product falls back to the purchase's own product id and
     * amount label, with the same default for a blank price.
     */
    internal fun buildSubscriptionFacts(
        product: SubscriptionProduct?,
        purchase: SubscriptionPurchase
    ): List<SubscriptionFact> {
        return buildList {
            add(
                SubscriptionFact(
                    label = "Тариф",
                    value = product?.title ?: purchase.productId.value
                )
            )
            add(
                SubscriptionFact(
                    label = "Стоимость",
                    value = product?.priceText ?: purchase.amountLabel.value.ifBlank { "Цена уточняется" }
                )
            )
            add(
                SubscriptionFact(
                    label = "Оплачено до",
                    value = formatDate(purchase.expirationDate)
                )
            )
            if (purchase.gracePeriodEnabled) {
                add(SubscriptionFact(label = "Льготный период", value = "Включен"))
            }
            if (purchase.sandbox) {
                add(SubscriptionFact(label = "Режим", value = "Тестовый"))
            }
        }
    }

    /**
     * Exhaustive when without else. A new constant in the SDK enum breaks compilation, or throws
     * NoWhenBranchMatchedException at runtime if the SDK changes without recompiling this code.
     */
    internal fun mapStatusLabel(status: SubscriptionPurchaseStatus): String {
        return when (status) {
            SubscriptionPurchaseStatus.ACTIVE -> "Активна"
            SubscriptionPurchaseStatus.CANCELLED -> "Отменена"
            SubscriptionPurchaseStatus.EXPIRED -> "Истекла"
            SubscriptionPurchaseStatus.PAUSED -> "Приостановлена"
            SubscriptionPurchaseStatus.PROCESSING -> "Обрабатывается"
            SubscriptionPurchaseStatus.REJECTED -> "Отклонена"
            SubscriptionPurchaseStatus.TERMINATED -> "Завершена"
            SubscriptionPurchaseStatus.CLOSED -> "Закрыта"
            SubscriptionPurchaseStatus.INVOICE_CREATED -> "Счет создан"
        }
    }

    /**
     * Formats as day.month.year hours:minutes in the device's default time zone. A null date
     * returns a fixed no-data text, which the cached-date callers use for unknown expiration.
     */
    private fun formatDate(date: Date?): String {
        return date?.let { DateFormat.format("dd.MM.yyyy HH:mm", it).toString() } ?: "Нет данных"
    }
}
