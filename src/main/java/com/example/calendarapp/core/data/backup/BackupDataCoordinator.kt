package com.example.calendarapp.core.data.backup

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Взаимоисключающая блокировка локального состояния на время операций с backup.
 * Запись через editForBackup сравнивает данные до и после изменения внутри той же
 * транзакции
 */
object BackupDataCoordinator {
    private val mutex = Mutex()
    private val changes = MutableStateFlow(0L)

    @Volatile
    var storageBlockedReason: String? = null

    val changeEvents: StateFlow<Long> = changes.asStateFlow()

    suspend fun <T> exclusive(block: suspend () -> T): T {
        // Вложенный вызов уже владеет блокировкой
        if (currentCoroutineContext()[Ownership] != null) return block()

        val ownership = Ownership()
        try {
            mutex.withLock {
                // Marks this coroutine as the lock owner so nested exclusive and afterWrite calls
                // can detect it.
                return withContext(ownership) { block() }
            }
        } finally {
            // Runs after the lock is released, including when the block throws, in
            // first-registration order.
            ownership.afterWrites.values.forEach { action -> action.invoke() }
        }
    }

    /**
     * Откладывает действие до конца текущей exclusive-секции (повторная регистрация
     * с тем же ключом заменяет прежнее действие); вне секции выполняет его сразу.
     */
    suspend fun afterWrite(key: String, action: () -> Unit) {
        val ownership = currentCoroutineContext()[Ownership]
        if (ownership == null) {
            action()
        } else {
            ownership.afterWrites[key] = action
        }
    }

    fun notifyChanged() {
        // Each change gets a new value, so StateFlow emits even when the data is identical.
        changes.value += 1
    }

    private class Ownership : AbstractCoroutineContextElement(Key) {
        companion object Key : CoroutineContext.Key<Ownership>

        val afterWrites = linkedMapOf<String, () -> Unit>()
    }
}
