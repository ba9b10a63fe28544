/*
 * Sorts recipes newest first: b's createdAt is compared before a's, so 200 sorts ahead of 100.
 */
package com.example.calendarapp.core.data

import com.example.calendarapp.core.data.CalendarDataStorage.CookingRecipe

class CookingRecipeNewestFirst : Comparator<CookingRecipe> {
    override fun compare(a: CookingRecipe, b: CookingRecipe): Int = compareValues(b.createdAt, a.createdAt)
}
