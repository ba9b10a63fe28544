/*
 * Enumerates the six facet kinds a CrystalBallFacet can be tagged with.
 */
package com.example.calendarapp.core.ui.overlays.fate

internal enum class CrystalBallFacetKind {
    SUMMARY,
    ATTENTION,
    AVOID,
    LUCKY_NUMBER,
    LUCKY_COLOR,
    MESSAGE
}
