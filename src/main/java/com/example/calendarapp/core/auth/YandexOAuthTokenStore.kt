/*
 * Persists a Yandex OAuth token encrypted with an AES-GCM key held in the Android Keystore,
 * keeping the ciphertext, IV and absolute expiry time in private SharedPreferences. save encrypts
 * and commits, while load decrypts and rebuilds a token with the remaining lifetime. Any failure
 * in load wipes the store through clear. The lock and change counter live in the companion, so
 * every instance in the process serializes on the same lock and publishes through the same
 * revisions flow.
 */
package com.example.calendarapp.core.auth

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import com.yandex.authsdk.YandexAuthToken

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class YandexOAuthTokenStore(
    context: Context,
) {

    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun save(token: YandexAuthToken, nowMillis: Long = System.currentTimeMillis()) {
        synchronized(storeLock) {
            require(token.value.isNotBlank()) { "OAuth token is empty" }
            val expiresAtMillis = YandexTokenLifetime.expiresAtMillis(nowMillis, token.expiresIn)
                ?: throw IllegalArgumentException("OAuth token lifetime is invalid")
            // No IV is supplied on encryption. Because randomized encryption is required, the
            // Keystore picks one, which is read back from cipher.iv and stored beside the
            // ciphertext.
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
            val ciphertext = cipher.doFinal(token.value.toByteArray(Charsets.UTF_8))
            val changed = preferences.edit()
                .putString(KEY_CIPHERTEXT, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
                .putString(KEY_INITIALIZATION_VECTOR, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
                .putLong(KEY_EXPIRES_AT_MILLIS, expiresAtMillis)
                .commit()
            check(changed) { "Failed to persist encrypted OAuth token" }
            // The counter moves only after a successful commit.
            changes.update { it + 1 }
        }
    }

    fun load(nowMillis: Long = System.currentTimeMillis()): YandexAuthToken? =
        synchronized(storeLock) {
            // When nothing is stored, load returns null without clearing anything.
            if (!preferences.contains(KEY_CIPHERTEXT)) return null
            return runCatching {
                val ciphertext = Base64.decode(requireNotNull(preferences.getString(KEY_CIPHERTEXT, null)), Base64.NO_WRAP)
                val iv = Base64.decode(requireNotNull(preferences.getString(KEY_INITIALIZATION_VECTOR, null)), Base64.NO_WRAP)
                // A missing expiry reads as 0. If remainingSeconds then gives null, requireNotNull
                // throws and the store is wiped.
                val expiresAtMillis = preferences.getLong(KEY_EXPIRES_AT_MILLIS, 0L)
                val expiresIn = requireNotNull(YandexTokenLifetime.remainingSeconds(nowMillis, expiresAtMillis))
                val cipher = Cipher.getInstance(TRANSFORMATION)
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    getOrCreateSecretKey(),
                    GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv),
                )
                val value = String(cipher.doFinal(ciphertext), Charsets.UTF_8)
                require(value.isNotBlank())
                YandexAuthToken(value = value, expiresIn = expiresIn)
            }.getOrElse {
                clear()
                null
            }
        }

    /**
     * Erases every entry in this preferences file and deletes the key. It returns true if either
     * step succeeded and bumps the counter even when both fail.
     */
    fun clear(): Boolean = synchronized(storeLock) {
        val preferencesCleared = preferences.edit().clear().commit()
        val keyCleared = runCatching {
            val keyStore = androidKeyStore()
            if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS)
            true
        }.getOrDefault(false)
        changes.update { it + 1 }
        preferencesCleared || keyCleared
    }

    /**
     * Clears only if the stored token still equals the rejected value, so a token saved after the
     * rejection survives.
     */
    fun clearRejectedToken(expectedValue: String) {
        synchronized(storeLock) {
            if (load()?.value == expectedValue) clear()
        }
    }

    /**
     * Creates the key on first use or after clear has deleted it. Any ciphertext left from an
     * older key then fails decryption in load.
     */
    private fun getOrCreateSecretKey(): SecretKey {
        val key = androidKeyStore().getKey(KEY_ALIAS, null)
        if (key is SecretKey) return key

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return keyGenerator.generateKey()
    }

    /**
     * The AndroidKeyStore instance must be loaded, here with a null parameter, before its entries
     * can be read.
     */
    private fun androidKeyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }

    companion object {
        const val PREFERENCES_NAME = "yandex_oauth_secure_store"
        const val KEY_CIPHERTEXT = "ciphertext"
        const val KEY_INITIALIZATION_VECTOR = "initialization_vector"
        const val KEY_EXPIRES_AT_MILLIS = "expires_at_millis"
        const val KEY_ALIAS = "calendarapp_yandex_oauth_token"
        const val ANDROID_KEY_STORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_TAG_LENGTH_BITS = 128
        private val storeLock = Any()
        private val changes = MutableStateFlow(0L)
        val revisions: StateFlow<Long> = changes.asStateFlow()
    }
}
