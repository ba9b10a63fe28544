package com.example.calendarapp.core.ui.screens.stats

/** Позиция всплывашки: отступ сверху и показ ниже якоря. */
private data class TooltipPlacement(
    val topPx: Float,
    val showBelowAnchor: Boolean,
)
