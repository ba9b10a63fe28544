package com.example.calendarapp.core.data.sync

/** Maps sync keys to sections and keeps excluded sections out of publication and apply. */
object SyncSections {
    fun section(key: String): SyncSection {
        val parts = SyncKeys.parts(key)
        return when (parts[0]) {
            "task", "taskList" -> SyncSection.Tasks
            "setting" -> if (parts[1] == "appearance") SyncSection.Appearance else SyncSection.Settings
            "holiday" -> SyncSection.Settings
            else -> SyncSection.Calendars
        }
    }

    fun included(key: String, excluded: Set<SyncSection>): Boolean = section(key) !in excluded

    /** Records local data of included sections; excluded keys keep their last materialized value. */
    internal fun capture(replica: SyncReplica, current: Map<String, String>, excluded: Set<SyncSection>): SyncReplica {
        val published = current.filterKeys { included(it, excluded) } +
            replica.materialized.filterKeys { !included(it, excluded) }
        return SyncDocumentEngine.reconcile(replica, published)
    }

    /** Local data after apply: the document's values for included sections, current data for the rest. */
    fun target(document: SyncDocument, current: Map<String, String>, excluded: Set<SyncSection>): Map<String, String> =
        (SyncDocumentEngine.visible(document).filterKeys { included(it, excluded) } +
            current.filterKeys { !included(it, excluded) }).toSortedMap()
}
