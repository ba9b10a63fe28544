/*
 * Gives each Context a preferences DataStore named "whats_new", where WhatsNewPrefs stores the
 * last-seen "What's new" id.
 */
package com.example.calendarapp.core.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * Declared at top level so the process holds one DataStore for this file name.
 */
internal val Context.whatsNewDataStore: DataStore<Preferences> by preferencesDataStore(name = "whats_new")
