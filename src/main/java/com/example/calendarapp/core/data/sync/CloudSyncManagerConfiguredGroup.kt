/*
 * Returns the active group and whether it ever synced successfully. The result is null when no
 * token or access token is stored, or when the remote account differs from the group's bound
 * account.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context
import com.example.calendarapp.core.auth.YandexOAuthTokenStore

internal suspend fun configuredGroupWork(context: Context): Pair<String, Boolean>? {
    val token = YandexOAuthTokenStore(context).load() ?: return null
    val accessToken = token.value ?: return null
    val account = CloudSyncManager.remote(context, accessToken).account()
    val group = SyncGroupLocal.activeId(context)
    val state = CloudSyncManager.store(context, group).read()
    return if (state.account == account) group to (state.lastSuccess != null) else null
}
