/*
 * Keeps the current Yandex OAuth token as Compose state backed by YandexOAuthTokenStore, writing
 * the store before updating the observable value. revisions exposes the store's process-wide
 * counter, so a caller can detect changes made by other instances and call refreshFromStore.
 */
package com.example.calendarapp.core.auth

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.yandex.authsdk.YandexAuthToken

import kotlinx.coroutines.flow.StateFlow

class YandexAuthSession(context: Context) {
    private val tokenStore = YandexOAuthTokenStore(context.applicationContext)

    internal val revisions: StateFlow<Long> = YandexOAuthTokenStore.revisions

    var token: YandexAuthToken? by mutableStateOf(tokenStore.load())
        private set

    fun refreshFromStore() {
        token = tokenStore.load()
    }

    /**
     * If saving throws, the store is wiped and false is returned, so no half-written token
     * lingers.
     */
    fun completeLogin(token: YandexAuthToken): Boolean = runCatching {
        tokenStore.save(token)
        this.token = token
        true
    }.getOrElse {
        tokenStore.clear()
        this.token = null
        false
    }

    fun signOut(): Boolean {
        val cleared = tokenStore.clear()
        if (cleared) token = null
        return cleared
    }

    /**
     * Unlike signOut, this drops the in-memory token whatever clear reports.
     */
    fun invalidateRejectedToken() {
        tokenStore.clear()
        token = null
    }
}
