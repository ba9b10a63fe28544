/*
 * Encrypts and decrypts backup payloads with AES-GCM, using a key derived from a password through
 * PBKDF2 with HMAC-SHA256. encrypt draws a fresh salt and IV, derives a 256-bit key and returns
 * the ciphertext together with the parameters that decrypt later reads back. decrypt checks the
 * recorded algorithm and KDF names before rebuilding the key from the stored salt, IV and
 * iteration count.
 */
package com.example.calendarapp.core.data.backup

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object BackupArchiveCrypto {
    const val ENCRYPTED_PAYLOAD_PATH = "encrypted/payload.bin"
    const val CRYPTO_PATH = "crypto.json"

    private const val ALGORITHM = "AES/GCM/NoPadding"
    private const val KDF = "PBKDF2WithHmacSHA256"
    private const val ITERATIONS = 120_000
    private const val KEY_BITS = 256
    private const val TAG_BITS = 128
    private const val IV_BYTES = 12
    private const val SALT_BYTES = 16

    private val secureRandom = SecureRandom()

    fun encrypt(payload: ByteArray, password: String): BackupEncryptedPayload {
        // A new random salt and IV on every call, so repeated backups with one password do not
        // reuse a key and IV.
        val salt = ByteArray(SALT_BYTES).apply { secureRandom.nextBytes(this) }
        val iv = ByteArray(IV_BYTES).apply { secureRandom.nextBytes(this) }
        val key = deriveKey(password, salt, ITERATIONS)
        val cipher = Cipher.getInstance(ALGORITHM)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        val info = BackupEncryptionInfo(
            ALGORITHM,
            KDF,
            ITERATIONS,
            salt.toBase64(),
            iv.toBase64(),
            ENCRYPTED_PAYLOAD_PATH
        )
        // The 128-bit authentication tag is appended to the ciphertext that doFinal returns.
        return BackupEncryptedPayload(info, cipher.doFinal(payload))
    }

    fun decrypt(
        encryptedBytes: ByteArray,
        info: BackupEncryptionInfo,
        password: String
    ): ByteArray {
        require(info.algorithm == ALGORITHM) { "Неподдерживаемый алгоритм шифрования." }
        require(info.kdf == KDF) { "Неподдерживаемый способ получения ключа." }
        val salt = info.saltBase64.fromBase64()
        val iv = info.ivBase64.fromBase64()
        // Uses the stored iteration count rather than ITERATIONS, so archives written with a
        // different count still decrypt.
        val key = deriveKey(password, salt, info.iterations)
        val cipher = Cipher.getInstance(ALGORITHM)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        // A wrong password or altered bytes fail tag verification here and throw.
        return cipher.doFinal(encryptedBytes)
    }

    private fun deriveKey(password: String, salt: ByteArray, iterations: Int): SecretKeySpec {
        // Counts below 1 are raised to 1, because PBEKeySpec rejects non-positive iteration
        // counts.
        val spec = PBEKeySpec(password.toCharArray(), salt, iterations.coerceAtLeast(1), KEY_BITS)
        val secret = SecretKeyFactory.getInstance(KDF).generateSecret(spec)
        return SecretKeySpec(secret.encoded, "AES")
    }

    private fun ByteArray.toBase64(): String = Base64.getEncoder().encodeToString(this)

    private fun String.fromBase64(): ByteArray = Base64.getDecoder().decode(this)
}
