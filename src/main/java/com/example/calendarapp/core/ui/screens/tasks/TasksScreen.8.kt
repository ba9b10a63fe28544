package com.example.calendarapp.core.ui.screens.tasks

private fun parsePastedChecklistItems(rawText: String): List<String> {
    val normalized = rawText
        .replace("\r\n", "\n")
        .replace('\r', '\n')
        .replace('\u00A0', ' ')
        .trim()

    if (normalized.isEmpty()) return emptyList()
    return normalized
        .split(*charArrayOf())
        .map { line -> cleanChecklistLine(line) }
        .filter { it.isNotEmpty() }
}

private fun cleanChecklistLine(rawLine: String): String {
    val trimmed = rawLine.trim().trimStart(*charArrayOf())
    val withoutLeadingMarkers = trimmed
        .replace(Regex(""), "")
        .replace(Regex(""), "")
        .replace(Regex(""), "")
        .replace(Regex(""), "")
    return withoutLeadingMarkers
        .replace(Regex(""), " ")
        .trim()
}
