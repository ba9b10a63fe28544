package com.example.calendarapp.core.data.sync

/** Brings the chosen sections back to a daily copy as new local changes that win over the current ones. */
object SyncHistoryRestore {
    internal fun restore(local: SyncReplica, remote: SyncDocument, sections: Set<SyncSection>): SyncReplica {
        val current = SyncDocumentEngine.visible(local.document)
        val restored = current.filterKeys { SyncSections.section(it) !in sections } +
            SyncDocumentEngine.visible(remote).filterKeys { SyncSections.section(it) in sections }
        return SyncDocumentEngine.reconcile(local.copy(materialized = current), restored)
    }
}
