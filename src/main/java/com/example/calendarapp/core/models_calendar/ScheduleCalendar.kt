package com.example.calendarapp.core.models_calendar

/**
 * 予定カレンダー（モデル）
 * - functionType の既定値は "schedule"
 * - scheduleDayColor: 予定が存在する日セルに適用する色（#RRGGBB）
 * - scheduleIds: グループ（予定）の IDリスト
 * - scheduleWeekStarts: グループIDごとの「週の起点」設定
 */
data class ScheduleCalendar(
    override val id: String,
    override val title: String,
    override val iconName: String,
    override val functionType: String = "schedule",
    override val enabled: Boolean,
    override val activeTile: String, // 表示中：タイル背景（#RRGGBB）
    override val pastTile: String,   // それ以外：タイル背景
    override val emptyTile: String,  // 空白：タイル背景
    override val textActive: String, // 表示中：文字色
    override val textPast: String,   // それ以外：文字色
    override val todayBorder: String, // 当日：外枠線色
    val scheduleDayColor: String = "#68B7FF",
    val scheduleIds: List<String> = emptyList(),
    val scheduleWeekStarts: Map<String, String> = emptyMap()
) : BaseCalendar
