/*
 * Hashes a file's bytes with SHA-256, reading 32 KiB at a time, and returns the digest as 64
 * lowercase hex characters.
 */
@file:JvmName("RollingBackupStoreKt")

package com.example.calendarapp.core.data.backup

import java.io.File
import java.security.MessageDigest

fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(32 * 1024)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            digest.update(buffer, 0, count)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}
