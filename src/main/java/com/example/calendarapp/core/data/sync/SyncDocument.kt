package com.example.calendarapp.core.data.sync

import kotlinx.serialization.Serializable

// 本文件声明了同步文档结构。

/**
 * Sync document: a schema version plus the versions of each record.
 */
@Serializable
// 以记录 id 为单位保存所有版本。
data class SyncDocument(
    val schema: Int = 1,
    val records: Map<String, List<SyncVersion>> = emptyMap()
)
