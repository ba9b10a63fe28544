/*
 * Builds the row for one lazy-list item. It looks up the dish by index and checks whether the
 * dish's type label equals the active filter. It then wires four click actions, each of which
 * writes to the shared state holders passed in.
 */
package com.example.calendarapp.core.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DishItemContent(
    private val items: List<CookingDish>,
    private val activeFilter: MutableState<String?>,
    private val viewingDishId: MutableState<String?>,
    private val showViewOverlay: MutableState<Boolean>,
    private val pendingDelete: MutableState<CookingDish?>,
    private val editingDishId: MutableState<String?>,
    private val showAddOverlay: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // Throws if the index is outside the list.
        val dish = items[i]
        val isFiltered = activeFilter.value == dish.typeLabel
        // Keyed on the dish, so these action objects are rebuilt when a different dish appears at
        // this index.
        val toggleFilter = remember(dish) { FilterToggleAction(dish, activeFilter) }
        val onView = remember(dish) { ViewDishAction(dish, viewingDishId, showViewOverlay) }
        val onDelete = remember(dish) { DeleteDishAction(dish, pendingDelete) }
        val onEdit = remember(dish) { EditDishAction(dish, editingDishId, showAddOverlay) }
        DishRow(
            dish = dish,
            isTypeSelected = isFiltered,
            onTypeClick = toggleFilter,
            onTitleClick = onView,
            onDelete = onDelete,
            onEdit = onEdit,
        )
    }
}
