/*
 * Click handler for taking the displayed cloud variant of a sync conflict. It runs
 * CloudSyncManager.chooseReview in a coroutine on the given scope, and any exception's message
 * lands in the shared message state.
 */
package com.example.calendarapp.core.ui.screens.backup

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.sync.CloudSyncConflict
import com.example.calendarapp.core.data.sync.CloudSyncManager
import com.example.calendarapp.core.data.sync.CloudSyncVariant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Picks the cloud variant on screen; a failure shows as the message. */
internal class SyncChoiceSelectOther(
    private val variant: CloudSyncVariant?,
    private val scope: CoroutineScope,
    private val context: Context,
    private val conflict: CloudSyncConflict,
    private val messageState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // With no variant on screen the click is ignored.
        val chosen = variant ?: return
        scope.launch {
            // An exception without a message leaves the state null.
            runCatching { CloudSyncManager.chooseReview(context, conflict, chosen) }
                .onFailure { messageState.value = it.message }
        }
    }
}
