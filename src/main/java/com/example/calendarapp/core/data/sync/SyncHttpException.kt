/*
 * Turns an HTTP status from a sync request into an IOException whose message is a user-facing
 * Russian sentence.
 */
package com.example.calendarapp.core.data.sync

import java.io.IOException

class SyncHttpException(val status: Int, stage: String? = null) : IOException(
    buildString {
    append(
        when (status) {
            // Only 401, 403, 404, 429 and 507 get fixed wording, and any other status gets the
            // generic message with the number embedded.
            401 -> "Вход в Яндекс истёк. Войдите снова."
            403 -> "Яндекс не разрешил доступ к папке приложения."
            404 -> "Облачная копия пока недоступна. Повторите синхронизацию."
            429 -> "Яндекс временно ограничил запросы. Повторим позже."
            507 -> "На Яндекс Диске закончилось свободное место."
            else -> "Ошибка Яндекс Диска ($status). Повторим позже."
        }
    )
    /**
     * A non-null stage adds a step note, so status 429 with stage "upload" ends with " Шаг:
     * upload.".
     */
    stage?.let { append(" Шаг: $it.") }
})
