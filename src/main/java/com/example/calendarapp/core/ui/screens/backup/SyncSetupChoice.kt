/*
 * Models the sync setup pick: nothing chosen yet, an existing sync group, or a new history to
 * create.
 */
package com.example.calendarapp.core.ui.screens.backup

import com.example.calendarapp.core.data.sync.SyncGroupInfo

sealed interface SyncSetupChoice {
    data object Unselected : SyncSetupChoice

    data class Existing(val group: SyncGroupInfo) : SyncSetupChoice

    data object New : SyncSetupChoice
}
