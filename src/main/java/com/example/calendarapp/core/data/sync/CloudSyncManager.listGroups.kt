/*
 * Lists the sync groups stored remotely for the signed-in Yandex token, keeping the locally active
 * group visible even when the remote list omits it.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context
import com.example.calendarapp.core.auth.YandexOAuthTokenStore

internal suspend fun CloudSyncManager.listGroupsWork(
    context: Context
): List<SyncGroupInfo> {
    val token = YandexOAuthTokenStore(context).load()?.value
        ?: error("Сначала войдите через Яндекс ID.")
    var active = remote(context, token)
    val account = try {
        active.account()
    } catch (failure: SyncHttpException) {
        // Only 403 and 404 become the Disk-unavailable message; other HTTP failures propagate
        // unchanged.
        if (failure.status != 403 && failure.status != 404) throw failure
        throw IllegalStateException(
            "Яндекс Диск недоступен для этого аккаунта. Откройте Диск и завершите " +
                "регистрацию Яндекс ID, затем повторите проверку.",
            failure
        )
    }
    val loaded = active.listGroups()
    val currentGroup = SyncGroupLocal.activeId(context)
    val cached = store(context, currentGroup).read().takeIf { it.account == account }
    // An entry for the missing active group is rebuilt only from cached state of the same account.
    // The merged list is sorted by the number after the "S" prefix, so S2 precedes S10, and an id
    // that is not numeric after the prefix makes toInt throw.
    return if (cached == null || loaded.any { it.id == currentGroup }) {
        loaded
    } else {
        (loaded + SyncGroupInfo(
            id = currentGroup,
            createdAt = cached.groupCreatedAt,
            lastActivity = cached.lastSuccess,
            name = cached.groupName,
            passwordProtected = cached.passwordProtected,
            rootFolder = cached.rootFolder == true
        )).sortedBy { info -> info.id.removePrefix("S").toInt() }
    }
}
