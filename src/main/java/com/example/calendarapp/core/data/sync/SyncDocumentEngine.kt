/*
 * Keeps, for each key, a list of versions stamped with per-device clocks, and merges documents by
 * dropping versions that another version causally dominates. reconcile compares the last
 * materialized map with the current map and writes one new local version for each changed key.
 * receive folds a remote document into the replica through merge, while visible and conflicts read
 * the stored versions. resolve builds an edited map and a baseline so that reconcile replaces a
 * conflicted key. The replica's sequence only grows and must stay at or above every clock entry
 * held for its own device.
 */
package com.example.calendarapp.core.data.sync

import java.util.UUID
import kotlin.math.max
import kotlinx.serialization.json.Json

/** Validates and merges versioned sync documents using per-device causal clocks. */
object SyncDocumentEngine {
    /**
     * The own-device entry overrides any context entry; for example, context {A:3} with device B
     * at sequence 2 gives {A:3, B:2}.
     */
    private fun clock(v: SyncVersion): Map<String, Long> = v.context + (v.device to v.sequence)

    /** True when [a]'s clock is at least [b]'s for every device and greater for at least one. */
    private fun dominates(a: SyncVersion, b: SyncVersion): Boolean {
        val left = clock(a)
        val right = clock(b)
        // Example: a={A:3,B:2} and b={A:2} gives true, while equal clocks give false, so identical
        // versions never remove each other.
        if (right.any { (device, sequence) -> left.getOrDefault(device, 0L) < sequence }) return false
        return left.any { (device, sequence) -> sequence > right.getOrDefault(device, 0L) }
    }

    fun validate(document: SyncDocument) {
        require(document.schema == 1) { "Неподдерживаемая версия синхронизации." }
        require(document.records.size <= 100_000) { "Слишком много записей синхронизации." }
        // Each version id, and each (device, sequence) pair, may appear more than once only as the
        // exact same key and version; reuse with different content fails.
        val ids = HashMap<String, Pair<String, SyncVersion>>()
        val deviceSequences = HashMap<Pair<String, Long>, Pair<String, SyncVersion>>()
        for ((key, versions) in document.records) {
            SyncKeys.validate(key)
            require(versions.isNotEmpty() && versions.size <= 128)
            for (version in versions) {
                require(version.id.isNotBlank() && version.device.isNotBlank())
                require(version.sequence > 0L)
                require(version.context.size <= 256 && version.context.all { (device, sequence) -> device.isNotBlank() && sequence > 0L })
                // Keeps the version's own clock entry strictly newer than anything it claims to
                // have seen from its own device.
                require(version.context.getOrDefault(version.device, 0L) < version.sequence)
                // The stored value must already be in the form SyncProjection.canonical produces;
                // unparsable JSON throws.
                version.value?.let { value ->
                    require(SyncProjection.canonical(Json.parseToJsonElement(value)) == value) {
                        "Не удалось проверить формат данных копии."
                    }
                }
                val entry = key to version
                require(ids.put(version.id, entry).let { it == null || it == entry })
                require(deviceSequences.put(version.device to version.sequence, entry).let { it == null || it == entry })
            }
        }
    }

    fun merge(a: SyncDocument, b: SyncDocument): SyncDocument {
        validate(a); validate(b)
        val keys = (a.records.keys + b.records.keys).sorted()
        // Exact duplicates from both sides collapse here, and the second validate rejects an id or
        // (device, sequence) pair that the two documents used for different content.
        val raw = keys.associateWith { ((a.records[it] ?: emptyList()) + (b.records[it] ?: emptyList())).distinct() }
        validate(SyncDocument(records = raw))
        // Any version dominated by another version of the same key is dropped, so concurrent
        // versions survive together and conflicts reports them; sorting by id makes the output
        // independent of argument order.
        val records = raw.mapValues { (_, versions) ->
            versions
                .distinctBy { it.id }
                .filter { version -> versions.none { other -> other.id != version.id && dominates(other, version) } }
                .sortedBy { it.id }
        }
        return SyncDocument(records = records)
    }

    fun visible(document: SyncDocument): Map<String, String> {
        val result = document.records.mapNotNull { (key, versions) ->
            val newest = versions.filter { it.value != null }.maxByOrNull { it.id }?.value
                ?: return@mapNotNull null
            key to newest
        }.toMap()
        // A child key is only visible while its parent key is visible too.
        return result.filterKeys { key -> SyncKeys.parent(key)?.let(result::containsKey) ?: true }.toSortedMap()
    }

    /**
     * A key conflicts when its versions carry more than one distinct value, with null counting as
     * a value.
     */
    fun conflicts(document: SyncDocument): Map<String, List<SyncVersion>> = document.records.filter {
        it.value.map(SyncVersion::value).distinct().size > 1
    }

    fun reconcile(replica: SyncReplica, current: Map<String, String>, newId: () -> String = { UUID.randomUUID().toString() }, touchParents: Boolean = true): SyncReplica {
        validate(replica.document)
        require(replica.device.isNotBlank() && replica.sequence >= 0L)
        // Guarantees that the sequences assigned below are above every existing entry for this
        // device.
        require(replica.document.records.values.flatten().all { clock(it)[replica.device].let { local -> local == null || local <= replica.sequence } })
        current.forEach { (key, value) -> SyncKeys.validate(key); Json.parseToJsonElement(value) }
        // A key missing on one side compares as null, so added and removed keys both count as
        // changed.
        val changed = (replica.materialized.keys + current.keys)
            .filter { replica.materialized[it] != current[it] }
            .toMutableSet()
        // A changed child key also republishes its parent while the parent still exists.
        if (touchParents) changed.toList().forEach { key -> SyncKeys.parent(key)?.takeIf(current::containsKey)?.let(changed::add) }
        // A changed calendar also republishes every schedule it references that still exists.
        if (touchParents) changed.toList()
            .filter { SyncKeys.parts(it)[0] == "calendar" }
            .forEach { key -> SyncScheduleReferences.ids(current[key]).forEach { id ->
                val schedule = SyncKeys.key("schedule", id)
                if (schedule in current) changed += schedule
            } }
        var sequence = replica.sequence
        val records = replica.document.records.toMutableMap()
        // The sorted order makes sequence numbers deterministic. The context is the per-device
        // maximum over the key's existing clocks, so for example {A:3} and {B:2} give {A:3, B:2},
        // and the new version dominates both during merge.
        for (key in changed.sorted()) {
            val context = sortedMapOf<String, Long>()
            records[key].orEmpty().forEach { version -> clock(version).forEach { (device, value) -> context[device] = max(context.getOrDefault(device, 0L), value) } }
            // Throws on overflow instead of wrapping.
            sequence = Math.addExact(sequence, 1L)
            // A key removed from current gets a version with a null value, which acts as a
            // tombstone.
            records[key] = listOf(SyncVersion(newId(), replica.device, sequence, context.toSortedMap(), current[key]))
        }
        // Storing current as the materialized map makes the next reconcile diff against it.
        return replica.copy(sequence = sequence, document = SyncDocument(records = records.toSortedMap()), materialized = current.toSortedMap()).also { validate(it.document) }
    }

    fun receive(replica: SyncReplica, remote: SyncDocument): SyncReplica {
        // Rejects a remote document that holds clock entries for this device beyond the local
        // sequence.
        require(remote.records.values.flatten().all { version ->
            clock(version)[replica.device].let { imported -> imported == null || imported <= replica.sequence }
        }) {
            "История устройства несовместима. Переподключите синхронизацию."
        }
        return replica.copy(document = merge(replica.document, remote))
    }

    fun resolve(replica: SyncReplica, key: String, expectedIds: Set<String>, value: String?, newId: () -> String = { UUID.randomUUID().toString() }): SyncReplica {
        val current = replica.document.records[key] ?: error("Конфликт уже изменился.")
        // The caller must name exactly the current version ids and pick a value still offered, so
        // a stale choice fails.
        require(current.map(SyncVersion::id).toSet() == expectedIds) { "Конфликт изменился. Обновите список." }
        require(current.any { it.value == value }) { "Выбранный вариант больше недоступен." }
        // Preserve the complete materialized baseline. reconcile must calculate
        // the same diff that the full conflict replacement represents.
        val before = visible(replica.document).toMutableMap(); val baseline = before.toMutableMap()
        if (value == null) before.remove(key) else before[key] = value
        // The baseline always differs from before at this key: it lacks the key when a value is
        // chosen and holds "null" when the key is deleted. That way reconcile always writes a
        // fresh version for the key, even when the visible value already matches.
        if (value != null) baseline.remove(key) else baseline[key] = "null"
        // Deleting a key also removes its direct children, so they get tombstones too.
        if (value == null) before.keys.filter { SyncKeys.parent(it) == key }.forEach(before::remove)
        if (value == null && SyncKeys.parts(key)[0] == "schedule") {
            val scheduleId = SyncKeys.parts(key)[1]
            // Deleting a schedule detaches its id from every referencing calendar, but only when
            // that calendar is not itself in conflict.
            before.keys.filter { SyncKeys.parts(it)[0] == "calendar" && scheduleId in SyncScheduleReferences.ids(before[it]) }.forEach { calendar ->
                require(calendar !in conflicts(replica.document)) { "Сначала выберите актуальный вариант календаря, связанного с расписанием." }
                before[calendar] = SyncScheduleReferences.detach(before.getValue(calendar), scheduleId)
            }
        }
        // Parent propagation is turned off because before already holds every intended change.
        return reconcile(replica.copy(materialized = baseline), before, newId, touchParents = false)
    }
}
