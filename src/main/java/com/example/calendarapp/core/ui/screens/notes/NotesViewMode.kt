/*
 * Names the three layouts a list of notes can be shown in.
 */
package com.example.calendarapp.core.ui.screens.notes

enum class NotesViewMode { Cards, Grid, Text }
