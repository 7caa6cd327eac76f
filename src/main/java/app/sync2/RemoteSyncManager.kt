/*
 * Stages tracks and playlists from one remote server and then applies them to the local library
 * database. A caller opens a session with beginSync and gets a token. stageTracks and
 * replacePlaylistStaging write staging and ready rows under that token, and endSync applies them,
 * either in one transaction or in rowid-bounded batches, then clears staging. abortSync and
 * removeServer end a session early. The activeSessions map, keyed by server id, is the shared
 * state: each apply transaction first checks that its session is still the mapped one and that the
 * server row still exists, and activeCount with wait/notifyAll lets removeServer wait for calls in
 * flight.
 */
package app.sync2

import androidx.sqlite.db.SimpleSQLiteQuery
import app.library.sync.LibraryTrackSync
import app.library.sync.RecoveryTarget
import app.library.sync.TrackRowMapper
import app.model.SortKeyBuilder
import app.model.TrackRecord
import com.jalvirix.librarydb.db.DatabaseTransaction
import com.jalvirix.librarydb.db.LibraryDatabase2
import com.jalvirix.librarydb.db.PlaylistEntity
import com.jalvirix.librarydb.db.RemotePlaylistStagingEntity
import com.jalvirix.librarydb.db.RemoteTrackReadyEntity
import com.jalvirix.librarydb.db.RemoteTrackStagingEntity
import com.jalvirix.librarydb.db.ServerEntity
import com.jalvirix.librarydb.db.SyncStateEntity
import com.jalvirix.librarydb.db.TrackRef
import com.jalvirix.librarydb.db.TrackUserEntity
import com.jalvirix.librarydb.sync.SyncBusyException
import com.jalvirix.librarydb.sync.SyncCancelledException
import com.jalvirix.librarydb.sync.SyncEmptyStagingException
import java.util.LinkedHashMap
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import model.ContentHasher
import model.TrackResolver

/**
 * Runs remote server syncs: a sync session stages tracks and playlists, and ending the
 * session applies the staged rows to the library.
 */
class RemoteSyncManager internal constructor(
    private val store: LibraryDatabase2,
    private val engine: LibraryTrackSync = LibraryTrackSync(store),
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * One open sync per server. The token must match on every call. getActiveSession refreshes
     * lastTouched, and beginSync uses it to judge staleness. closing makes getActiveSession reject
     * the session while endSync runs. activeCount is read and changed only while holding the
     * session's monitor.
     */
    private class SyncSession(val token: String, @Volatile var lastTouched: Long, val provider: String) {
        @Volatile var closing = false
        /**
         * Set by stageTrackRows once any batch produced a ready row, and never cleared for the
         * session's lifetime. From then on, each batch also deletes ready rows for keys whose hash
         * now matches the library. So a key staged as changed in an earlier batch and as unchanged
         * later loses its earlier ready row.
         */
        @Volatile var flushed = false                     // ready rows were written during this sync
        var activeCount = 0
    }

    /**
     * One server rating to apply to a user row. matchKey and durationMs are copied only when a new
     * user row is created. A non-null remoteId listed in the server's touched rating keys blocks
     * the write.
     */
    private data class RatingCand(
        val userKey: String,
        val rating: Int,
        val matchKey: String?,
        val durationMs: Long?,
        val remoteId: String?,
    )

    /** The user key, match key and duration of a ready row (this engine's own row shape). */
    private data class TrackUserRow(val userKey: String, val matchKey: String?, val durationMs: Long?)

    /**
     * playlistMap is null when the staged playlists equal the stored ones. In that case
     * playlistCount, the stored playlist count, is what gets written to the sync state.
     */
    private class PlaylistPlan(val playlistMap: Map<String, Pair<String, List<String>>>?, val playlistCount: Int)

    /** Optional timing hook: receives a phase label and its duration in milliseconds. */
    @Volatile
    private var profiler: ((String, Double) -> Unit)? = null

    /**
     * Holds at most one session per server id. beginSync, removeServer and abortSync take this
     * map's monitor for their check-then-replace steps. The staging paths and checkSessionActive
     * read it without the lock and compare sessions by identity.
     */
    private val activeSessions = ConcurrentHashMap<String, SyncSession>()

    /** Backtick-quoted, comma-separated column list of the track table. */
    private val trackColumns: String by lazy {
        store.database.query(SimpleSQLiteQuery("PRAGMA table_info(track)")).use { cursor ->
            val nameIndex = cursor.getColumnIndexOrThrow("name")
            buildList {
                while (cursor.moveToNext()) {
                    add("`" + cursor.getString(nameIndex) + "`")
                }
            }
        }.joinToString(", ")
    }

    /**
     * Returns a fresh random token that every later call for this server must pass. Staging is
     * cleared and the server row ensured outside the map lock, after the new session is already
     * registered.
     */
    fun beginSync(serverId: String, provider: String): String {
        val token = UUID.randomUUID().toString()
        val session = SyncSession(token, clock(), provider)
        synchronized(activeSessions) {
            val current = activeSessions[serverId]
            // Another session blocks this one while it is closing or was touched less than five
            // minutes ago. For example, lastTouched 4 minutes ago throws SyncBusyException, while
            // 6 minutes ago lets the new session replace it.
            if (current != null && (current.closing || (clock() - current.lastTouched) < SESSION_STALE_MS)) {
                throw SyncBusyException(serverId)
            }
            // Replacing a stale session here makes its token fail getActiveSession. Its running
            // apply transactions then throw SyncCancelledException at checkSessionActive.
            activeSessions[serverId] = session
        }
        // Drop any staging rows still left for this server.
        clearStagingRows(serverId)
        // Make sure the server row exists and carries this provider.
        store.mutationHub.write { tx ->
            ensureServer(tx, serverId, provider)
        }
        return session.token
    }

    /** Applies everything staged for the session to the library, then clears the staging rows. */
    fun endSync(serverId: String, token: String, serverMarker: String?): SyncResult {
        // Throws IllegalStateException when the token is wrong or the session is already closing.
        val session = getActiveSession(serverId, token)
        // activeCount lets removeServer wait for this call; every increment is matched by the
        // decrement and notifyAll in finally.
        synchronized(session) { session.activeCount++ }
        try {
            // Set before anything is read, so stageTracks and replacePlaylistStaging calls
            // arriving during the apply fail at getActiveSession instead of changing the staged
            // rows.
            session.closing = true
            val result = try {
                // The revision is the library's once the commit is done, the one a status read answers.
                applyStagedSync(serverId, session, serverMarker).copy(revision = store.revision)
            } catch (t: Throwable) {
                // On failure the session reopens with a fresh touch time. The caller can retry
                // endSync or stage more with the same token, and beginSync stays busy for another
                // five minutes.
                session.closing = false
                session.lastTouched = clock()
                throw t
            }
            // Failures are swallowed because the result is already committed; the next beginSync
            // clears any leftover staging rows for the server.
            timed("clearStaging") { runCatching { clearStagingRows(serverId) } }
            // Two-argument remove drops the entry only if it still maps to this session, so a
            // session that replaced it is kept.
            activeSessions.remove(serverId, session)
            return result.copy(prepareReady = store.prepareReadyCount())
        } finally {
            synchronized(session) {
                session.activeCount--
                (session as java.lang.Object).notifyAll()
            }
        }
    }

    /**
     * Ends the server's session (waiting up to [waitMs] for running calls), removes the
     * server's tracks and then the server itself.
     */
    fun removeServer(serverId: String, waitMs: Long = 30_000L) {
        // Removing the session first makes checkSessionActive throw in any apply transaction that
        // starts after this, before waiting for the running calls to finish.
        val session = synchronized(activeSessions) { activeSessions.remove(serverId) }
        if (session != null) {
            // Deadline in nanoseconds: the default 30_000 ms becomes 30_000_000_000 ns added to
            // the current nanoTime.
            val deadline = System.nanoTime() + waitMs * 1_000_000L
            synchronized(session) {
                while (session.activeCount > 0) {
                    // Integer division to milliseconds, so 0.9 ms left rounds to 0 and counts as
                    // expired. This also keeps wait from receiving 0, which would wait with no
                    // timeout.
                    val remaining = (deadline - System.nanoTime()) / 1_000_000L
                    if (remaining <= 0L) {
                        // On timeout the session goes back into the map, unless a new session has
                        // taken the slot, and nothing of the server is deleted.
                        synchronized(activeSessions) { activeSessions.putIfAbsent(serverId, session) }
                        throw SyncBusyException(serverId)
                    }
                    (session as java.lang.Object).wait(remaining)
                }
            }
        }
        // Live tracks of the server are deleted 250 ids per transaction through the engine, before
        // the server's own rows are removed.
        val liveIds = store.database.syncDao().liveTrackIds(serverId)
        liveIds.chunked(250).forEach { chunk ->
            store.mutationHub.write { tx -> deleteTracksByKeysTx(tx, chunk) }
        }
        // Deletions can queue recomputes, so the queue is drained only when something was deleted.
        if (liveIds.isNotEmpty()) drainRecomputeQueue()
        // Drop the server's playlists, sync state and server row.
        store.mutationHub.write { tx -> deleteServerData(tx, serverId) }
    }

    /**
     * Returns false only when a session with a different token is mapped. With no session at all,
     * staging is still cleared and the error recorded.
     */
    fun abortSync(serverId: String, token: String, message: String?): Boolean {
        val session: SyncSession?
        synchronized(activeSessions) {
            session = activeSessions[serverId]
            // The early return releases the map lock; the token check and read happen under it so
            // a concurrent beginSync cannot swap the session in between.
            if (session != null && session.token != token) return false
        }
        // Runs outside the map lock, and only after the token check passed.
        clearStagingRows(serverId)
        if (session != null) activeSessions.remove(serverId, session)
        // recordSyncError does nothing when the server row is missing.
        store.mutationHub.write { tx -> recordSyncError(tx, serverId, message) }
        return true
    }

    /**
     * Counts itself in activeCount so removeServer waits for the staging write to finish.
     */
    fun stageTracks(serverId: String, token: String, tracks: List<RemoteTrack>) {
        val session = getActiveSession(serverId, token)
        synchronized(session) { session.activeCount++ }
        try { stageTrackRows(serverId, session, tracks) }
        finally {
            synchronized(session) { session.activeCount--; (session as java.lang.Object).notifyAll() }
        }
    }

    fun replacePlaylistStaging(serverId: String, token: String, playlists: List<PlaylistRow>) {
        val session = getActiveSession(serverId, token)
        synchronized(session) { session.activeCount++ }
        try {
            // The session may have been removed or replaced between getActiveSession and the
            // increment; in that case nothing is written.
            if (activeSessions[serverId] !== session) return
            val stagingPlaylists = playlists.map {
                RemotePlaylistStagingEntity(serverId, it.id, PlaylistPayloadCodec.encode(it))
            }
            // Only playlist staging rows are passed; the track lists are empty.
            store.writeStaging(emptyList(), stagingPlaylists)
        } finally {
            synchronized(session) { session.activeCount--; (session as java.lang.Object).notifyAll() }
        }
    }

    /**
     * Writes one staging row per distinct key. A ready row, which is the full track row to copy
     * into the library, is built only for keys that are new or whose content hash changed.
     */
    private fun stageTrackRows(serverId: String, session: SyncSession, tracks: List<RemoteTrack>) {
        // Duplicate keys keep the last occurrence.
        val prepared = LinkedHashMap<String, Pair<TrackRecord, Int?>>()
        tracks.forEach {
            // Each record is tagged with origin "remote" and this server before normalising; its
            // id becomes the key for the staging, ready and library rows.
            val record = TrackResolver.normalize(it.track.copy(origin = "remote", serverId = serverId))
            // Clamped into 0..5: for example, 7 becomes 5 and -1 becomes 0. A null rating stays
            // null, and buildRatingPlan skips such rows.
            val rating = it.rating?.coerceIn(0, 5)
            prepared[record.id] = record to rating
        }
        if (prepared.isEmpty()) return

        val syncDao = store.database.syncDao()
        // Library rows for these keys, used to compare content hashes and to reuse stored override
        // hashes.
        val existingKeys = syncDao.libraryHashRows(prepared.keys.toList())
            .associateBy { it.id }

        val batch = ArrayList<RemoteTrackStagingEntity>(prepared.size)
        val contentUnknown = ArrayList<Pair<TrackRecord, String>>()
        val contentMatches = ArrayList<String>()
        for ((key, value) in prepared) {
            val (record, rating) = value
            val trackHash = ContentHasher.hash(record)
            batch.add(RemoteTrackStagingEntity(serverId, key, trackHash, "", rating, TrackResolver.userKeyOf(record)))
            val existing = existingKeys[key]
            // A hash equal to the library's means no ready row is needed. A key missing from the
            // library, or with a different hash, goes on to get a ready row.
            if (existing?.contentHash == trackHash) contentMatches.add(key) else contentUnknown.add(record to trackHash)
        }
        // Only tracks whose hash changed need their user rows for a new ready row.
        val existingUsers = if (contentUnknown.isEmpty()) {
            emptyMap()
        } else {
            store.database.userDao()
                .byUserKeys(contentUnknown.map { TrackResolver.userKeyOf(it.first) }.distinct())
                .associateBy { it.userKey }
        }
        val readyRows = ArrayList<RemoteTrackReadyEntity>(contentUnknown.size)
        for ((record, trackHash) in contentUnknown) {
            // Uses the user row for the record's user key when one exists; the lookup can return
            // null.
            val content = TrackRowMapper.userContent(existingUsers[TrackResolver.userKeyOf(record)])
            val parts = TrackResolver.resolve(record, content)
            val existing = existingKeys[record.id]
            // Keeps the stored overridesHash when the stored overridesKey equals the hash of the
            // current user content. Otherwise that content hash itself is used.
            val overridesHash = if (existing != null && existing.overridesKey == TrackRowMapper.userHash(content)) {
                existing.overridesHash
            } else {
                TrackRowMapper.userHash(content)
            }
            readyRows.add(
                RemoteTrackReadyEntity(
                    TrackRowMapper.readyRow(
                        record,
                        parts,
                        trackHash,
                        overridesHash,
                    )
                )
            )
        }
        // Set before the session check below, so it can be true even when this batch is then
        // discarded.
        if (readyRows.isNotEmpty()) session.flushed = true
        // Skips the write if removeServer, abortSync or a new beginSync has replaced the session
        // while the rows were being built.
        if (activeSessions[serverId] !== session) return
        // Ready-row deletions for unchanged keys are sent only after some batch has written ready
        // rows, since before that there are none to remove.
        store.writeStaging(
            remoteTrackStaging = batch,
            remoteTrackReady = readyRows,
            deleteReadyKeys = if (session.flushed) contentMatches else emptyList(),
        )
    }

    /**
     * Used by every staging call and endSync. It refreshes lastTouched, so a session in use never
     * looks stale to beginSync.
     */
    private fun getActiveSession(serverId: String, token: String): SyncSession {
        val session = activeSessions[serverId]
        // check throws IllegalStateException with this message when no session is mapped, the
        // token differs, or the session is closing.
        check(session != null && session.token == token && !session.closing) {
            "no sync in progress for $serverId: call begin() first"
        }
        session.lastTouched = clock()
        return session
    }

    /** Rows per streamed batch. */
    private val SQLITE_BIND_BATCH = 500

    /**
     * Five minutes. An untouched session older than this can be replaced by beginSync.
     */
    private val SESSION_STALE_MS = 5 * 60_000L

    /**
     * Time budget handed to each recomputeStaleBatch call, one transaction per call.
     */
    private val RECOMPUTE_BUDGET_MS = 80L

    /**
     * Picks the path by size. Small syncs apply tracks, deletions, ratings, playlists and one
     * recompute batch in a single transaction, while large ones go to runPhaseOne. The counts and
     * plans are read before any write transaction opens.
     */
    private fun applyStagedSync(serverId: String, session: SyncSession, serverMarker: String?): SyncResult {
        val syncDao = store.database.syncDao()
        // The stored server row's provider takes precedence; the session's provider is used only
        // if the row is missing.
        val provider = store.database.sourceDao().server(serverId)?.provider ?: session.provider
        // The sort key of a blank remote record for this provider serves as the origin_kind
        // written to user rows.
        val originKind = SortKeyBuilder.build(TrackRecord("", "remote"), provider)
        val unprepared = timed("countUnprepared") { syncDao.countUnprepared(serverId) }
        // Any unprepared staged row makes endSync fail with IllegalStateException, and endSync
        // then reopens the session.
        check(unprepared == 0) { "staged songs changed during the sync of $serverId; sync again" }
        val readyCount = timed("countReady") { syncDao.countReady(serverId) }
        val stagedCount = timed("countStaged") { syncDao.countStaged(serverId) }
        val liveCount = timed("countLive") { syncDao.countLive(serverId) }
        // Refuses to treat an empty staging set as "everything was deleted". Staged 0 with 1200
        // live tracks throws, while staged 0 with 0 live proceeds.
        if (stagedCount == 0 && liveCount > 0) throw SyncEmptyStagingException(serverId)
        // With no live tracks nothing can be gone, so the query is skipped.
        val goneKeys: List<TrackRef> = if (liveCount == 0) {
            emptyList()
        } else {
            timed("goneKeys") { syncDao.goneKeys(serverId) }
        }
        val plan = timed("playlistPlan") { buildPlaylistPlan(serverId) }
        // The staged playlist count when playlists changed, otherwise the stored count.
        val playlistCount = plan.playlistMap?.size ?: plan.playlistCount
        val finishSync: (DatabaseTransaction) -> Unit = { tx ->
            writeSyncState(tx, serverId, serverMarker, stagedCount, playlistCount)
        }
        // For example, 500 ready rows and 250 gone keys take one transaction, while 501 ready rows
        // or 251 gone keys switch to batching.
        if (readyCount <= 500 && goneKeys.size <= 250) {
            // Small syncs apply in a single transaction.
            val ratingPlan = timed("ratingPlan") { buildRatingPlan(serverId) }
            var moreRecompute = false
            val result = store.mutationHub.write { tx ->
                checkSessionActive(tx, serverId, session)
                // Filled by applyTracks with the user keys that relinkTargets recovered, and
                // passed to deleteTracks.
                val reAdded = HashSet<String>()
                val applied = if (readyCount > 0) {
                    timed("apply") { applyTracks(tx, serverId, originKind, 0L, Long.MAX_VALUE, reAdded) }
                } else 0
                val deleted = if (goneKeys.isEmpty()) 0 else {
                    timed("delete") { engine.deleteTracks(tx, goneKeys, reAdded) { deleteTrackRefs(tx, goneKeys) } }
                }
                // Re-added users also get their staged server ratings.
                val ratings = timed("ratings") {
                    // upsertRatings keeps the last candidate per user key, so the appended
                    // re-added entries win over plan entries for the same user.
                    upsertRatings(
                        tx,
                        serverId,
                        originKind,
                        ratingPlan + (if (reAdded.isEmpty()) emptyList() else queryRatingsForUsers(serverId, reAdded)),
                    )
                }
                // Playlists are rewritten only when the plan found a difference; otherwise the
                // result reports false.
                val playlistsChanged = plan.playlistMap?.let { playlists ->
                    timed("playlists") { replacePlaylists(tx, serverId, playlists) }
                } ?: false
                // Runs one budgeted batch. If it reports more work, the sync state is not written
                // here but in a later transaction after the queue is drained.
                moreRecompute = timed("recompute") { engine.recomputeStaleBatch(tx, RECOMPUTE_BUDGET_MS) }
                if (!moreRecompute) finishSync(tx)
                SyncResult(applied, deleted, ratings, playlistsChanged, 0L)
            }
            if (moreRecompute) {
                // Each drain step is its own transaction, so the session check is repeated before
                // the sync state is written.
                drainRecomputeQueue()
                store.mutationHub.write { tx ->
                    checkSessionActive(tx, serverId, session)
                    finishSync(tx)
                }
            }
            return result
        }
        // Large syncs commit in many transactions; a SyncCancelledException partway through leaves
        // the batches already applied in place.
        return runPhaseOne(serverId, session, originKind, readyCount, goneKeys, plan, finishSync)
    }

    /** Applies a large sync in batches, one transaction per batch. */
    private fun runPhaseOne(
        serverId: String,
        session: SyncSession,
        originKind: String,
        readyCount: Int,
        goneKeys: List<TrackRef>,
        plan: PlaylistPlan,
        finishSync: (DatabaseTransaction) -> Unit,
    ): SyncResult {
        // Exclusive lower rowid bound of the next batch. It starts at 0, so the first batch begins
        // at the smallest rowid of the server's ready rows.
        var cursor = 0L
        while (true) {
            // Each iteration applies rowids in (from, next], about SQLITE_BIND_BATCH rows, in its
            // own transaction.
            val next = nextCursor(serverId, cursor) ?: break
            val from = cursor
            store.mutationHub.write { tx ->
                cancelledCheckedApply(tx, serverId, session, originKind, from, next)
            }
            cursor = next
        }
        var pruned = 0
        // Gone keys are deleted 250 per transaction, after all ready rows are in.
        goneKeys.chunked(250).forEach { chunk ->
            pruned += store.mutationHub.write { tx ->
                cancelledCheckedDeleteTracks(tx, serverId, session, chunk)
            }
        }
        // Recomputes queued by the apply and delete steps are finished before ratings are planned
        // and written.
        drainRecomputeQueue()
        // Planned after the tracks are applied but before staging is cleared, so the joins still
        // see the staged and ready rows.
        val ratingPlan = timed("ratingPlan") { buildRatingPlan(serverId) }
        var ratingsApplied = 0
        ratingPlan.chunked(SQLITE_BIND_BATCH).forEach { batch ->
            ratingsApplied += store.mutationHub.write { tx ->
                cancelledCheckedApplyRatings(tx, serverId, session, originKind, batch)
            }
        }
        drainRecomputeQueue()

        // The last transaction rewrites playlists and writes the sync state. The reported applied
        // count is readyCount, not the sum of the per-batch counts.
        return store.mutationHub.write { tx ->
            finishApplyReadyCheck(tx, serverId, session, plan, finishSync, readyCount, pruned, ratingsApplied)
        }
    }

    /** Drains the recompute queue, one budget-bounded transaction at a time. */
    private fun drainRecomputeQueue() {
        // recomputeChunk returns true while work remains; each loop step commits one budgeted
        // transaction.
        while (store.mutationHub.write { tx -> recomputeChunk(tx) }) {}
    }

    /** Returns the rowid closing the next batch after [afterRowid], or null when none is left. */
    private fun nextCursor(serverId: String, afterRowid: Long): Long? {
        // OFFSET 499 picks the 500th rowid after the cursor. With rowids 1..1200 the calls return
        // 500 and 1000, then the MAX fallback returns 1200, and a call after 1200 returns null.
        val next = store.database.query(
            SimpleSQLiteQuery(
                "SELECT rowid FROM remote_track_ready WHERE server_id = ? AND rowid > ? ORDER BY rowid " +
                    "LIMIT 1 OFFSET ${SQLITE_BIND_BATCH - 1}",
                arrayOf<Any?>(serverId, afterRowid),
            )
        ).use { cur -> if (cur.moveToFirst()) cur.getLong(0) else null }
        // Fewer than 500 rows remain, so the batch ends at the largest remaining rowid, or null
        // when none remain.
        if (next == null) {
            return store.database.query(
                SimpleSQLiteQuery(
                    "SELECT MAX(rowid) FROM remote_track_ready WHERE server_id = ? AND rowid > ?",
                    arrayOf<Any?>(serverId, afterRowid),
                )
            ).use { cur2 -> if (cur2.moveToFirst() && !cur2.isNull(0)) cur2.getLong(0) else null }
        }
        return next
    }

    /**
     * Picks staged rows with a server rating and a user key where either no user row exists and
     * the rating is above 0, or the stored rating differs. In SQL a NULL stored rating makes the
     * != test NULL, so such rows are not picked. Match fields come from the ready row first, then
     * the live track.
     */
    private fun buildRatingPlan(serverId: String): List<RatingCand> =
        queryRatingCandidates(
            "SELECT s.user_key, s.server_rating, COALESCE(r.match_key, t.match_key), " +
                "COALESCE(r.duration_ms, t.duration_ms), COALESCE(r.remote_id, t.remote_id) " +
                "FROM remote_track_staging s " +
                "LEFT JOIN remote_track_ready r ON r.id = s.id " +
                "LEFT JOIN track t ON t.id = s.id " +
                "LEFT JOIN track_user u ON u.user_key = s.user_key " +
                "WHERE s.server_id = ? AND s.server_rating IS NOT NULL " +
                "AND s.user_key IS NOT NULL AND ((u.user_key IS NULL AND s.server_rating > 0) " +
                "OR u.rating != s.server_rating)",
            arrayOf(serverId),
        )

    /**
     * Expects the columns in the order user key, rating, match key, duration, remote id.
     */
    private fun queryRatingCandidates(sql: String, args: Array<Any?>): List<RatingCand> =
        store.database.query(SimpleSQLiteQuery(sql, args)).use { c ->
            val out = mutableListOf<RatingCand>()
            while (c.moveToNext()) {
                out.add(
                    RatingCand(
                        userKey = c.getString(0),
                        rating = c.getInt(1),
                        matchKey = c.getString(2),
                        durationMs = if (c.isNull(3)) null else c.getLong(3),
                        remoteId = c.getString(4),
                    )
                )
            }
            out
        }

    /**
     * Checks the session inside the batch's transaction, so a removed or replaced session, or a
     * deleted server row, aborts before any row of the batch is written.
     */
    private fun cancelledCheckedApply(
        tx: DatabaseTransaction,
        serverId: String,
        session: SyncSession,
        originKind: String,
        fromRowidExclusive: Long,
        toRowidInclusive: Long,
    ): Int {
        checkSessionActive(tx, serverId, session)
        return timed("apply") {
            applyTracks(tx, serverId, originKind, fromRowidExclusive, toRowidInclusive, null)
        }
    }

    /**
     * Same session check as cancelledCheckedApply, run before this chunk of gone tracks is
     * deleted.
     */
    private fun cancelledCheckedDeleteTracks(
        tx: DatabaseTransaction,
        serverId: String,
        session: SyncSession,
        keys: List<TrackRef>,
    ): Int {
        checkSessionActive(tx, serverId, session)
        return timed("delete") {
            engine.deleteTracks(tx, keys) { deleteTrackRefs(tx, keys) }
        }
    }

    /**
     * Same session check, run before this batch of rating candidates is written.
     */
    private fun cancelledCheckedApplyRatings(
        tx: DatabaseTransaction,
        serverId: String,
        session: SyncSession,
        originKind: String,
        candidates: List<RatingCand>,
    ): Int {
        checkSessionActive(tx, serverId, session)
        return timed("ratings") {
            upsertRatings(tx, serverId, originKind, candidates)
        }
    }

    /**
     * Final step of a large sync. It writes the playlists when they changed and then the sync
     * state, both in the caller's transaction.
     */
    private fun finishApplyReadyCheck(
        tx: DatabaseTransaction,
        serverId: String,
        session: SyncSession,
        plan: PlaylistPlan,
        finishSync: (DatabaseTransaction) -> Unit,
        readyCount: Int,
        pruned: Int,
        ratingsApplied: Int,
    ): SyncResult {
        checkSessionActive(tx, serverId, session)
        val playlistsChanged = plan.playlistMap?.let { playlists ->
            timed("playlists") { replacePlaylists(tx, serverId, playlists) }
        } ?: false
        finishSync(tx)
        return SyncResult(readyCount, pruned, ratingsApplied, playlistsChanged, 0L)
    }

    /**
     * Returns the engine's flag that more stale work remains, which drives drainRecomputeQueue's
     * loop.
     */
    private fun recomputeChunk(tx: DatabaseTransaction): Boolean {
        return timed("recompute") {
            engine.recomputeStaleBatch(tx, RECOMPUTE_BUDGET_MS)
        }
    }

    /**
     * A session removed or replaced in the map, or a server row deleted by removeServer, ends the
     * sync with SyncCancelledException and rolls back the current transaction.
     */
    private fun checkSessionActive(tx: DatabaseTransaction, serverId: String, session: SyncSession) {
        if (activeSessions[serverId] !== session || tx.database.sourceDao().server(serverId) == null) {
            throw SyncCancelledException(serverId)
        }
    }

    /**
     * Reads this server's staged ratings for live tracks whose user key is in the given set. Keys
     * go 500 per query, giving 501 bound arguments with the server id.
     */
    private fun queryRatingsForUsers(
        serverId: String,
        userKeys: Collection<String>,
    ): List<RatingCand> {
        val result = mutableListOf<RatingCand>()
        userKeys.toList().chunked(SQLITE_BIND_BATCH).forEach { chunk ->
            val sql = "SELECT s.user_key, s.server_rating, t.match_key, t.duration_ms," +
                " t.remote_id FROM track t JOIN remote_track_staging s" +
                " ON s.server_id = ? AND s.id = t.id" +
                " WHERE t.user_key IN (${chunk.joinToString(",") { "?" }})" +
                " AND s.server_rating IS NOT NULL"
            // The server id comes first to match the ON clause placeholder, followed by one
            // argument per IN placeholder.
            val args = buildList<Any?> { add(serverId); addAll(chunk) }.toTypedArray()
            result += queryRatingCandidates(sql, args)
        }
        return result
    }

    /** Compares staged playlists with the stored ones; a null map means nothing changed. */
    private fun buildPlaylistPlan(serverId: String): PlaylistPlan {
        // Builds a map from playlist id to name and item list for both the staged and the stored
        // playlists, and sets the plan's map to null when the two are equal.
        val playlistDao = store.database.playlistDao()
        val staged = store.database.syncDao().playlistStaging(serverId).map {
            PlaylistPayloadCodec.decode(it.id, it.payload)
        }
        val stagedMap = LinkedHashMap<String, Pair<String, List<String>>>()
        for (playlist in staged) {
            // Staged track ids are turned into "r:<serverId>:<id>" so they can be compared with
            // the stored playlist items.
            stagedMap[playlist.id] = playlist.name to playlist.trackIds.map { "r:$serverId:$it" }
        }
        val existing = playlistDao.playlistsForServer(serverId)
        val existingMap = LinkedHashMap<String, Pair<String, List<String>>>()
        for (playlist in existing) {
            existingMap[playlist.id] = playlist.name to playlistDao.itemUserKeys(playlist.id)
        }
        // Map equality ignores playlist order but compares names and item lists, and item order
        // matters within a list.
        return PlaylistPlan(if (stagedMap == existingMap) null else stagedMap, existing.size)
    }

    /**
     * Deletes all of the server's playlists and inserts the planned ones, keeping createdAt for
     * ids that existed before. It always returns true.
     */
    private fun replacePlaylists(
        tx: DatabaseTransaction,
        serverId: String,
        plan: Map<String, Pair<String, List<String>>>,
    ): Boolean {
        val dao = tx.database.playlistDao()
        val existingCreatedAt = dao.playlistsForServer(serverId).associate { it.id to it.createdAt }
        val now = clock()
        dao.deleteForServer(serverId)
        for ((id, pair) in plan) {
            dao.insert(
                PlaylistEntity(
                    id,
                    "remote",
                    pair.first,
                    serverId,
                    existingCreatedAt[id] ?: now,
                    now,
                ),
            )
            dao.replaceTracks(id, pair.second)
        }
        tx.markChanged("playlists")
        return true
    }

    /**
     * Deduplicates by user key, keeping the last candidate. It updates a user row only when the
     * rating differs, and creates one only for a rating above 0. For example, an existing rating
     * of 3 with a candidate of 3 writes nothing, and a missing user with rating 0 writes nothing.
     */
    private fun upsertRatings(
        tx: DatabaseTransaction,
        serverId: String,
        originKind: String,
        plan: List<RatingCand>,
    ): Int {
        if (plan.isEmpty()) return 0
        val byUserKey = LinkedHashMap<String, RatingCand>()
        for (candidate in plan) {
            byUserKey[candidate.userKey] = candidate
        }
        // Ratings changed locally for these remote ids are not overwritten.
        val touched = tx.database.syncDao().touchedKeys(serverId, "rating").toHashSet()
        val dao = tx.database.userDao()
        val now = clock()
        val existing = dao.byUserKeys(byUserKey.keys.toList()).associateBy { it.userKey }
        val upserts = mutableListOf<TrackUserEntity>()
        for (candidate in byUserKey.values) {
            var row: TrackUserEntity? = null
            // A candidate with no remote id is never blocked by the touched list.
            if (candidate.remoteId == null || candidate.remoteId !in touched) {
                val existingRow = existing[candidate.userKey]
                if (existingRow != null) {
                    if (existingRow.rating != candidate.rating) {
                        row = existingRow.copy(rating = candidate.rating, updatedAt = now)
                    }
                } else if (candidate.rating > 0) {
                    row = TrackUserEntity(
                        userKey = candidate.userKey,
                        rating = candidate.rating,
                        updatedAt = now,
                        originKind = originKind,
                        matchKey = candidate.matchKey,
                        durationMs = candidate.durationMs,
                    )
                }
            }
            if (row != null) upserts.add(row)
        }
        // No transaction change marks are set when nothing was written.
        if (upserts.isEmpty()) return 0
        dao.upsertAll(upserts)
        tx.markChanged("ratings")
        tx.markChanged()
        return upserts.size
    }

    /**
     * Copies ready rows in (fromRowid, toRowid] into the track table, queues recomputes, updates
     * user rows, recovers orphaned users and reapplies overrides. Returns the number of ready rows.
     */
    private fun applyTracks(
        tx: DatabaseTransaction,
        serverId: String,
        originKind: String,
        fromRowid: Long,
        toRowid: Long,
        outReAddedUserKeys: MutableCollection<String>?,
    ): Int {
        // Works only on ready rows with rowid in (fromRowid, toRowid]. The small path passes 0 and
        // Long.MAX_VALUE to cover every row of the server.
        val db = tx.database.openHelper.writableDatabase
        val args = arrayOf<Any?>(serverId, fromRowid, toRowid)
        val count = queryLong(
            tx,
            "SELECT COUNT(*) FROM remote_track_ready r WHERE r.server_id = ? AND r.rowid > ? AND r.rowid <= ?",
            args,
        ).toInt()
        // An empty range queues nothing and changes no rows.
        if (count == 0) return 0
        // The recompute queries run before the INSERT OR REPLACE because queueLiveRecomputeSqls must read
        // the old live values; once track is overwritten, the column filter finds no difference
        // and the old keys would never be queued.
        for (sql in queueLiveRecomputeSqls) {
            db.execSQL(sql, args)
        }
        // Queues the new keys of ready rows that are new to the library or differ in any filtered
        // column; this can run before or after the old-key queue.
        for (sql in insertPendingSqls) {
            db.execSQL(sql, args)
        }
        // Overwrites library rows by the track table's key with the ready rows' full column set,
        // using the lazily read column list.
        db.execSQL(
            "INSERT OR REPLACE INTO track (" + trackColumns + ") SELECT " + trackColumns +
                " FROM remote_track_ready r WHERE r.server_id = ? AND r.rowid > ? AND r.rowid <= ?",
            args,
        )
        tx.markChanged("tracks")
        // Finds existing user rows whose origin kind, match key or duration differ from the ready
        // row. IS NOT is used so NULLs compare as values.
        val changed = queryUserMatchRows(
            tx,
            "SELECT r.user_key, r.match_key, r.duration_ms FROM remote_track_ready r " +
                "JOIN track_user u ON u.user_key = r.user_key " +
                "WHERE (u.origin_kind IS NOT ? OR u.match_key IS NOT r.match_key " +
                "OR u.duration_ms IS NOT r.duration_ms) " +
                "AND r.server_id = ? AND r.rowid > ? AND r.rowid <= ?",
            arrayOf(originKind, serverId, fromRowid, toRowid),
        )
        if (changed.isNotEmpty()) {
            val byUserKey = changed.associateBy { it.userKey }
            val users = tx.database.userDao().byUserKeys(byUserKey.keys.toList())
            val userDao = tx.database.userDao()
            userDao.upsertAll(
                users.map { user ->
                    val row = byUserKey.getValue(user.userKey)
                    // Only these three fields change; the rating and overrides of the user row are
                    // kept.
                    user.copy(originKind = originKind, matchKey = row.matchKey, durationMs = row.durationMs)
                }
            )
            tx.markChanged()
        }
        // Ready rows without a user row whose non-empty match key, with a known duration, matches
        // a user row that no library track points to. relinkTargets gets these, and the keys it
        // returns are reported to the caller.
        val orphans = queryUserMatchRows(
            tx,
            "SELECT DISTINCT r.user_key, r.match_key, r.duration_ms FROM remote_track_ready r " +
                "WHERE r.server_id = ? AND r.rowid > ? AND r.rowid <= ? " +
                "AND r.match_key IS NOT NULL AND r.match_key != '' AND r.duration_ms IS NOT NULL " +
                "AND NOT EXISTS (SELECT 1 FROM track_user u WHERE u.user_key = r.user_key) " +
                "AND EXISTS (SELECT 1 FROM track_user o WHERE o.match_key = r.match_key " +
                "AND NOT EXISTS (SELECT 1 FROM track t WHERE t.user_key = o.user_key))",
            args,
        ).map { RecoveryTarget(it.userKey, originKind, it.matchKey, it.durationMs) }
        if (orphans.isNotEmpty()) {
            val recovered = engine.relinkTargets(tx, orphans)
            outReAddedUserKeys?.addAll(recovered)
        }
        // User keys of this range that carry a ready-row override hash or any stored override
        // column; the engine reapplies their overrides.
        val overridden = queryStrings(
            tx,
            "SELECT DISTINCT r.user_key FROM remote_track_ready r " +
                "LEFT JOIN track_user u ON u.user_key = r.user_key " +
                "WHERE r.server_id = ? AND r.rowid > ? AND r.rowid <= ? " +
                "AND (r.overrides_hash IS NOT NULL OR u.title_override IS NOT NULL " +
                "OR u.artist_override IS NOT NULL OR u.album_artist_override IS NOT NULL " +
                "OR u.album_override IS NOT NULL OR u.genre_override IS NOT NULL " +
                "OR u.year_override IS NOT NULL OR u.track_no_override IS NOT NULL " +
                "OR u.disc_no_override IS NOT NULL OR u.composer_override IS NOT NULL)",
            args,
        )
        if (overridden.isNotEmpty()) {
            engine.reapplyOverrides(tx, overridden)
        }
        return count
    }

    /**
     * Returns 0 when the query yields no row.
     */
    private fun queryLong(tx: DatabaseTransaction, sql: String, args: Array<Any?>): Long =
        tx.database.query(SimpleSQLiteQuery(sql, args)).use { c ->
            if (c.moveToFirst()) c.getLong(0) else 0L
        }

    private fun queryStrings(tx: DatabaseTransaction, sql: String, args: Array<Any?>): List<String> =
        tx.database.query(SimpleSQLiteQuery(sql, args)).use { c ->
            buildList {
                while (c.moveToNext()) {
                    add(c.getString(0))
                }
            }
        }

    private fun queryUserMatchRows(tx: DatabaseTransaction, sql: String, args: Array<Any?>): List<TrackUserRow> =
        tx.database.query(SimpleSQLiteQuery(sql, args)).use { c ->
            buildList {
                while (c.moveToNext()) {
                    add(TrackUserRow(c.getString(0), c.getString(1), if (c.isNull(2)) null else c.getLong(2)))
                }
            }
        }

    /**
     * Writes nothing when the stored provider already matches. An existing row keeps its other
     * fields, and a new row gets the current clock as createdAt.
     */
    private fun ensureServer(tx: DatabaseTransaction, serverId: String, provider: String) {
        val dao = tx.database.sourceDao()
        val existing = dao.server(serverId)
        if (existing?.provider == provider) return
        dao.upsertServer(
            existing
                ?.copy(provider = provider)
                ?: ServerEntity(id = serverId, provider = provider, createdAt = clock()),
        )
        tx.markChanged()
    }

    /** Deletes server-owned rows without touching shared track tables. */
    private fun deleteServerData(tx: DatabaseTransaction, serverId: String) {
        // Playlists are deleted and marked changed only when the server has some.
        val dao = tx.database.playlistDao()
        if (dao.playlistsForServer(serverId).isNotEmpty()) {
            dao.deleteForServer(serverId)
            tx.markChanged("playlists")
        }
        val sync = tx.database.syncDao()
        sync.deleteTouchedKeys(serverId)
        sync.deleteStaging(serverId)
        tx.database.sourceDao().deleteSyncState(serverId)
        tx.database.sourceDao().deleteServer(serverId)
        tx.markChanged()
    }

    /**
     * Skips servers with no row, so abortSync after removeServer records nothing. A null message
     * is stored as "unknown error".
     */
    private fun recordSyncError(tx: DatabaseTransaction, serverId: String, message: String?) {
        val sourceDao = tx.database.sourceDao()
        if (sourceDao.server(serverId) == null) return
        val existing = sourceDao.syncState(serverId) ?: SyncStateEntity(serverId)
        sourceDao.upsertSyncState(
            existing.copy(lastError = message ?: "unknown error")
        )
    }

    private fun writeSyncState(
        tx: DatabaseTransaction,
        serverId: String,
        serverMarker: String?,
        trackCount: Int,
        playlistCount: Int,
    ) {
        // Replaces the whole sync state row with the clock time, the server marker and the given
        // counts.
        tx.database.sourceDao().upsertSyncState(
            SyncStateEntity(serverId, clock(), null, serverMarker, trackCount, playlistCount)
        )
    }

    private fun deleteTracksByKeysTx(tx: DatabaseTransaction, ids: List<String>): Int {
        val trackDao = tx.database.trackDao()
        // Refs are looked up before the rows are deleted and handed to the engine, which also runs
        // the delete lambda.
        return engine.deleteTracks(tx, trackDao.refsForIds(ids)) { trackDao.deleteByIds(ids) }
    }

    private fun deleteTrackRefs(tx: DatabaseTransaction, refs: List<TrackRef>): Int {
        return tx.database.trackDao().deleteByIds(refs.map { it.id })
    }

    /** Deletes this server's staging rows in chunks of 5000, one transaction per chunk. */
    private fun clearStagingRows(serverId: String) {
        // Deletes in steps of 5000, each step its own transaction, until a step deletes fewer. For
        // example, 12000 rows take 5000, 5000 and 2000, while exactly 10000 take 5000, 5000 and 0.
        for (table in listOf(
            "remote_track_staging",
            "remote_track_ready",
            "remote_playlist_staging",
        )) {
            do {
                var deleted = 0
                store.database.runInTransaction(Runnable {
                    deleted = store.database.openHelper.writableDatabase
                        .compileStatement(
                            "DELETE FROM " + table + " WHERE rowid IN (SELECT rowid FROM " + table +
                                " WHERE server_id = ? LIMIT 5000)"
                        )
                        .use { statement ->
                            statement.bindString(1, serverId)
                            statement.executeUpdateDelete()
                        }
                })
            } while (deleted >= 5000)
        }
    }

    /** Runs [block] and reports its duration to the profiler when one is set. */
    private inline fun <T> timed(label: String, block: () -> T): T {
        // With no profiler the block runs once with no timing overhead.
        val p = profiler ?: return block()
        val start = System.nanoTime()
        val result = block()
        // Converts nanoseconds to milliseconds as a Double: 2_500_000 ns reports 2.5.
        p(label, (System.nanoTime() - start) / 1e6)
        return result
    }

    companion object {
        /**
         * One manager per store. Access is guarded by the map's own monitor in forStore.
         */
        private val instances = WeakHashMap<LibraryDatabase2, RemoteSyncManager>()

        /** True when any listed column differs between the live track row t and the ready row r. */
        private val ALL_TRACK_FILTER: String =
            listOf(
                "album_key", "album_canon", "album_title_key", "artist_key",
                "genre_key", "user_key", "display_title", "display_album",
                "display_artist", "display_album_artist", "display_genre",
                "display_year", "display_track_no", "display_disc_no",
                "duration_ms", "added_at", "playable",
                "artist_sort", "album_sort", "title_sort",
                "cover_hash", "cover_url",
            ).joinToString(" OR ", "(", ")") { "t.$it IS NOT r.$it" }

        /** Queues recomputes for the keys of live tracks that the ready rows change. */
        private val queueLiveRecomputeSqls: List<String> =
            listOf(
                "'album_title'" to "album_title_key",
                "'artist'" to "artist_key",
                "'genre'" to "genre_key",
            ).map { (kind, keyCol) ->
                "INSERT OR IGNORE INTO pending_recompute(kind, `key`) SELECT DISTINCT $kind, t.$keyCol " +
                    "FROM remote_track_ready r JOIN track t ON t.id = r.id " +
                    "WHERE r.server_id = ? AND r.rowid > ? AND r.rowid <= ? " +
                    "AND t.$keyCol IS NOT NULL AND $ALL_TRACK_FILTER"
            }

        /** Queues recomputes for the keys of ready rows that are new or changed. */
        private val insertPendingSqls: List<String> =
            listOf(
                "'album_title'" to "album_title_key",
                "'artist'" to "artist_key",
                "'genre'" to "genre_key",
            ).map { (kind, keyCol) ->
                "INSERT OR IGNORE INTO pending_recompute(kind, `key`) SELECT DISTINCT $kind, r.$keyCol " +
                    "FROM remote_track_ready r LEFT JOIN track t ON t.id = r.id " +
                    "WHERE r.server_id = ? AND r.rowid > ? AND r.rowid <= ? " +
                    "AND r.$keyCol IS NOT NULL AND (t.id IS NULL OR $ALL_TRACK_FILTER)"
            }

        /** Returns the single manager for [store], creating it on first use. */
        internal fun forStore(store: LibraryDatabase2): RemoteSyncManager = synchronized(instances) {
            // Later calls with the same store return the first manager, so its sessions and lazily
            // read column list are shared.
            instances.getOrPut(store) { RemoteSyncManager(store) }
        }
    }
}
