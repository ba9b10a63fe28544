/*
 * Serializable start and end pair for one bell row; both are null when absent.
 */
package com.example.calendarapp.core.data

import kotlinx.serialization.Serializable

@Serializable
internal data class StoredBellRow(val start: String? = null, val end: String? = null)
