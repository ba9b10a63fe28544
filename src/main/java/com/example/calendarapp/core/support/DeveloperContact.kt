/*
 * Builds an email intent to support whose body begins with a one-line diagnostic summary, leaving
 * room for the user to type their message after it. The public builder reads premium state from
 * StoreRuntime and adds the labels made by the private helpers, which fall back to "unknown" when
 * values are blank.
 */
package com.example.calendarapp.core.support

import android.content.Intent
import android.net.Uri
import android.os.Build
import com.example.calendarapp.core.store.AppStore
import com.example.calendarapp.core.store.StoreRuntime
import java.util.Locale

const val SUPPORT_EMAIL = "support@calendar-dev.example"

fun buildDeveloperSupportEmailIntent(): Intent {
    val premiumAccess = StoreRuntime.premiumAccessState
    val diagnostics = buildString {
        append("Данные для разработчика: ")
        append("store=")
        append(premiumAccess.store.storeCode())
        append(", version=")
        append("1.15(10015)")
        append(", subscription=")
        // Flags are written as 1 or 0, not true or false, to keep the summary short.
        append(if (StoreRuntime.hasActiveSubscription) 1 else 0)
        append(", premium=")
        append(if (premiumAccess.hasPremiumAccess) 1 else 0)
        append(", subscriptions_available=")
        append(if (premiumAccess.subscriptionsAvailable) 1 else 0)
        append(", android=")
        append(androidVersionLabel())
        append(", device=")
        append(deviceLabel())
        append("\n\nА уже тут то, что вы хотели написать:")
    }
    // ACTION_SENDTO with a mailto URI offers only email apps as handlers.
    return Intent(Intent.ACTION_SENDTO).apply {
        data = Uri.parse("mailto:$SUPPORT_EMAIL")
        putExtra(Intent.EXTRA_SUBJECT, "по календарю заметок")
        putExtra(Intent.EXTRA_TEXT, diagnostics)
    }
}

private fun AppStore.storeCode(): String {
    return when (this) {
        AppStore.GP -> "gp"
        AppStore.RUSTORE -> "rs"
        AppStore.HUAWEI -> "hw"
        AppStore.SITE -> "site"
        AppStore.UNKNOWN -> "unknown"
    }
}

private fun androidVersionLabel(): String {
    // Release "14" on API 34 gives "14(api34)".
    val release = Build.VERSION.RELEASE?.trim().orEmpty().ifBlank { "unknown" }
    return "$release(api${Build.VERSION.SDK_INT})"
}

private fun deviceLabel(): String {
    // Only the first letter is capitalized, so "samsung" becomes "Samsung".
    val manufacturer = Build.MANUFACTURER?.trim().orEmpty().replaceFirstChar { char ->
        if (char.isLowerCase()) char.titlecase(Locale.getDefault()) else char.toString()
    }
    val model = Build.MODEL?.trim().orEmpty()
    return when {
        manufacturer.isBlank() && model.isBlank() -> "unknown"
        manufacturer.isBlank() -> model
        model.isBlank() -> manufacturer
        else -> "$manufacturer/$model"
    }
}
