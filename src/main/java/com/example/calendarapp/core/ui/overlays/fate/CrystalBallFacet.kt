/*
 * Holds one titled text value tagged with its facet kind.
 */
package com.example.calendarapp.core.ui.overlays.fate

internal data class CrystalBallFacet(
    val kind: CrystalBallFacetKind,
    val title: String,
    val value: String
)
