/*
 * Keeps calendar notes in sync across devices as a log of operations, each stamped with a vector
 * clock. bootstrap builds a local state from existing notes. change adds a local edit to the
 * snapshot and to the pending queue. receive folds in a remote snapshot, and acknowledge drops
 * confirmed edits from the queue. Both change and receive go through merge, which joins versions
 * per key and drops any version dominated by another. Each entry point validates its input and
 * throws IllegalArgumentException from require on any inconsistency.
 */
package com.example.calendarapp.core.data.sync

/**
 * Ядро синхронизации заметок. В снимке заметка представлена набором её
 * неперекрытых событий; видимый текст вычисляется из них при отображении.
 */
object NoteSyncEngine {
    fun bootstrap(notes: Map<NoteKey, String>, deviceId: String, historyId: String, operationId: () -> String): NoteLocalState {
        // Sorting first makes the numbering independent of map order: three notes get sequences 1,
        // 2 and 3, and the state sequence becomes 3. A blank text fails validation, because
        // SET_NOTE requires non-blank text.
        val operations = notes.toSortedMap(keyOrder).entries.mapIndexed { index, (key, text) ->
            NoteOperation(operationId(), deviceId, index + 1L, key, NoteAction.SET_NOTE, text)
        }
        val records = operations.map { NoteRecord(it.key, listOf(it)) }
        return NoteLocalState(deviceId = deviceId, sequence = operations.size.toLong(), snapshot = NoteSnapshot(historyId = historyId, records = records), pending = operations).also(::validate)
    }

    /** Объединяет два снимка одной истории, оставляя в каждой заметке только неперекрытые версии. */
    fun merge(left: NoteSnapshot, right: NoteSnapshot): NoteSnapshot {
        validate(left); validate(right)
        require(left.historyId == right.historyId) { "Нельзя объединить заметки без общей истории." }
        val operations = (left.records.flatMap { it.versions } + right.records.flatMap { it.versions })
        validateOperations(operations)
        // The result takes schemaVersion and historyId from left, and its records are ordered by
        // keyOrder.
        return left.copy(records = operations.groupBy { it.key }.toSortedMap(keyOrder).map { (key, grouped) ->
            val unique = grouped.distinctBy { it.operationId }
            // A version survives unless some other version dominates it. Concurrent versions such
            // as {a:2} and {b:1} both remain. Sorting by operationId makes the result the same
            // whichever snapshot is passed as left.
            val active = unique.filterNot { candidate -> unique.any { it.operationId != candidate.operationId && it.dominates(candidate) } }
            NoteRecord(key, active.sortedBy { it.operationId })
        })
    }

    fun change(state: NoteLocalState, key: NoteKey, text: String?, operationId: () -> String): NoteLocalState {
        validate(state); validateKey(key)
        // Null or blank text means deletion of the note.
        val value = text?.takeIf { it.isNotBlank() }
        val record = state.snapshot.records.firstOrNull { it.key == key }
        // Nothing changes when deleting a note that does not exist, or when writing the text a
        // conflict-free record already shows.
        if (record == null && value == null || record != null && !record.hasConflict && record.visibleText == value) return state
        // Pointwise maximum over all current versions, so the new operation dominates every one of
        // them. Versions {a:3} and {b:5, a:1} give the context {a:3, b:5}.
        val context = buildMap { record?.versions?.forEach { operation -> operation.fullClock().forEach { (device, sequence) -> put(device, maxOf(getOrDefault(device, 0L), sequence)) } } }.toSortedMap()
        val operation = NoteOperation(operationId(), state.deviceId, Math.addExact(state.sequence, 1L), key, if (value == null) NoteAction.DELETE_NOTE else NoteAction.SET_NOTE, value, context)
        // Checking before the merge makes an operationId clash with a pending edit throw before
        // any state is built.
        validateOperations(state.snapshot.records.flatMap { it.versions } + state.pending + operation)
        val snapshot = merge(state.snapshot, NoteSnapshot(historyId = state.snapshot.historyId, records = listOf(NoteRecord(key, listOf(operation)))))
        // validate allows at most one pending operation per key, so a newer edit replaces the
        // queued one for that key.
        val pending = (state.pending.filterNot { it.key == key } + operation).sortedBy { it.sequence }
        // addExact throws ArithmeticException on overflow instead of wrapping to a negative
        // sequence.
        return state.copy(sequence = Math.addExact(state.sequence, 1L), snapshot = snapshot, pending = pending)
    }

    fun receive(state: NoteLocalState, remote: NoteSnapshot): NoteLocalState {
        validate(state); validate(remote)
        // A remote clock entry for this device above the local sequence means another writer used
        // this deviceId.
        remote.records.flatMap { it.versions }.forEach { require((it.fullClock()[state.deviceId] ?: 0L) <= state.sequence) { "Обнаружена чужая история с идентификатором этого устройства." } }
        return state.copy(snapshot = merge(state.snapshot, remote))
    }

    /** Убирает из очереди только подтверждённые операции; остальные локальные правки остаются. */
    fun acknowledge(state: NoteLocalState, confirmedOperationIds: Set<String>): NoteLocalState {
        validate(state)
        // Ids not found in the queue are ignored.
        return state.copy(pending = state.pending.filterNot { it.operationId in confirmedOperationIds })
    }

    /**
     * Records whose visibleText is null are left out.
     */
    fun visibleNotes(snapshot: NoteSnapshot): Map<NoteKey, String> = snapshot.records.mapNotNull { record -> record.visibleText?.let { record.key to it } }.toMap()

    fun validate(state: NoteLocalState) {
        require(state.schemaVersion == 1 && state.deviceId.isNotBlank() && state.sequence >= 0L) { "Неподдерживаемое или повреждённое состояние журнала заметок." }
        validate(state.snapshot)
        require(state.pending.map { it.key }.distinct().size == state.pending.size)
        state.pending.forEach { require(it.deviceId == state.deviceId && it.sequence <= state.sequence) }
        val operations = state.snapshot.records.flatMap { it.versions } + state.pending
        validateOperations(operations)
        // Keeps the next local sequence from reusing a number already in the log.
        operations.forEach { require((it.fullClock()[state.deviceId] ?: 0L) <= state.sequence) { "Локальный счётчик отстаёт от журнала заметок." } }
        // Каждое ожидающее событие должно присутствовать в версиях своей заметки
        // или быть перекрыто одной из них.
        state.pending.forEach { require(state.snapshot.records.firstOrNull { record -> record.key == it.key }?.versions?.any { version -> version == it || version.dominates(it) } == true) { "Журнал содержит операцию, отсутствующую в состоянии заметок." } }
    }

    fun validate(snapshot: NoteSnapshot) {
        require(snapshot.schemaVersion == 1 && snapshot.historyId.isNotBlank()) { "Неподдерживаемая версия или отсутствующая история заметок." }
        require(snapshot.records.map { it.key }.distinct().size == snapshot.records.size)
        snapshot.records.forEach { record -> validateKey(record.key); require(record.versions.isNotEmpty() && record.versions.all { it.key == record.key }) }
        validateOperations(snapshot.records.flatMap { it.versions })
    }

    private fun validateKey(key: NoteKey) = require(key.calendarId.isNotBlank() && key.date.isNotBlank()) { "У заметки нет стабильного ключа." }

    private fun validateOperations(operations: List<NoteOperation>) {
        val byId = mutableMapOf<String, NoteOperation>()
        val byLogicalId = mutableMapOf<Pair<String, Long>, NoteOperation>()
        operations.forEach { operation ->
            validateKey(operation.key)
            require(operation.operationId.isNotBlank() && operation.deviceId.isNotBlank() && operation.sequence > 0L)
            require(operation.context.all { (device, sequence) -> device.isNotBlank() && sequence > 0L })
            // The operation's own entry must lie strictly below its sequence, so its full clock
            // always advances its own device.
            require((operation.context[operation.deviceId] ?: 0L) < operation.sequence)
            when (operation.action) {
                NoteAction.SET_NOTE -> require(!operation.text.isNullOrBlank())
                NoteAction.DELETE_NOTE -> require(operation.text == null)
            }
            // A repeat is allowed only with equal content, since merge sees the same operation
            // from both snapshots.
            require(byId.put(operation.operationId, operation)?.let { it == operation } ?: true) { "Один operationId описывает разные изменения." }
            require(byLogicalId.put(operation.deviceId to operation.sequence, operation)?.let { it == operation } ?: true) { "Повтор номера операции устройства с другим содержимым." }
        }
    }

    /**
     * calendarId and date compare as strings, so dates sort lexically.
     */
    private val keyOrder = compareBy<NoteKey>({ it.calendarId }, { it.date })
    private fun NoteOperation.fullClock(): Map<String, Long> = context + (deviceId to sequence)
    /**
     * True when newer has seen everything older has and at least one thing more. {a:2, b:1}
     * dominates {a:1}, but neither {a:2} nor {b:1} dominates the other.
     */
    private fun NoteOperation.dominates(older: NoteOperation): Boolean {
        val newer = fullClock(); val seen = older.fullClock()
        return seen.all { (device, sequence) -> newer.getOrDefault(device, 0L) >= sequence } &&
            newer.any { (device, sequence) -> sequence > seen.getOrDefault(device, 0L) }
    }
}
