/*
 * Closed set of update-check outcomes, so a when expression over it must handle every case.
 */
package com.example.calendarapp.core.update

sealed interface SiteUpdateCheckResult {
    data class UpdateAvailable(val info: SiteUpdateInfo) : SiteUpdateCheckResult
    data class UpToDate(val currentVersionCode: Int) : SiteUpdateCheckResult
    /**
     * Singleton case that carries no data.
     */
    data object NotConfigured : SiteUpdateCheckResult
    data class Failed(val message: String) : SiteUpdateCheckResult
}
