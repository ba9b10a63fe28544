/*
 * Pauses sync, then signs out of Yandex Disk, setting a user-facing message when sign-out fails or
 * throws.
 */
package com.example.calendarapp.core.ui.screens.backup

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.calendarapp.core.auth.YandexAuthSession
import com.example.calendarapp.core.data.sync.CloudSyncManager

internal suspend fun signOutFromYandex(
    context: Context,
    authSession: YandexAuthSession,
    messageState: MutableState<String?>,
    actionRunningState: MutableState<Boolean>
) {
    try {
        CloudSyncManager.pause(context)
        if (authSession.signOut()) {
            messageState.value = null
        } else {
            messageState.value = "Не удалось выйти из Яндекс Диска."
        }
    } catch (error: Exception) {
        // An exception from either the pause or the sign-out lands here, and a null message clears
        // the text.
        messageState.value = error.message
    } finally {
        actionRunningState.value = false
    }
}
