/*
 * Re-enables sync for a restore, refusing when the stored account differs, then writes the enabled
 * state and publishes it with a progress message.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context

internal suspend fun CloudSyncManager.enableSyncForRestore(context: Context, account: String) {
    val store = store(context)
    val state = store.read()
    if (state.account != account) error("Облачная история принадлежит другому аккаунту.")
    store.write(state.copy(enabled = true))
    update(state.copy(enabled = true), "Включаем синхронизацию для восстановления…")
}
