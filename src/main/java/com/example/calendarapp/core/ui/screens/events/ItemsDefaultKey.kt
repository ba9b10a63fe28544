package com.example.calendarapp.core.ui.screens.events

// Default per-item lambda of LazyListScope.items; returns null for every item.
val ItemsDefaultKey: ((Any) -> Void?) =
    @Suppress("UNUSED_PARAMETER") { _: Any -> null }
