package com.example.calendarapp.core.ui.screens.events

/** Check state of a settings row; Partial when only some of its children are on. */
enum class EventSelectionState { Checked, Partial, Unchecked }
