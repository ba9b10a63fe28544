/*
 * Simulates several devices syncing through YandexDiskSyncRemote in group S2 with SyncRunner. Each
 * Phone keeps its values in memory and its sync state in its own temporary SyncLocalStore. A run
 * captures the values, merges them with what other devices uploaded, and applies the result back.
 * Tests cover merging, conflict resolution with a chosen variant, restore from a daily archive,
 * failure on a wrong password or rejected token, group numbering, and excluded sections.
 */
package com.example.calendarapp.core.data.sync

import com.yandex.disk.YandexDiskStandInServer
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CloudSyncTest {
    /**
     * A new server per test instance. Its base URL is set as the calendarapp.yandex.disk.api
     * property before any remote is built.
     */
    private val server = YandexDiskStandInServer().also { System.setProperty("calendarapp.yandex.disk.api", it.baseUrl) }
    private val password = "sync-password"

    /**
     * A device whose data is a plain key-to-JSON map. validate accepts anything, and apply
     * replaces the map.
     */
    private class Phone(var values: Map<String, String>) : SyncLocalData {
        val store = SyncLocalStore(Files.createTempDirectory("sync").toFile())
        override suspend fun capture() = values
        override suspend fun validate(values: Map<String, String>) = Unit
        override suspend fun apply(values: Map<String, String>) { this.values = values }
    }

    private fun key(name: String) = SyncKeys.key("setting", name)
    /**
     * Every remote here uses group S2 and ignores the rejected-token callback.
     */
    private fun remote(token: String = "token") = YandexDiskSyncRemote(token, {}, "S2")

    /**
     * Values are stored as JSON strings, so 1 becomes "\"1\"". The local state starts enabled and
     * bound to the remote's account.
     */
    private fun phone(vararg values: Pair<String, String>) = Phone(values.associate { (k, v) -> key(k) to "\"$v\"" }).also {
        runBlocking { it.store.write(SyncLocalState(enabled = true, account = remote().account())) }
    }

    /**
     * The clock is injected, so a run can be dated a day later.
     */
    private fun sync(phone: Phone, now: Long = System.currentTimeMillis()) =
        runBlocking { SyncRunner(phone.store, phone, remote(), password, "S2", now = { now }).run() }

    @After
    fun stop() = server.close()

    @Test
    fun twoPhonesMergeTheirData() {
        val first = phone("a" to "1")
        val second = phone("b" to "2")
        // The second run of first is needed to pull the value that second uploaded.
        sync(first); sync(second); sync(first)
        val merged = mapOf(key("a") to "\"1\"", key("b") to "\"2\"")
        assertEquals(merged, first.values)
        assertEquals(merged, second.values)
        assertTrue(server.paths().any { it.startsWith("/S2/packets/") })
    }

    @Test
    fun conflictIsResolvedWithTheChosenVariant() {
        val first = phone("a" to "1")
        val second = phone()
        // Both devices start from the same synced state before each edits a.
        sync(first); sync(second)
        first.values = mapOf(key("a") to "\"first\"")
        second.values = mapOf(key("a") to "\"second\"")
        sync(first)
        // second sees a conflict because first already uploaded its own edit of the same key.
        val state = sync(second)
        val conflict = SyncConflictPresentation.conflicts(state.replica).single()
        val chosen = conflict.variants.single { it.value == "\"first\"" }
        // For second, the variant written by first is remote.
        assertTrue(chosen.isLocal.not())
        val resolved = SyncDocumentEngine.resolve(state.replica, conflict.key, conflict.operationIds, chosen.value)
        // The resolved replica is applied locally, and the later runs carry it to first.
        runBlocking { SyncTransaction(second.store, second).apply(state.copy(replica = resolved)) }
        sync(second); val last = sync(first)
        assertEquals(mapOf(key("a") to "\"first\""), first.values)
        assertEquals(first.values, second.values)
        // After both runs no conflict is left.
        assertTrue(SyncDocumentEngine.conflicts(last.replica.document).isEmpty())
    }

    @Test
    fun historyRestoreBringsBackTheDailyCopy() {
        val first = phone("a" to "old")
        val second = phone()
        sync(first)
        // A run on the next day keeps today's last copy as the daily archive.
        val tomorrow = System.currentTimeMillis() + 86_400_000L
        sync(first, tomorrow)
        first.values = mapOf(key("a") to "\"new\"")
        sync(first, tomorrow)
        // Exactly one daily archive date exists.
        val date = runBlocking { remote().archiveDates() }.single()
        // The archive is decoded with the sync password and the account and group it was made for.
        val archive = SyncWire.decodeArchive(runBlocking { remote().getArchive(date) }!!, password, runBlocking { remote().account() }, "S2")
        val state = first.store.read()
        // Only the Settings section is restored from the archive's document.
        val restored = SyncHistoryRestore.restore(state.replica, archive.document, setOf(SyncSection.Settings))
        runBlocking { SyncTransaction(first.store, first).apply(state.copy(replica = restored)) }
        // Both devices then sync, so the old value spreads to second.
        sync(first, tomorrow); sync(second, tomorrow)
        assertEquals(mapOf(key("a") to "\"old\""), first.values)
        assertEquals(first.values, second.values)
    }

    @Test
    fun wrongPasswordOrRejectedTokenStopsTheRun() {
        val first = phone("a" to "1")
        val second = phone("b" to "2")
        sync(first)
        // A different password on second fails with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { SyncRunner(second.store, second, remote(), "other-password", "S2").run() }
        }
        // The failed run leaves second's local values as they were.
        assertEquals(mapOf(key("b") to "\"2\""), second.values)
        var rejected = false
        server.rejectedTokens += "expired"
        // An expired token throws SyncHttpException and calls the callback given to the remote.
        assertThrows(SyncHttpException::class.java) { runBlocking { YandexDiskSyncRemote("expired", { rejected = true }, "S2").account() } }
        assertTrue(rejected)
    }

    @Test
    fun groupsAreListedWithTheirProfilesAndNumberedInTurn() = runBlocking {
        val account = remote()
        // Numbering starts at S1, although this remote is itself bound to S2.
        assertEquals("S1", account.reserveNextGroup())
        val group = account.reserveNextGroup()
        // Stores a profile for the reserved group, with created time 1.
        YandexDiskSyncRemote("token", {}, group).putProfile(SyncGroupProfile(group, "Семья", true, 1L, true))
        val listed = account.listGroups()
        assertEquals(listOf("S1", "S2"), listed.map { it.id })
        assertEquals("Семья" to 1L, listed[1].name to listed[1].createdAt)
        // The next reservation continues after both listed groups.
        assertEquals("S3", account.reserveNextGroup())
    }

    @Test
    fun excludedSectionIsNeitherSentNorOverwritten() {
        val first = phone("appearance" to "dark", "x" to "1")
        // first excludes the Appearance section before its first run.
        runBlocking { first.store.write(first.store.read().copy(excludedSections = setOf(SyncSection.Appearance))) }
        val second = phone("appearance" to "light")
        sync(first); sync(second); sync(first)
        assertEquals(mapOf(key("appearance") to "\"dark\"", key("x") to "\"1\""), first.values)
        // first keeps dark and second keeps light, while x still reaches second.
        assertEquals(mapOf(key("appearance") to "\"light\"", key("x") to "\"1\""), second.values)
    }
}
