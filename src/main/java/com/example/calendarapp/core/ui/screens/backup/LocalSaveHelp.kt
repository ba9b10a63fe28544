/*
 * Pairs a title with a Russian help text for each of four backup topics: automatic copies, manual
 * copy, manual restore and cloud backups.
 */
package com.example.calendarapp.core.ui.screens.backup

/**
 * Both properties are fixed string literals, so each entry's title and text never change at
 * runtime.
 */
internal enum class LocalSaveHelp(
    val title: String,
    val text: String
) {
    Auto(
        title = "Автокопии",
        text = "Приложение автоматически сохраняет данные на этом телефоне. Здесь можно включить автокопии, задать пароль и посмотреть созданные архивы."
    ),
    Create(
        title = "Ручная копия",
        text = "Создайте файл с выбранными данными, чтобы сохранить его отдельно или передать на другой телефон."
    ),
    Restore(
        title = "Ручное восстановление",
        text = "Выберите ранее созданный файл и укажите, какие данные нужно восстановить."
    ),
    Cloud(
        title = "Облачные бекапы",
        text = "Сохраняйте отдельные резервные копии на Яндекс Диск, просматривайте их и восстанавливайте нужные данные."
    )
}
