/*
 * Lists the two serializable note changes: setting a note and deleting one.
 */
package com.example.calendarapp.core.data.sync

import kotlinx.serialization.Serializable

@Serializable
enum class NoteAction { SET_NOTE, DELETE_NOTE }
