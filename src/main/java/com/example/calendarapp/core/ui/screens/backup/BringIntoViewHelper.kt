/*
 * Wraps the requester's bringIntoView in a suspend function, so callers need a coroutine.
 */
package com.example.calendarapp.core.ui.screens.backup

import androidx.compose.foundation.relocation.BringIntoViewRequester

internal suspend fun bringIntoViewRequest(requester: BringIntoViewRequester) {
    requester.bringIntoView()
}
