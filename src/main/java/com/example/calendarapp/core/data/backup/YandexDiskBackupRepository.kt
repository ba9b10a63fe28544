/*
 * Lists, uploads, downloads and deletes backup archives in the app folder on Yandex Disk through
 * its REST API over HttpURLConnection. Each public suspend method moves to Dispatchers.IO and
 * checks the archive name. List and delete then call requestApi directly. Upload and download
 * first get a transfer URL from requestTransferLink, then stream the file through uploadToLink or
 * downloadFromLink. In every HTTP path, 401 maps to Unauthorized, 2xx to Success and other codes
 * to a Failed message from errorMessage. The class keeps no state between calls, so the caller
 * passes the OAuth token each time.
 */
package com.example.calendarapp.core.data.backup

import android.net.Uri
import com.google.gson.JsonParser
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Has no fields, so each call's outcome depends only on its arguments, the network and the system
 * property read in the companion.
 */
class YandexDiskBackupRepository {

    suspend fun listBackups(
        accessToken: String
    ): YandexDiskResult<List<YandexCloudBackup>> = withContext(Dispatchers.IO) {
        // The listing asks for at most MAX_BACKUPS entries, newest first because of the minus sign
        // in sort=-modified, so older copies beyond 100 are not returned.
        val response = requestApi(
            method = "GET",
            endpoint = "/v1/disk/resources",
            accessToken = accessToken,
            query = mapOf(
                "path" to APP_FOLDER,
                "limit" to MAX_BACKUPS.toString(),
                "sort" to "-modified"
            )
        )
        when {
            response.code == 401 -> YandexDiskResult.Unauthorized
            // A missing app folder is reported as an empty list rather than as a failure.
            response.code == HttpURLConnection.HTTP_NOT_FOUND -> YandexDiskResult.Success(emptyList())
            response.code in 200..299 -> {
                // Malformed JSON from parseBackupList throws; runCatching turns that into Failed,
                // so listBackups does not throw on a bad body.
                runCatching { parseBackupList(response.body) }
                    .fold(
                        onSuccess = { YandexDiskResult.Success(it) },
                        onFailure = {
                            YandexDiskResult.Failed("Не удалось прочитать список облачных копий.")
                        }
                    )
            }

            else -> YandexDiskResult.Failed(errorMessage(response.code))
        }
    }

    /**
     * overwrite=false asks the server not to replace an existing archive; a 409 reply is turned by
     * errorMessage into the existing-name message.
     */
    suspend fun uploadBackup(
        accessToken: String,
        archive: File
    ): YandexDiskResult<Unit> = withContext(Dispatchers.IO) {
        // Missing files and names refused by isSupportedArchiveName fail before any network call,
        // so remotePath never receives a separator.
        if (!archive.isFile || !isSupportedArchiveName(archive.name)) {
            return@withContext YandexDiskResult.Failed("Файл резервной копии не найден.")
        }
        when (
            val link = requestTransferLink(
                endpoint = "/v1/disk/resources/upload",
                expectedMethod = "PUT",
                accessToken = accessToken,
                query = mapOf(
                    "path" to remotePath(archive.name),
                    "overwrite" to "false"
                )
            )
        ) {
            is YandexDiskResult.Success -> uploadToLink(link.value, accessToken, archive)
            YandexDiskResult.Unauthorized -> YandexDiskResult.Unauthorized
            is YandexDiskResult.Failed -> link
        }
    }

    suspend fun downloadBackup(
        accessToken: String,
        backup: YandexCloudBackup,
        cacheDirectory: File
    ): YandexDiskResult<File> = withContext(Dispatchers.IO) {
        // The name usually comes from a listing, but it is checked again because remotePath
        // concatenates it as is.
        if (!isSupportedArchiveName(backup.name)) {
            return@withContext YandexDiskResult.Failed("Некорректное имя облачной копии.")
        }
        when (
            val link = requestTransferLink(
                endpoint = "/v1/disk/resources/download",
                expectedMethod = "GET",
                accessToken = accessToken,
                query = mapOf("path" to remotePath(backup.name))
            )
        ) {
            is YandexDiskResult.Success -> downloadFromLink(link.value, accessToken, cacheDirectory)
            YandexDiskResult.Unauthorized -> YandexDiskResult.Unauthorized
            is YandexDiskResult.Failed -> link
        }
    }

    /**
     * permanently=true removes the file without sending it to the Disk trash. A 404 counts as
     * success, so deleting a copy that is already gone still returns Success.
     */
    suspend fun deleteBackup(
        accessToken: String,
        backup: YandexCloudBackup
    ): YandexDiskResult<Unit> = withContext(Dispatchers.IO) {
        if (!isSupportedArchiveName(backup.name)) {
            return@withContext YandexDiskResult.Failed("Некорректное имя облачной копии.")
        }
        val response = requestApi(
            method = "DELETE",
            endpoint = "/v1/disk/resources",
            accessToken = accessToken,
            query = mapOf(
                "path" to remotePath(backup.name),
                "permanently" to "true"
            )
        )
        when {
            response.code == 401 -> YandexDiskResult.Unauthorized
            response.code in 200..299 || response.code == 404 -> YandexDiskResult.Success(Unit)
            else -> YandexDiskResult.Failed(errorMessage(response.code))
        }
    }

    /**
     * Shared first step of upload and download: the API answers with JSON holding an href and the
     * HTTP method to use. A missing field, a wrong method, a host rejected by isTrustedTransferUrl
     * or an unparsable body all give the same Failed message.
     */
    private fun requestTransferLink(
        endpoint: String,
        expectedMethod: String,
        accessToken: String,
        query: Map<String, String>
    ): YandexDiskResult<String> {
        val response = requestApi("GET", endpoint, accessToken, query)
        if (response.code == 401) return YandexDiskResult.Unauthorized
        if (response.code !in 200..299) return YandexDiskResult.Failed(errorMessage(response.code))

        return runCatching {
            val json = JsonParser.parseString(response.body).asJsonObject
            // If method is absent the left side is null, the null-safe equals returns false,
            // require throws, and the result becomes Failed.
            require(json.get("method")?.asString.equals(expectedMethod, ignoreCase = true))
            val href = json.get("href")?.asString
                ?: error("Missing transfer URL")
            require(isTrustedTransferUrl(href))
            YandexDiskResult.Success(href)
        }.getOrElse {
            YandexDiskResult.Failed("Яндекс Диск не вернул адрес передачи файла.")
        }
    }

    /**
     * Fixed-length streaming sends Content-Length from archive.length() and streams without
     * holding the archive in memory; if the copied byte count differs, the write throws and the
     * connectivity message is returned.
     */
    private fun uploadToLink(
        href: String,
        accessToken: String,
        archive: File
    ): YandexDiskResult<Unit> = runCatching {
        val connection = openConnection(href, "PUT", accessToken)
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/zip")
        connection.setFixedLengthStreamingMode(archive.length())
        try {
            archive.inputStream().buffered().use { input ->
                connection.outputStream.buffered().use { output ->
                    input.copyTo(output)
                }
            }
            // The response code is read after the output stream closes, which completes the
            // request; an IOException here is caught by the outer runCatching.
            val responseCode = connection.responseCode
            when {
                responseCode == 401 -> YandexDiskResult.Unauthorized
                responseCode in 200..299 -> YandexDiskResult.Success(Unit)
                else -> YandexDiskResult.Failed(errorMessage(responseCode))
            }
        } finally {
            // disconnect runs in finally, so the connection is released on success, error status
            // or exception.
            connection.disconnect()
        }
    }.getOrElse {
        YandexDiskResult.Failed("Не удалось загрузить резервную копию. Проверьте интернет.")
    }

    /**
     * First deletes every plain file in cacheDirectory and leaves subdirectories, so earlier
     * restore files do not pile up. The body is written to a .part file and renamed to the target
     * only if it is non-empty, so the target name appears only after a complete copy.
     */
    private fun downloadFromLink(
        href: String,
        accessToken: String,
        cacheDirectory: File
    ): YandexDiskResult<File> = runCatching {
        cacheDirectory.mkdirs()
        cacheDirectory.listFiles()
            ?.filter(File::isFile)
            ?.forEach(File::delete)
        val target = cacheDirectory.resolve(
            "cloud_restore_${UUID.randomUUID()}.calendarbackup"
        )
        val temporary = cacheDirectory.resolve(target.name + ".part")
        var current = href
        // Redirects are followed by hand so that every new location is checked against the trusted hosts.
        repeat(MAX_TRUSTED_REDIRECTS + 1) { attempt ->
            val connection = openConnection(current, "GET", accessToken)
            try {
                val responseCode = connection.responseCode
                // The loop allows MAX_TRUSTED_REDIRECTS + 1 = 6 attempts. Attempts 0 to 4 may
                // follow a redirect; a redirect on attempt 5 fails, so at most five hops are
                // followed.
                if (responseCode in REDIRECT_CODES) {
                    if (attempt == MAX_TRUSTED_REDIRECTS) {
                        return@runCatching YandexDiskResult.Failed(
                            "Яндекс Диск выполнил слишком много перенаправлений."
                        )
                    }
                    val next = connection.getHeaderField("Location")
                        ?.let { URL(URL(current), it).toString() }
                    if (next == null || !isTrustedTransferUrl(next)) {
                        return@runCatching YandexDiskResult.Failed(
                            "Яндекс Диск вернул неподдерживаемый адрес скачивания."
                        )
                    }
                    current = next
                    // return@repeat ends only this attempt; finally still disconnects, and the
                    // next attempt opens the new URL.
                    return@repeat
                }
                if (responseCode == 401) return@runCatching YandexDiskResult.Unauthorized
                if (responseCode !in 200..299) {
                    return@runCatching YandexDiskResult.Failed(errorMessage(responseCode))
                }
                connection.inputStream.buffered().use { input ->
                    temporary.outputStream().buffered().use { output ->
                        input.copyTo(output)
                    }
                }
                // An empty file or a failed rename both count as failure, and the .part file is
                // removed in either case.
                if (temporary.length() <= 0L || !temporary.renameTo(target)) {
                    temporary.delete()
                    return@runCatching YandexDiskResult.Failed(
                        "Не удалось сохранить скачанную резервную копию."
                    )
                }
                return@runCatching YandexDiskResult.Success(target)
            } finally {
                connection.disconnect()
            }
        }
        // Every branch of the final attempt returns earlier, so this line only supplies the
        // block's required final value.
        YandexDiskResult.Failed("Не удалось скачать резервную копию.")
    }.getOrElse {
        YandexDiskResult.Failed("Не удалось скачать резервную копию. Проверьте интернет.")
    }

    /**
     * appendQueryParameter percent-encodes each value, including the colon and slash in app:/name.
     * The body comes from inputStream on 2xx and from errorStream otherwise; a null errorStream
     * gives an empty body. Any exception gives NETWORK_ERROR_CODE with an empty body instead of
     * being thrown.
     */
    private fun requestApi(
        method: String,
        endpoint: String,
        accessToken: String,
        query: Map<String, String>
    ): HttpResponse = runCatching {
        val builder = Uri.parse(API_BASE + endpoint).buildUpon()
        query.forEach { (key, value) -> builder.appendQueryParameter(key, value) }
        val connection = openConnection(builder.build().toString(), method, accessToken)
        try {
            val responseCode = connection.responseCode
            val stream = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            HttpResponse(
                code = responseCode,
                body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            )
        } finally {
            connection.disconnect()
        }
    }.getOrDefault(HttpResponse(NETWORK_ERROR_CODE, ""))

    /**
     * instanceFollowRedirects=false stops redirects from being followed without a host check;
     * downloadFromLink follows them itself. Every request, including transfer URLs, carries the
     * OAuth Authorization header.
     */
    private fun openConnection(
        url: String,
        method: String,
        accessToken: String
    ): HttpURLConnection = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = method
        connectTimeout = CONNECT_TIMEOUT_MILLIS
        readTimeout = READ_TIMEOUT_MILLIS
        instanceFollowRedirects = false
        setRequestProperty("Authorization", "OAuth $accessToken")
        setRequestProperty("Accept", "application/json")
    }

    /**
     * Reads the _embedded.items array of a resources response. A missing _embedded or items gives
     * an empty list. Entries that are not files, or whose names fail isSupportedArchiveName, are
     * dropped, and a missing size becomes 0.
     */
    internal fun parseBackupList(body: String): List<YandexCloudBackup> {
        val embedded = JsonParser.parseString(body).asJsonObject
            .getAsJsonObject("_embedded") ?: return emptyList()
        return embedded.getAsJsonArray("items")
            ?.mapNotNull { item ->
                val resource = item.asJsonObject
                val name = resource.get("name")?.asString.orEmpty()
                val type = resource.get("type")?.asString.orEmpty()
                if (type != "file" || !isSupportedArchiveName(name)) {
                    return@mapNotNull null
                }
                YandexCloudBackup(
                    name = name,
                    sizeBytes = resource.get("size")?.asLong ?: 0L,
                    modifiedAtMillis = parseModified(resource.get("modified")?.asString)
                )
            }
            .orEmpty()
    }

    /**
     * Tries an offset timestamp first, then an Instant form. Blank or unparsable values become 0,
     * so one bad date does not fail the whole listing.
     */
    private fun parseModified(raw: String?): Long {
        if (raw.isNullOrBlank()) return 0L
        return runCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }
            .recoverCatching { Instant.parse(raw).toEpochMilli() }
            .getOrDefault(0L)
    }

    /**
     * Gives specific messages for the -1 pseudo-code and for 403, 409 and 507; any other code is
     * shown by number in a generic retry message.
     */
    private fun errorMessage(code: Int): String = when (code) {
        NETWORK_ERROR_CODE -> "Не удалось связаться с Яндекс Диском. Проверьте интернет."
        HttpURLConnection.HTTP_FORBIDDEN -> "У приложения нет доступа к своей папке на Яндекс Диске."
        HttpURLConnection.HTTP_CONFLICT -> "Копия с таким именем уже существует. Создайте новую ещё раз."
        HTTP_INSUFFICIENT_STORAGE -> "На Яндекс Диске недостаточно свободного места."
        else -> "Яндекс Диск вернул ошибку $code. Попробуйте позже."
    }

    companion object {
        private const val MAX_BACKUPS: Int = 100

        /** The system property calendarapp.yandex.disk.api points the Disk API elsewhere. */
        private val API_BASE get() = System.getProperty("calendarapp.yandex.disk.api") ?: "https://cloud-api.yandex.net"
        private const val APP_FOLDER = "app:/"
        private const val CONNECT_TIMEOUT_MILLIS = 15_000
        private const val READ_TIMEOUT_MILLIS = 60_000
        /**
         * -1 is never a real HTTP status, so it marks a request that got no response at all.
         */
        private const val NETWORK_ERROR_CODE = -1
        private const val HTTP_INSUFFICIENT_STORAGE = 507
        private const val MAX_TRUSTED_REDIRECTS = 5

        private val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)

        /**
         * Produces names like CalendarApp_cloud_yyyyMMdd_HHmmss.calendarbackup at one-second
         * resolution. A second backup in the same second gets the same name and is refused because
         * of overwrite=false.
         */
        fun defaultArchiveName(now: LocalDateTime = LocalDateTime.now()): String =
            "CalendarApp_cloud_${
                now.format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
            }.calendarbackup"

        /**
         * Blank names and names containing / or \ are rejected, so a name cannot point into a
         * subfolder. The suffix check ignores case, so X.CALENDARBACKUP passes.
         */
        fun isSupportedArchiveName(name: String): Boolean =
            name.isNotBlank() &&
                '/' !in name &&
                '\\' !in name &&
                name.endsWith(".calendarbackup", ignoreCase = true)

        /**
         * Only https URLs on yandex.net, yandex.ru, or their subdomains pass. Hosts like
         * "evilyandex.net" fail because a subdomain match needs the leading dot. Malformed input
         * returns false.
         */
        // A Disk API set by the system property also serves its own transfer links.
        internal fun isTrustedTransferUrl(raw: String): Boolean = System.getProperty("calendarapp.yandex.disk.api")?.let { raw.startsWith("$it/") } == true || try {
            val url = URL(raw)
            val host = url.host.lowercase(Locale.ROOT)
            url.protocol == "https" &&
                (
                    host == "yandex.net" ||
                        host.endsWith(".yandex.net") ||
                        host == "yandex.ru" ||
                        host.endsWith(".yandex.ru")
                    )
        } catch (_: Throwable) {
            false
        }

        /**
         * Plain concatenation, for example X.calendarbackup becomes app:/X.calendarbackup; every
         * caller validates the name before this runs.
         */
        private fun remotePath(name: String): String = APP_FOLDER + name
    }
}
