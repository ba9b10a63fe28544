/*
 * Runs one synchronization pass between the local calendar state and a cloud folder of encoded
 * packets. run checks the account, finishes any upload staged by an interrupted pass, downloads
 * and decodes every cloud packet not yet received, merges them into the local replica, and
 * publishes a new packet when the merged document differs from what the cloud already holds. Each
 * local read or write happens inside BackupDataCoordinator.exclusive and rechecks that sync is
 * enabled for the same account, so a settings change during network calls stops the pass.
 * Afterwards it archives the previous day and prunes old packets and archives.
 */
package com.example.calendarapp.core.data.sync

import com.example.calendarapp.core.data.backup.BackupDataCoordinator
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

/**
 * mayApply is consulted only after all downloads, just before merging; when it returns false the
 * pass throws SyncApplyDeferredException and leaves local state untouched.
 */
class SyncRunner(
    private val store: SyncLocalStore,
    private val data: SyncLocalData,
    private val remote: SyncRemote,
    private val password: String?,
    private val group: String = "S1",
    private val onProgress: (SyncProgress) -> Unit = {},
    private val now: () -> Long = System::currentTimeMillis,
    private val zoneId: ZoneId = ZoneId.systemDefault(),
    private val mayApply: () -> Boolean = { true }
) {
    // capture reads the combined local state and apply writes a merged one back; both are called
    // only under the exclusive lock.
    private val transaction = SyncTransaction(store, data)

    // Returns the final stored state, stamped with lastSuccess; any failed check or require aborts
    // the pass by throwing.
    suspend fun run(): SyncLocalState {
        onProgress(SyncProgress(SyncStage.Account))
        val account = remote.account()
        onProgress(SyncProgress(SyncStage.Local))
        var local = BackupDataCoordinator.exclusive {
            transaction.capture().also { state ->
                check(state.enabled && state.account == account) {
                    "Синхронизация остановлена: проверьте включение и аккаунт Яндекса."
                }
            }
        }
        // Finish an upload left over from an interrupted run before pulling new history.
        local.pendingUpload?.let { pending ->
            val bytes = store.uploadFile().readBytes()
            // The staged bytes must still match the hash recorded when they were staged, otherwise
            // the pass stops rather than publishing a damaged file.
            check(SyncLocalStore.sha256(bytes) == pending.hash) {
                "Повреждён файл ожидающей отправки."
            }
            publish(pending, bytes, account)
            // Re-read because publish has just written new received ids and heads.
            local = BackupDataCoordinator.exclusive { store.read() }
        }
        onProgress(SyncProgress(SyncStage.Cloud))
        val cloudFiles = remote.list()
        val cloudBytes = cloudFiles.sumOf { it.size }
        // Caps the history at 1000 files and 268,435,456 bytes (256 MiB) before anything is
        // downloaded or merged.
        require(
            cloudFiles.size <= 1000 &&
                cloudBytes <= 268_435_456L
        ) {
            "История синхронизации слишком велика для безопасного объединения перед ротацией. Данные телефона сохранены."
        }
        val packets = mutableListOf<SyncPacket>()
        // Duplicate listings are dropped and packets are fetched and merged in ascending id order.
        val unique = cloudFiles.distinctBy { it.id }.sortedBy { it.id }
        onProgress(
            SyncProgress(
                SyncStage.Download,
                0,
                unique.count { it.id !in local.received }
            )
        )
        var processed = 0
        unique.forEach { item ->
            require(item.size in 1L..33_554_432L)
            if (item.id !in local.received) {
                packets += SyncWire.decode(
                    remote.get(item.id) ?: throw SyncHttpException(404),
                    password,
                    item.id,
                    account,
                    group
                )
                onProgress(SyncProgress(SyncStage.Download, ++processed, unique.count { it.id !in local.received }))
            }
        }
        // Archiving runs before the merge, using the same listing that was downloaded.
        archivePreviousDay(cloudFiles, account)
        onProgress(SyncProgress(SyncStage.Merge))
        var result = BackupDataCoordinator.exclusive {
            if (!mayApply()) throw SyncApplyDeferredException()
            val current = transaction.capture().also {
                check(it.enabled && it.account == account)
            }
            var replica = current.replica
            packets.forEach { replica = SyncDocumentEngine.receive(replica, it.document) }
            val ids = packets.map(SyncPacket::id).toSet()
            val cloudIds = cloudFiles.map(SyncRemoteFile::id).toSet()
            val parents = packets.flatMap(SyncPacket::parents).toSet()
            // Heads keep only old heads still in the cloud, add new ids, then drop any id a new
            // packet names as parent; with heads {a, b}, cloud {a}, and new packet c whose parent
            // is a, the result is {c}. An empty cloud clears publishedHash so the document is
            // uploaded again.
            val initial = current.copy(
                replica = replica,
                received = current.received + ids,
                heads = (current.heads.intersect(cloudIds) + ids) - parents,
                publishedHash = current.publishedHash.takeIf { cloudFiles.isNotEmpty() }
            )
            val remoteHash = SyncLocalStore.documentHash(replica.document)
            // The merged document is already in the cloud if some downloaded packet carries it unchanged.
            val confirmed = initial.takeIf {
                packets.any { remotePacket ->
                    SyncLocalStore.documentHash(remotePacket.document) == remoteHash
                }
            }?.copy(publishedHash = remoteHash) ?: initial
            transaction.apply(confirmed)
        }
        val mergedHash = SyncLocalStore.documentHash(result.replica.document)
        // Uploads only when the merged document is not already known to be published.
        if (mergedHash != result.publishedHash) {
            onProgress(SyncProgress(SyncStage.Upload))
            val id = UUID.randomUUID().toString()
            val packet = SyncPacket(
                id = id,
                account = account,
                parents = result.heads,
                device = result.replica.device,
                createdAt = now(),
                document = result.replica.document,
                group = group
            )
            val bytes = SyncWire.encode(packet, password)
            // The upload is staged and recorded as pendingUpload before any network call, so a
            // pass interrupted during put resumes it at the start of the next run.
            val pending = BackupDataCoordinator.exclusive {
                val current = store.read()
                check(current.enabled && current.account == account)
                store.stageUpload(id, bytes, mergedHash).also {
                    store.write(current.copy(pendingUpload = it))
                }
            }
            publish(pending, bytes, account)
        }
        cleanupHistory(account)
        onProgress(SyncProgress(SyncStage.Finish))
        // lastSuccess is stamped only after upload and cleanup have both completed.
        result = BackupDataCoordinator.exclusive {
            val current = store.read()
            check(current.enabled && current.account == account)
            current.copy(lastSuccess = now()).also(store::write)
        }
        return result
    }

    private suspend fun archivePreviousDay(files: List<SyncRemoteFile>, account: String) {
        val date = SyncHistoryPolicy.previousDate(now(), zoneId)
        // When yesterday's archive already exists and can be fetched, decoding it is the only work
        // done.
        if (date in remote.archiveDates()) {
            remote.getArchive(date)?.let {
                SyncWire.decodeArchive(it, password, account, group)
                return
            }
        }
        // Otherwise the chosen source packet is decoded before its raw bytes are stored as the
        // archive, and the stored copy is decoded again.
        val source = SyncHistoryPolicy.archiveSource(files, now(), zoneId) ?: return
        onProgress(SyncProgress(SyncStage.Archive))
        val sourceBytes = remote.get(source.id) ?: throw SyncHttpException(404)
        SyncWire.decode(sourceBytes, password, source.id, account, group)
        val archiveBytes = remote.putArchive(date, sourceBytes)
        SyncWire.decodeArchive(archiveBytes, password, account, group)
    }

    private suspend fun cleanupHistory(account: String) {
        onProgress(SyncProgress(SyncStage.Cleanup))
        val cloud = remote.list()
        val received = BackupDataCoordinator.exclusive { store.read().received }
        // Only packets already merged locally are deleted, so history that has not been received
        // stays in the cloud.
        val deleted = SyncHistoryPolicy.activeToDelete(cloud)
            .filter { it.id in received }
        deleted.forEach { remote.delete(it.id) }
        val retained = cloud.map(SyncRemoteFile::id).toSet() - deleted.map(SyncRemoteFile::id).toSet()
        BackupDataCoordinator.exclusive {
            val current = store.read()
            // Heads that point at deleted files are removed so future packets do not name them as
            // parents.
            store.write(current.copy(heads = current.heads.intersect(retained)))
        }
        val archives = remote.archiveDates()
        // Up to 10 archives are kept without any pruning.
        if (archives.size <= 10) return
        // Only archives that can still be read and decoded count as kept copies.
        val verified = archives.sortedDescending().mapNotNull { date ->
            remote.getArchive(date)?.let {
                SyncWire.decodeArchive(it, password, account, group)
                date
            }
        }.toSet()
        SyncHistoryPolicy.archivesToDelete(verified).forEach { remote.deleteArchive(it) }
    }

    // Puts the bytes, reads them back, and requires the same hash and a successful decode before
    // committing. The commit happens only if pendingUpload is still this upload; it then swaps the
    // packet's parents in heads for its id, so heads {a} with parent a becomes {id}, and it
    // records the document hash as published.
    private suspend fun publish(
        pending: SyncPendingUpload,
        bytes: ByteArray,
        account: String
    ) {
        onProgress(SyncProgress(SyncStage.Upload))
        remote.put(pending.id, bytes)
        onProgress(SyncProgress(SyncStage.Verify))
        val confirmed = remote.get(pending.id) ?: throw SyncHttpException(404)
        check(SyncLocalStore.sha256(confirmed) == pending.hash) {
            "Облачная копия ещё не подтверждена. Отправка будет проверена повторно."
        }
        SyncWire.decode(confirmed, password, pending.id, account, group)
        BackupDataCoordinator.exclusive {
            val current = store.read()
            check(current.account == account && current.pendingUpload == pending)
            val packet = SyncWire.decode(bytes, password, pending.id, account, group)
            store.write(
                current.copy(
                    received = current.received + pending.id,
                    heads = (current.heads - packet.parents.toSet()) + pending.id,
                    publishedHash = pending.documentHash,
                    pendingUpload = null
                )
            )
        }
    }
}
