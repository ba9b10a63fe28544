/*
 * Holds a list of sync conflicts and, keyed by reviewKey, the id of the variant chosen for each.
 * choose returns a copy with one more choice, and refresh swaps in a new conflict list.
 * validateChoices checks that every conflict has a choice and that no choice contradicts another.
 */
package com.example.calendarapp.core.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class SyncReviewDraft(
    val conflicts: List<CloudSyncConflict>,
    val choices: Map<String, String> = emptyMap()
) {
    val complete: Boolean
        get() = conflicts.all { choices[it.reviewKey] != null }

    fun validateChoices() {
        require(complete) { "Выберите актуальный вариант в каждой строке." }
        conflicts.forEach { conflict ->
            val choice = conflict.variants.single { it.id == choices[conflict.reviewKey] }.value
            if (choice != null) return@forEach
            // A deleted parent must not keep any of its nested conflicting entries.
            val nestedKept = conflicts.any {
                // A conflict is nested here when SyncKeys.parent of its key equals the deleted
                // conflict's key.
                SyncKeys.parent(it.key) == conflict.key &&
                    it.variants.single { variant -> variant.id == choices[it.reviewKey] }.value != null
            }
            require(!nestedKept) {
                "Нельзя одновременно удалить календарь или список и сохранить спорную запись внутри него. Измените один из выборов."
            }
        }
    }

    fun choose(conflict: CloudSyncConflict, variant: CloudSyncVariant): SyncReviewDraft {
        // Conflicts are matched by data class equality, so a stale copy with changed fields is
        // rejected.
        require(conflict in conflicts && variant in conflict.variants)
        return copy(choices = choices + (conflict.reviewKey to variant.id))
    }

    fun refresh(current: List<CloudSyncConflict>): SyncReviewDraft {
        // A choice is kept only if its conflict reappears with identical operationIds; a conflict
        // whose operations changed must be picked again.
        val stable = conflicts.filter { old ->
            current.any { it.reviewKey == old.reviewKey && it.operationIds == old.operationIds }
        }
        return SyncReviewDraft(
            conflicts = current,
            choices = choices.filterKeys { key -> stable.any { it.reviewKey == key } }
        )
    }
}
