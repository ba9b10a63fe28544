// Stand-in for Yandex's sign-in SDK (com.yandex.authsdk). No Yandex ID sign-in runs here: the
// contract answers at once with a fresh token, so the app's sign-in path and token store run.
package com.yandex.authsdk

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import java.util.UUID

class YandexAuthOptions(val context: Context)

class YandexAuthLoginOptions

data class YandexAuthToken(val value: String, val expiresIn: Long)

sealed class YandexAuthResult {
    data class Success(val token: YandexAuthToken) : YandexAuthResult()
    data class Failure(val exception: Exception) : YandexAuthResult()
    object Cancelled : YandexAuthResult()
}

class YandexAuthSdk private constructor(val options: YandexAuthOptions) {
    val contract: ActivityResultContract<YandexAuthLoginOptions, YandexAuthResult> =
        object : ActivityResultContract<YandexAuthLoginOptions, YandexAuthResult>() {
            override fun createIntent(context: Context, input: YandexAuthLoginOptions) = Intent()

            // Answers at once with no sign-in screen, unlike the real SDK, which opens Yandex ID
            // sign-in.
            override fun getSynchronousResult(context: Context, input: YandexAuthLoginOptions) =
                SynchronousResult<YandexAuthResult>(
                    YandexAuthResult.Success(YandexAuthToken("stub-" + UUID.randomUUID(), 365L * 24 * 3600))
                )

            override fun parseResult(resultCode: Int, intent: Intent?): YandexAuthResult = YandexAuthResult.Cancelled
        }

    companion object {
        fun create(options: YandexAuthOptions) = YandexAuthSdk(options)
    }
}
