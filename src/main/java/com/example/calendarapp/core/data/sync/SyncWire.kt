/*
 * Turns a SyncPacket into the bytes of a cloud copy and back, using one of two JSON envelopes told
 * apart by a top-level protocol field: 1 for password-encrypted and 2 for plain. encode picks the
 * envelope by whether a password is given. decode and decodeArchive share decodePacket, which
 * unwraps the envelope and then checks account, group, id and document. Only decode also compares
 * the id with the expected one.
 */
package com.example.calendarapp.core.data.sync

import com.example.calendarapp.core.data.backup.BackupArchiveCrypto
import java.security.GeneralSecurityException
import java.util.Base64
import kotlin.text.Charsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object SyncWire {
    /**
     * Cap for a whole wire file, also used for HTTP responses; Base64 turns 16 MiB of ciphertext
     * into about 21.3 MiB, which fits under it.
     */
    const val MAX_BYTES = 32 * 1024 * 1024
    /**
     * Writing defaults keeps the envelope protocol in the JSON that isPasswordProtected reads.
     */
    private val json = Json { encodeDefaults = true }
    /**
     * Accepts only lowercase hex in the 8-4-4-4-12 layout.
     */
    private val idPattern = Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")

    fun encode(packet: SyncPacket, password: String?): ByteArray {
        if (password == null) {
            val plainBytes = json.encodeToString(PlainSyncEnvelope.serializer(), PlainSyncEnvelope(packet = packet)).toByteArray(Charsets.UTF_8)
            require(plainBytes.size <= 16 * 1024 * 1024) { "Объём данных слишком большой для синхронизации." }
            return plainBytes
        }
        // Eight spaces pass the length test but fail isNotBlank.
        require(password.length >= 8 && password.isNotBlank()) { "Пароль синхронизации должен содержать хотя бы 8 символов." }
        // For group "S1" the packet is written through LegacySyncPacket, which is built from only
        // protocol, id, account, parents, device, createdAt and document.
        val packetBytes = if (packet.group == "S1") {
            json.encodeToString(
                LegacySyncPacket.serializer(),
                LegacySyncPacket(packet.protocol, packet.id, packet.account, packet.parents, packet.device, packet.createdAt, packet.document),
            ).toByteArray(Charsets.UTF_8)
        } else {
            json.encodeToString(SyncPacket.serializer(), packet).toByteArray(Charsets.UTF_8)
        }
        require(packetBytes.size <= 16 * 1024 * 1024) { "Объём данных слишком большой для синхронизации." }
        val encrypted = BackupArchiveCrypto.encrypt(packetBytes, password)
        return json.encodeToString(
            SyncEnvelope.serializer(),
            SyncEnvelope(encryption = encrypted.info, ciphertext = Base64.getEncoder().encodeToString(encrypted.bytes)),
        ).toByteArray(Charsets.UTF_8)
    }

    fun decode(bytes: ByteArray, password: String?, expectedId: String, account: String, group: String = "S1"): SyncPacket {
        val packet = decodePacket(bytes, password, account, group)
        if (packet.id != expectedId) throw IllegalArgumentException("Имя файла облачной копии не совпадает с её содержимым.")
        return packet
    }

    fun decodeArchive(bytes: ByteArray, password: String?, account: String, group: String = "S1"): SyncPacket =
        decodePacket(bytes, password, account, group)

    fun isPasswordProtected(bytes: ByteArray): Boolean {
        // A missing protocol key makes getValue throw, and an unknown value throws
        // IllegalStateException through error.
        require(bytes.size in 1..MAX_BYTES) { "Неверный размер облачной копии." }
        val text = bytes.toString(Charsets.UTF_8)
        val root = json.parseToJsonElement(text).jsonObject
        return when (root.getValue("protocol").jsonPrimitive.int) {
            1 -> true
            2 -> false
            else -> error("Неподдерживаемый формат облачной копии.")
        }
    }

    private fun decodePacket(bytes: ByteArray, password: String?, account: String, group: String): SyncPacket {
        val packet = if (isPasswordProtected(bytes)) {
            requireNotNull(password) { "Для этой синхронизации нужен пароль." }
            val envelope = json.decodeFromString<SyncEnvelope>(bytes.toString(Charsets.UTF_8))
            // Only fixed parameters are accepted: 120000 iterations, a 16-byte salt and a 12-byte
            // IV.
            require(envelope.protocol == 1 && envelope.encryption.iterations == 120_000)
            require(Base64.getDecoder().decode(envelope.encryption.saltBase64).size == 16)
            require(Base64.getDecoder().decode(envelope.encryption.ivBase64).size == 12)
            // Only GeneralSecurityException becomes the password message; bad JSON after
            // decryption propagates unchanged.
            try {
                val packetBytes = BackupArchiveCrypto.decrypt(Base64.getDecoder().decode(envelope.ciphertext), envelope.encryption, password)
                json.decodeFromString<SyncPacket>(packetBytes.toString(Charsets.UTF_8))
            } catch (throwable: GeneralSecurityException) {
                throw IllegalArgumentException("Не удалось открыть облачную копию. Проверьте пароль синхронизации.", throwable)
            }
        } else {
            require(password == null) { "Эта синхронизация создана без отдельного пароля." }
            val envelope = json.decodeFromString<PlainSyncEnvelope>(bytes.toString(Charsets.UTF_8))
            require(envelope.protocol == 2)
            envelope.packet
        }
        // The packet protocol must be 1 even inside a protocol 2 plain envelope.
        require(packet.protocol == 1 && packet.account == account && packet.group == group) {
            "Облачная копия принадлежит другой синхронизации или аккаунту."
        }
        // Rejects a blank device, more than 1000 parents and a packet listing itself as a parent.
        require(idPattern.matches(packet.id) && packet.device.isNotBlank() && packet.parents.size <= 1_000 && packet.id !in packet.parents)
        SyncDocumentEngine.validate(packet.document)
        return packet
    }
}
