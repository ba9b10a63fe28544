/*
 * Supplies one composable card body, a 14dp-padded text at 15sp with 21sp line height, as a value
 * that any ColumnScope content slot can take.
 */
package com.example.calendarapp.core.ui.screens.subscription

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Because this is an object, the lambda is built once on first access and every caller shares the
 * same instance.
 */
object ComposableSingletonsSubscriptionInfoScreenKt {
    /** Card content explaining that the subscription requires the RuStore build. */
    internal val `lambda-1`: @Composable ColumnScope.() -> Unit = {
        Text(
            "Подписка доступна только если установить Календарь заметок из RuStore.",
            modifier = Modifier.padding(14.dp),
            color = WarmPanelText,
            fontSize = 15.sp,
            lineHeight = 21.sp,
        )
    }
}
