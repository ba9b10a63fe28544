/*
 * Turns the gateway's premium access state and store behavior into subscription screen titles,
 * texts, button labels and an ads flag. Every property is a getter that reads StoreRuntime again,
 * so nothing is cached and results change as soon as the gateway's state changes. Most texts
 * branch in the same order: available subscriptions come first, then the GP store, and then every
 * other store. The only exception is premiumStatusText, which checks for active premium before
 * anything else.
 */
package com.example.calendarapp.core.store

object StoreFeatures {

    /**
     * This is read through StoreRuntime on every access, so all the derived properties below
     * reflect the current gateway state.
     */
    val premiumAccess: PremiumAccessState
        get() = StoreRuntime.premiumAccessState
    private val behavior: StoreBehavior
        get() = StoreRuntime.behavior

    val subscriptionsEnabled: Boolean
        get() = premiumAccess.subscriptionsAvailable

    /**
     * Maps the store from the access state, not StoreRuntime.currentStore, to a lowercase key. The
     * when has no else branch, so every AppStore value must be listed here.
     */
    val storeName: String
        get() = when (premiumAccess.store) {
            AppStore.RUSTORE -> "rustore"
            AppStore.SITE -> "site"
            AppStore.GP -> "gp"
            AppStore.HUAWEI -> "huawei"
            AppStore.UNKNOWN -> "unknown"
        }

    /**
     * Uses the same condition and strings as subscriptionScreenTitle, so changing only one makes
     * the menu entry and the screen heading differ.
     */
    val subscriptionMenuTitle: String
        get() = if (subscriptionsEnabled) {
            "Подписка"
        } else {
            "О подписке"
        }

    val subscriptionScreenTitle: String
        get() = if (subscriptionsEnabled) {
            "Подписка"
        } else {
            "О подписке"
        }

    /**
     * subscriptionsEnabled is checked before the store, so a GP build that already has
     * subscriptions available gets the first text. HUAWEI, SITE, UNKNOWN and RUSTORE without
     * subscriptions all fall to else.
     */
    val availabilityText: String
        get() = when {
            subscriptionsEnabled -> {
                "В этой версии подписка оформляется и восстанавливается через RuStore Pay и VK ID."
            }

            premiumAccess.store == AppStore.GP -> {
                "Оформление подписки доступно для российского региона Google Play после проверки подключения."
            }

            else -> {
                "В этой сборке подписка недоступна. Если захочешь оформить подписку, используй версию приложения из RuStore."
            }
        }

    val detailsText: String
        get() = when {
            subscriptionsEnabled -> {
                "Здесь можно выбрать тариф, оплатить подписку, восстановить её или открыть управление в RuStore."
            }

            premiumAccess.store == AppStore.GP -> {
                "Нажмите «Обновить» на экране подписки, чтобы проверить доступность оплаты. Ранее оплаченный доступ сохраняется."
            }

            else -> {
                "Google Play и Huawei AppGallery у тебя сейчас работают как бесплатные сборки. Подписка и premium-логика будут жить только в версии из RuStore."
            }
        }

    /**
     * Active premium is checked first, so a user who already paid sees the active message even in
     * a build where subscriptions cannot be bought.
     */
    val premiumStatusText: String
        get() = when {
            premiumAccess.hasPremiumAccess -> {
                "Premium-доступ активен. Реклама должна быть отключена."
            }

            subscriptionsEnabled -> {
                "Premium-доступ не активен. Оформите подписку или восстановите ранее оплаченную."
            }

            premiumAccess.store == AppStore.GP -> {
                "Premium-доступ не активен. Доступность оформления проверяется на экране подписки."
            }

            else -> {
                "Premium-доступ в этой сборке не оформляется. Для отключения рекламы понадобится версия из RuStore."
            }
        }

    /**
     * Depends only on shouldHideAds and not on subscriptionsEnabled, so ad visibility follows
     * premium access rather than purchase availability.
     */
    val shouldShowAds: Boolean
        get() = !premiumAccess.shouldHideAds

    /**
     * This must use the same three-way branch order as ctaText and ctaButtonText, so that the
     * title, text and button all describe the same case.
     */
    val ctaTitle: String
        get() = when {
            subscriptionsEnabled -> "Оформление подписки"
            premiumAccess.store == AppStore.GP -> "Доступность подписки"
            else -> "Версия с подпиской"
        }

    val ctaText: String
        get() = when {
            subscriptionsEnabled -> {
                "Выберите тариф RuStore или восстановите ранее оплаченную подписку через VK ID."
            }

            premiumAccess.store == AppStore.GP -> {
                "Для оформления необходим российский регион Google Play. Проверка выполняется при подключении к интернету."
            }

            else -> {
                "Эта сборка работает как версия без встроенной подписки. Чтобы получить premium и отключение рекламы, понадобится версия приложения из RuStore."
            }
        }

    val ctaButtonText: String
        get() = when {
            subscriptionsEnabled -> "Открыть подписку"
            premiumAccess.store == AppStore.GP -> "Проверить доступность"
            else -> "Как получить premium"
        }

    /**
     * The kind and click message come directly from the gateway's StoreBehavior, not from the
     * store branches used above.
     */
    val ctaKind: SubscriptionCtaKind
        get() = behavior.ctaKind

    val ctaClickMessage: String
        get() = behavior.ctaClickMessage

    /**
     * This is constant, so the button is enabled in every store and state.
     */
    val ctaButtonEnabled: Boolean
        get() = true
}
