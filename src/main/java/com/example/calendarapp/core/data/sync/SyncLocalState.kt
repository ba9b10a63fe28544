package com.example.calendarapp.core.data.sync

import kotlinx.serialization.Serializable

/**
 * Per-device, local-only sync bookkeeping.
 */
@Serializable
data class SyncLocalState(
    val schema: Int = 1,
    val enabled: Boolean = false,
    val account: String? = null,
    val passwordProtected: Boolean = true,
    val replica: SyncReplica = SyncReplica(),
    /** Teams handled (applied or ignored) by this device. */
    val received: Set<String> = emptySet(),
    /** This device's own chain heads. */
    val heads: Set<String> = emptySet(),
    /** Replica fingerprint of the last published local views. */
    val publishedHash: String? = null,
    /** Replica fingerprint backed by a merged team. */
    val appliedHash: String? = null,
    /** Crash reconciler: an in-flight publication's predecessor fact. */
    val pendingUpload: SyncPendingUpload? = null,
    /** Crash reconciler: a merged team pending local view application. */
    val pendingApply: Map<String, String>? = null,
    /** Last confirmed successful mailbox poll, epoch ms. */
    val lastSuccess: Long? = null,
    /** Consecutive recoverable check failures. */
    val consecutiveFailures: Int = 0,
    /** Opt-out sections, excluded from publication and merge. */
    val excludedSections: Set<SyncSection> = emptySet(),
    /** Set when the views must be re-derived locally after a section change. */
    val pendingSectionRefresh: Boolean = false,
    /** The group folder this account mirrors, recorded at group creation. */
    val groupName: String? = null,
    /** Epoch ms when the group was created. */
    val groupCreatedAt: Long? = null,
    /** The folder-layout flavour this device is processing; null when unset. */
    val rootFolder: Boolean? = null,
)
