/*
 * Repairs already-indexed track rows after a migration. The scan pass parses legacy MediaStore
 * references and resolves them page by page through a VolumeResolver. It then rewrites the
 * affected rows inside store write transactions and moves user data when a row's user key changes.
 * The merge pass collapses rows that share a user key, in batches of keys. Both passes push their
 * changes through the sync engine's upsert and remove calls and then ask it to recompute stale
 * aggregates. repair runs scan before merge, so rows whose relinked user key now collides with an
 * existing row are collapsed by the following merge. It stamps a meta flag only when no reference
 * stayed unresolved.
 */
package app.library.sync

import app.model.TrackRecord
import app.scan.TreePathChecker
import com.jalvirix.librarydb.db.LibraryStore
import com.jalvirix.librarydb.db.TrackEntity
import com.jalvirix.librarydb.db.TrackUserEntity
import com.jalvirix.librarydb.db.Transaction
import kotlin.jvm.internal.Ref
import model.TrackResolver

/**
 * Repair and merge jobs that operate on already-indexed track rows.
 *
 * [mergeAllDuplicates] collapses rows sharing a user key into a single row.
 * [scan] and [repair] re-link legacy MediaStore rows to their current location.
 * Writes run inside store transactions or go through [LibraryTrackSync].
 */
internal class TrackRepair @JvmOverloads constructor(
    private val store: LibraryStore,
    private val engine: LibraryTrackSync = LibraryTrackSync(store),
    private val clock: () -> Long = System::currentTimeMillis,
) {

    /**
     * Merge rows sharing a user key into one canonical row.
     * Returns the number of rows removed.
     */
    fun mergeAllDuplicates(): Int {
        var removed = 0
        // Each write transaction handles at most 200 keys, and removed sums the rows deleted
        // across all chunks.
        store.database.trackDao().getDuplicateUserKeys().chunked(200).forEach { userKeys ->
            removed += store.mutationHub.write { tx -> tx.mergeDuplicates(userKeys) }
        }
        // Aggregates are recomputed only when at least one row was removed.
        if (removed > 0) engine.recomputeStaleAggregates()
        return removed
    }

    /** Re-link legacy MediaStore rows through [volumes] and count the outcome. */
    fun scan(volumes: VolumeResolver?): RepairResult {
        val rows = store.database.trackDao().allMediaStoreRows()
        // Rows whose documentId does not parse as a legacy reference are dropped, and each kept
        // pair holds the row id with its parsed reference.
        val pairs = rows.mapNotNull { row ->
            MediaStoreParser.INSTANCE.parseLegacyRef(row.documentId)?.let { row.id to it }
        }
        // With no candidates, scan returns before recomputeStaleAggregates runs.
        if (pairs.isEmpty()) return RepairResult(false, 0, 0, 0, 0, 0, false)
        // Without a usable resolver, every candidate is reported as unresolved and nothing is
        // written or recomputed.
        if (volumes == null || !volumes.available()) {
            return RepairResult(false, pairs.size, 0, 0, pairs.size, 0, false)
        }
        var relinked = 0
        // An IntRef lets relinkTracks increment the missing count from inside the transaction
        // lambda.
        val missing = Ref.IntRef()
        var unresolved = 0
        // Pages of 500 pairs each get one MediaStore query per distinct volume name.
        pairs.chunked(500).forEach { page ->
            val resolved = HashMap<LegacyMediaStoreRef, MediaStoreLocation?>()
            page.map { it.second }.groupBy { it.volumeName }
                .forEach { (volume, refs) ->
                    val batch = volumes.queryMediaStore(volume, refs.map { it.mediaId })
                    // A null batch means that volume's query failed, so its refs are counted
                    // unresolved and kept out of resolved, which makes relinkTracks skip them. For
                    // example, 3 refs on a failing volume plus 2 on a working one where only one
                    // id is found gives unresolved 3 and two resolved entries, one of them null.
                    if (batch == null) {
                        unresolved += refs.size
                    } else {
                        refs.forEach { resolved[it] = batch[it.mediaId] }
                    }
                }
            // If every volume in the page failed, no transaction is opened.
            if (resolved.isNotEmpty()) {
                store.mutationHub.write { tx -> relinked += tx.relinkTracks(page, resolved, missing, volumes) }
            }
        }
        engine.recomputeStaleAggregates()
        return RepairResult(false, pairs.size, relinked, missing.element, unresolved, 0, false)
    }

    /** Full repair pass: scan + merge + idempotency stamp. */
    fun repair(volumes: VolumeResolver?, force: Boolean): RepairResult {
        val meta = store.database.metaDao()
        // Any positive stamp counts as done unless force is set; the early result reports skipped
        // and complete.
        if (!force && (meta.getLong("post_migration_repair_done") ?: 0L) > 0L) {
            return RepairResult(true, 0, 0, 0, 0, 0, true)
        }
        val scanned = scan(volumes)
        val merged = mergeAllDuplicates()
        // An unresolved reference, including an unavailable resolver, leaves the stamp unset, so
        // the next non-forced call runs again.
        val complete = scanned.unresolved == 0
        if (complete) store.mutationHub.write { tx -> tx.markRepairDone() }
        // Carries every scan count over, replacing the sixth field with the merge count and the
        // last with the completion flag.
        return scanned.copy(scanned.skipped, scanned.legacy, scanned.rekeyed, scanned.missing, scanned.unresolved, merged, complete)
    }

    /**
     * Keys with fewer than two rows are ignored. Field updates and losing ids are collected across
     * all keys and applied with one upsert and one remove call.
     */
    private fun Transaction.mergeDuplicates(userKeys: List<String>): Int {
        var removed = 0
        val updates = ArrayList<TrackRecord>()
        val losers = ArrayList<String>()
        userKeys.forEach { userKey ->
            val rows = database.trackDao().getTracksByUserKey(userKey)
            if (rows.size < 2) return@forEach
            val canon = pickCanonical(userKey, rows)
            val others = rows.filter { it.id != canon.id }
            // Takes the earliest positive addedAt across all rows, so 0, 1500 and 1200 give 1200;
            // if none is positive, the canonical row's value stays.
            val mergedAddedAt = rows.map { it.addedAt }.filter { it > 0 }
                .minOrNull() ?: canon.addedAt
            // The canonical row's own cover wins, otherwise the first non-null cover among the
            // other rows in query order.
            val mergedCover = canon.coverHash
                ?: others.firstNotNullOfOrNull { it.coverHash }
            // The canonical row is rewritten only when one of the two merged values differs.
            if (mergedAddedAt != canon.addedAt || mergedCover != canon.coverHash) {
                updates += TrackRowMapper.toRecord(canon)
                    .copy(addedAt = mergedAddedAt, coverHash = mergedCover)
            }
            others.forEach { other ->
                losers += other.id
                removed++
            }
        }
        if (updates.isNotEmpty()) engine.upsertSources(updates)
        if (losers.isNotEmpty()) engine.removeTracksByIds(losers)
        return removed
    }

    /**
     * Moves user data from one key to another. The storage work is delegated to mergeUserKey when
     * the target has no user row, otherwise to renameUserKey plus a field-by-field merge.
     */
    private fun Transaction.mergeUser(from: String, into: String) {
        val user = database.userDao()
        val fromRow = user.getUser(from)
        val intoRow = user.getUser(into)
        if (intoRow == null) {
            user.mergeUserKey(from, into)
        } else {
            user.renameUserKey(from, into)
            if (fromRow != null) {
                // The surviving row is the base, so its values win where mergeUserData prefers
                // keep; the lyrics under the old key are then deleted.
                val merged = mergeUserData(intoRow, fromRow).copy(updatedAt = clock())
                user.insertUser(merged)
                user.deleteLyrics(from)
                // Refresh the surviving key's tracks only when its user data changed.
                if (TrackRowMapper.userDataOf(merged) != TrackRowMapper.userDataOf(intoRow)) {
                    engine.reapplyOverrides(this, listOf(into))
                }
            }
        }
        // Both change marks are set on every path through this method.
        markUserDataChanged()
        markChanged("user_data")
    }

    private fun Transaction.relinkTracks(
        batch: List<Pair<String, LegacyMediaStoreRef>>,
        resolved: HashMap<LegacyMediaStoreRef, MediaStoreLocation?>,
        missing: Ref.IntRef,
        volumes: VolumeResolver,
    ): Int {
        var relinked = 0
        val trackDao = database.trackDao()
        // The page's rows are fetched once by id inside the transaction.
        val rowsById = trackDao.getTracksByIds(batch.map { it.first }).associateBy { it.id }
        val importRecords = ArrayList<TrackRecord>()
        batch.forEach { (id, ref) ->
            if (ref !in resolved) return@forEach
            val row = rowsById[id] ?: return@forEach
            // A row whose documentId no longer parses to the same reference is left alone.
            if (MediaStoreParser.INSTANCE.parseLegacyRef(row.documentId) != ref) return@forEach
            val location = resolved[ref]
            // A row is written only when it is not already marked missing, but every null location
            // increments the missing count.
            if (location == null) {
                if (row.externalStatus != "missing") {
                    importRecords += TrackRowMapper.toRecord(row)
                        .copy(externalStatus = "missing")
                }
                missing.element++
                return@forEach
            }
            val oldUserKey = row.userKey
            val relinkedRecord = MediaStoreParser.INSTANCE.withLegacyLocation(
                TrackRowMapper.toRecord(row), ref, location,
                volumes.resolveVolumeName(location.volumeName.ifBlank { ref.volumeName }),
            )
            val newUserKey = TrackResolver.userKeyOf(relinkedRecord)
            if (newUserKey != oldUserKey) {
                // User data follows the row only when it was the sole row under the old key;
                // otherwise the old key keeps it.
                val dupes = database.trackDao().getTracksByUserKey(oldUserKey)
                if (dupes.size == 1) mergeUser(from = oldUserKey, into = newUserKey)
            }
            importRecords += relinkedRecord
            relinked++
        }
        if (importRecords.isNotEmpty()) {
            engine.upsertSources(importRecords)
        }
        return relinked
    }

    private fun Transaction.markRepairDone() {
        database.metaDao().putLong(
            "post_migration_repair_done",
            clock().coerceAtLeast(1L),
        )
    }

    companion object {

        /**
         * Prefers the key's canonical id, then the lowest-id MediaStore row,
         * then the lowest-id available row, then the lowest id overall.
         */
        fun pickCanonical(userKey: String, rows: List<TrackEntity>): TrackEntity {
            TreePathChecker.canonicalId(userKey)
                ?.let { wanted -> rows.firstOrNull { it.id == wanted }?.let { return it } }
            rows.asSequence()
                .filter { it.mediastoreId != null }
                .minByOrNull { it.id }
                ?.let { return it }
            rows.asSequence()
                .filter { it.externalStatus == null || it.externalStatus == "available" }
                .minByOrNull { it.id }
                ?.let { return it }
            // rows must be non-empty, since minBy throws on an empty list; mergeDuplicates always
            // passes two or more.
            return rows.minBy { it.id }
        }

        fun mergeUserData(
            keep: TrackUserEntity,
            other: TrackUserEntity,
        ): TrackUserEntity {
            // Positive rating and position are kept from keep, else taken from other; favorite is
            // ORed, and counts and timestamps take the maximum. For example, ratings 0 and 4 give
            // 4, and play counts 3 and 7 give 7.
            val merged = keep.copy(
                rating = if (keep.rating > 0) keep.rating else other.rating,
                favorite = keep.favorite || other.favorite,
                playCount = maxOf(keep.playCount, other.playCount),
                lastPlayedAt = maxOf(keep.lastPlayedAt, other.lastPlayedAt),
                position = if (keep.position > 0) keep.position else other.position,
                skipCount = maxOf(keep.skipCount, other.skipCount),
                lastSkippedAt = maxOf(keep.lastSkippedAt, other.lastSkippedAt),
            )
            // Other's user-data value is attached only when keep has none of its own.
            return if (TrackRowMapper.userDataOf(keep) == null &&
                TrackRowMapper.userDataOf(other) != null
            ) {
                TrackRowMapper.withUserData(merged,
                    TrackRowMapper.userDataOf(other)!!)
            } else merged
        }
    }
}
