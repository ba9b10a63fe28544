package com.example.calendarapp.core.data.sync

/** Steps of one sync run, in the order SyncRunner reports them. */
enum class SyncStage(val title: String) {
    Account("Проверяем аккаунт"),
    Local("Читаем данные телефона"),
    Cloud("Читаем облако"),
    Download("Загружаем изменения"),
    Archive("Сохраняем дневную копию"),
    Merge("Объединяем данные"),
    Upload("Отправляем изменения"),
    Verify("Проверяем отправку"),
    Cleanup("Убираем старые копии"),
    Finish("Завершаем")
}
