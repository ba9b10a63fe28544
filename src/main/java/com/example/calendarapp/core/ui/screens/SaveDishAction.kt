/*
 * Saves a draft dish under the given id. It copies the draft with that id, converts it to a DTO
 * and upserts it under week id "base". It then closes the overlay, clears the editing id and
 * reloads the list.
 */
package com.example.calendarapp.core.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.example.calendarapp.core.data.CalendarDataStorage

import kotlinx.coroutines.CoroutineScope

internal class SaveDishAction(
    private val draft: CookingDish,
    private val id: String,
    private val context: Context,
    private val showAddOverlay: MutableState<Boolean>,
    private val editingDishId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val dishes: SnapshotStateList<CookingDish>,
) {
    suspend operator fun invoke() {
        val finalDish = draft.copy(id = id)
        val dto = finalDish.toDto()
        val weekId = "base"
        CalendarDataStorage.upsertCookingRecipe(context, dto, weekId)
        // Reached only if the upsert returns, so a failure keeps the overlay open with its editing
        // id.
        showAddOverlay.value = false
        editingDishId.value = null
        reloadCookingDishes(scope, context, dishes)
    }
}
