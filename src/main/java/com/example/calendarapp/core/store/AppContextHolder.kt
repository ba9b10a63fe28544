/*
 * Process-wide holder for the application Context. init must run before get, which otherwise
 * throws IllegalArgumentException from requireNotNull. Only the application context is kept, so a
 * passed Activity is not retained, and @Volatile makes the stored value visible to other threads.
 */
package com.example.calendarapp.core.store

import android.content.Context

object AppContextHolder {
    @Volatile
    private var applicationContext: Context? = null

    fun init(context: Context) {
        applicationContext = context.applicationContext
    }

    fun get(): Context {
        return requireNotNull(applicationContext) {
            "AppContextHolder is not initialized."
        }
    }
}
