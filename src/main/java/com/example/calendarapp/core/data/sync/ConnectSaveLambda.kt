/*
 * Binds an account to the stored sync state: it reads the state, saves the optional password,
 * writes the state as enabled, then publishes it and marks sync as running at the account stage.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context

internal class ConnectSaveLambda(
    private val context: Context,
    private val account: String,
    private val password: String?
) : suspend () -> Unit {
    override suspend fun invoke() {
        val store = CloudSyncManager.store(context)
        val current = store.read()
        // Throws IllegalStateException if a different account is already bound, before anything is
        // written.
        check(current.account == null || current.account == account) { "На телефоне привязан другой аккаунт. Войдите в прежний аккаунт Яндекса." }
        if (password != null) {
            SyncSecretStore(context).save(password)
        }
        val updated = current.copy(enabled = true, account = account, passwordProtected = password != null)
        store.write(updated)
        CloudSyncManager.update(updated, "Подключаем синхронизацию…")
        CloudSyncManager.mutableStatus.value = CloudSyncManager.status.value.copy(
            running = true,
            progress = SyncProgress(SyncStage.Account)
        )
    }
}
