package com.jalvirix.librarydb.scanner

import app.library.sync.LibraryTrackSync
import app.model.TrackRecord
import com.jalvirix.librarydb.db.LibraryStore

/**
 * What a scan writes to the library, through the library's own track sync: scanned records are
 * upserted (duplicates dropped, user data relinked, overrides applied), gone files are removed,
 * and the browse aggregates the scan left stale are rebuilt when it ends.
 */
internal class ScanWriter(private val store: LibraryStore, private val clock: () -> Long) {
    private val sync = LibraryTrackSync(store, clock)

    /** Writes [records] of library [libraryId] (null for MediaStore); a record keeps its stored row's added time, else now. */
    fun upsert(records: List<TrackRecord>, libraryId: String?) {
        if (records.isEmpty()) return
        val now = clock()
        val addedAt = store.database.trackDao().findByIds(records.map { it.id }).associate { it.id to it.addedAt }
        sync.upsertSources(records.map { it.copy(addedAt = addedAt[it.id] ?: now) }, libraryId, deferAggregates = true)
    }

    /** Deletes the tracks with these ids; returns how many went. */
    fun remove(ids: List<String>): Int = if (ids.isEmpty()) 0 else sync.removeTracksByIds(ids)

    /** Rebuilds the browse aggregates the upserts left stale. */
    fun finish() = sync.recomputeStaleAggregates()
}
