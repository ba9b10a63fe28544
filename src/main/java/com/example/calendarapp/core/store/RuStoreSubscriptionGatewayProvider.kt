package com.example.calendarapp.core.store

/**
 * Refers to constants declared below; top-level const vals are inlined, so this order gives no
 * null entries.
 */
private val SUPPORTED_PRODUCT_IDS = listOf(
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
/**
 * Label and hint shown when RuStore does not answer and the last saved status is used.
 */
private const val OFFLINE_STATUS_LABEL = "Активна"
private const val OFFLINE_STATUS_HINT =
    "Мы не получили ответ от RuStore, поэтому используем последний сохраненный статус подписки."
