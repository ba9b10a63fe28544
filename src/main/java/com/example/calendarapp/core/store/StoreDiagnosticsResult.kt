/*
 * Holds an availability flag paired with diagnostics text describing the store.
 */
package com.example.calendarapp.core.store

data class StoreDiagnosticsResult(
    val available: Boolean,
    val text: String,
)
