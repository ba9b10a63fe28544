/*
 * Describes one update: version code and name, APK URL, SHA-256 string, size in bytes, required
 * flag and changelog lines.
 */
package com.example.calendarapp.core.update

data class SiteUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val required: Boolean,
    val changelog: List<String>
)
