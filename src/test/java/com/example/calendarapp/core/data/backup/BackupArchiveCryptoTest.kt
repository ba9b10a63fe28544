package com.example.calendarapp.core.data.backup

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import javax.crypto.AEADBadTagException

class BackupArchiveCryptoTest {
    private val payload = "{\"calendars\":[1,2,3]}".toByteArray()

    @Test
    fun encryptedPayloadDecryptsWithItsPassword() {
        val encrypted = BackupArchiveCrypto.encrypt(payload, "secret")
        assertArrayEquals(payload, BackupArchiveCrypto.decrypt(encrypted.bytes, encrypted.info, "secret"))
    }

    @Test
    fun wrongPasswordIsRefused() {
        val encrypted = BackupArchiveCrypto.encrypt(payload, "secret")
        assertThrows(AEADBadTagException::class.java) {
            BackupArchiveCrypto.decrypt(encrypted.bytes, encrypted.info, "other")
        }
    }
}
