package com.example.calendarapp.core.ui.overlays.day_actions

import androidx.compose.runtime.Composable

// Карточка действия "неизвестный день": показывает базовое оформление без конкретного содержимого.
@Composable
internal fun UnknownDayActionCard(
    onClose: () -> Unit,
) {
    // No content, so only the card frame and its close action appear.
    CenteredActionCard(
        onClose = onClose,
        content = {},
    )
}
