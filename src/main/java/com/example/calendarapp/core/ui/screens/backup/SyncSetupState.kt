/*
 * Holds the sync setup choice as an immutable value whose revision grows with each new choice or
 * change. Creation and sync results carry the revision they started at, and are ignored once the
 * state has moved on.
 */
package com.example.calendarapp.core.ui.screens.backup

import com.example.calendarapp.core.data.sync.SyncGroupInfo

data class SyncSetupState(
    val choice: SyncSetupChoice = SyncSetupChoice.Unselected,
    val revision: Long = 0L,
    private val completedRevision: Long? = null
) {
    val selectedGroup: SyncGroupInfo? get() = (choice as? SyncSetupChoice.Existing)?.group
    val addingNew: Boolean get() = choice == SyncSetupChoice.New
    // Complete only once the selected group has been synced at the current revision.
    val complete: Boolean get() = selectedGroup != null && completedRevision == revision

    fun select(group: SyncGroupInfo) = SyncSetupState(SyncSetupChoice.Existing(group), revision + 1)
    fun newHistory() = SyncSetupState(SyncSetupChoice.New, revision + 1)
    fun clear() = SyncSetupState(revision = revision + 1)
    /**
     * Keeps the choice but drops completion, so the selected group must sync again at the new
     * revision.
     */
    fun changed() = copy(revision = revision + 1, completedRevision = null)

    fun restore(group: SyncGroupInfo?, completed: Boolean): SyncSetupState {
        if (group == null) return clear()
        return select(group).let { if (completed) it.copy(completedRevision = it.revision) else it }
    }

    fun created(group: SyncGroupInfo, requestRevision: Long): SyncSetupState {
        // Only a still-pending New choice adopts the created group; revision is kept, so a later
        // synced call with that revision completes it.
        if (!(addingNew && revision == requestRevision)) return this
        return copy(choice = SyncSetupChoice.Existing(group))
    }

    fun synced(groupId: String, requestRevision: Long): SyncSetupState {
        return if (selectedGroup?.id == groupId && revision == requestRevision) {
            copy(completedRevision = revision)
        } else this
    }
}
