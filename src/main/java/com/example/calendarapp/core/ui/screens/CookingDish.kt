/*
 * Immutable record of one dish, with every field held as a string.
 */
package com.example.calendarapp.core.ui.screens

data class CookingDish(
    val id: String,
    val title: String,
    val typeLabel: String,
    val shortDesc: String,
    val ingredients: String,
    val steps: String
)
