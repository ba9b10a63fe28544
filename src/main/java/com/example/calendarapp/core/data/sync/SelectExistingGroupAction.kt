/*
 * Joins an existing sync group. It validates the id, checks access with the optional password,
 * then activates the group with its name, creation time and root folder. Any Exception goes to
 * handleError and gives false.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context

internal suspend fun selectExistingGroupWork(group: SyncGroupInfo, context: Context, password: String?): Boolean {
    return try {
        SyncGroupLocal.validate(group.id)
        val remote = CloudSyncManager.verifyGroupAccess(context, password, group.id, true)
        CloudSyncManager.activateGroup(context, group.id, remote, password, groupName = group.name, groupCreatedAt = group.createdAt, rootFolder = group.rootFolder)
        true
    } catch (error: Exception) { CloudSyncManager.handleError(error); false }
}
