package com.example.calendarapp.core.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import com.example.calendarapp.core.whatsnew.WhatsNewContent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

object WhatsNewPrefs {
    /**
     * Renaming this key orphans the stored id, so every user sees the dot again.
     */
    private val KEY_LAST_SEEN_ID = longPreferencesKey("last_seen_whats_new_id")

    /**
     * Emits `true` if the latest [WhatsNewContent] id is greater than the one stored in
     * this app's preferences, meaning there's an unseen "What's new" entry to surface as a
     * dot. A missing stored id counts as 0, which is always `<` the current content id, so
     * a fresh install immediately shows the dot.
     */
    fun showDotFlow(context: Context): Flow<Boolean> =
        context.whatsNewDataStore.data.map { prefs ->
            val lastSeen = prefs[KEY_LAST_SEEN_ID] ?: 0L
            lastSeen < WhatsNewContent.currentId
        }

    /** Marks the current [WhatsNewContent] entry as seen; clears the dot for this release. */
    suspend fun markSeen(context: Context) {
        // Stores the current id rather than incrementing, so the dot stays hidden until currentId
        // is raised above it.
        context.whatsNewDataStore.edit { prefs ->
            prefs[KEY_LAST_SEEN_ID] = WhatsNewContent.currentId
        }
    }
}
