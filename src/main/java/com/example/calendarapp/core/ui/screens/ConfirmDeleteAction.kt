/*
 * Deletes the confirmed dish from storage under week id "base", clears the pending-delete state,
 * then reloads the shared dish list. Callers must run it from a coroutine.
 */
package com.example.calendarapp.core.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.example.calendarapp.core.data.CalendarDataStorage

import kotlinx.coroutines.CoroutineScope

internal class ConfirmDeleteAction(
    private val context: Context,
    private val toDelete: CookingDish,
    private val pendingDelete: MutableState<CookingDish?>,
    private val scope: CoroutineScope,
    private val dishes: SnapshotStateList<CookingDish>,
) {
    suspend operator fun invoke() {
        val weekId = "base"
        CalendarDataStorage.deleteCookingRecipe(context, weekId, toDelete.id)
        // Cleared only after the delete call returns, so a thrown error leaves the dish pending.
        pendingDelete.value = null
        reloadCookingDishes(scope, context, dishes)
    }
}
