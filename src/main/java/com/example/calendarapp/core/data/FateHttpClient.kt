package com.example.calendarapp.core.data

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * One shared HTTP client for the fate prediction endpoint, with the same 3 s limits the
 * repository allows a request.
 */
object FateHttpClient {
    val instance: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .build()
    }
}
