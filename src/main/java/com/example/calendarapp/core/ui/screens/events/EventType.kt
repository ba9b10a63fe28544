package com.example.calendarapp.core.ui.screens.events

/** The kinds the events screen lists and filters by. */
enum class EventType { HOLIDAY, BIRTHDAY }
