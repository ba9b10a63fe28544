package com.example.calendarapp.core.data.sync

import android.content.Context

/** The password of one sync group, kept on this phone only. */
class SyncSecretStore(context: Context, private val group: String = SyncGroupLocal.activeId(context)) {
    private val preferences = context.applicationContext.getSharedPreferences("cloud_sync_secrets", Context.MODE_PRIVATE)

    fun save(password: String) {
        check(preferences.edit().putString(group, password).commit()) { "Не удалось сохранить пароль синхронизации." }
    }

    fun load(): String? = preferences.getString(group, null)

    fun clear() {
        preferences.edit().remove(group).commit()
    }
}
