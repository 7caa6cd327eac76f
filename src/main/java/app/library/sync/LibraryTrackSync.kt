/*
 * Applies track, user-data and playlist mutations to the library store and keeps the browse
 * aggregates and change flags in step with them. Source records are normalized, hashed and
 * resolved against per-user overrides into track rows. Those rows are deduped and upserted, then
 * their album, artist and genre keys are marked dirty and either recomputed or left for batch
 * recomputation. User data is keyed by user key, and whenever tracks appear or disappear, orphaned
 * user data with the same match key is moved onto the new key, after which overrides are
 * reapplied. Entry points without a Transaction open one write through mutationHub; the helpers
 * that take a Transaction run inside the caller's.
 */
package app.library.sync

import app.library.sync.TrackUserData.getOrCreateUserData
import app.model.TrackRecord
import app.sync2.TrackFieldWriter
import com.jalvirix.librarydb.db.LibraryStore
import com.jalvirix.librarydb.db.TrackEntity
import com.jalvirix.librarydb.db.TrackRef
import com.jalvirix.librarydb.db.TrackUserEntity
import com.jalvirix.librarydb.db.Transaction
import dedupe.TrackDeduper
import model.ContentHasher
import model.MatchCandidate
import model.MatchResolver
import model.TrackOverrides
import model.TrackResolver
import org.json.JSONObject

/**
 * Track, user-data and playlist mutations on the library store. Public entry points without a
 * [Transaction] parameter run in their own store transaction.
 */
internal class LibraryTrackSync @JvmOverloads constructor(private val store: LibraryStore, private val clock: () -> Long = System::currentTimeMillis) {

    /**
     * isPlaylistOnly is the final check in refreshPlaylistOnlyTracks, which re-tests each row that
     * the text pattern passed to pageByServer pre-selected.
     */
    companion object {
        /** True when the provider extra JSON carries `"playlistOnly": true`; unparsable JSON counts as false. */
        fun isPlaylistOnly(extra: String?): Boolean =
            extra != null && runCatching { JSONObject(extra).optBoolean("playlistOnly", false) }.getOrDefault(false)
    }

    /** A user-data row that may be relinked to an existing one through its match key. */
    private data class Target(
        val userKey: String,
        val originKind: String,
        val matchKey: String?,
        val durationMs: Long?,
    )

    /**
     * Returns false when no playlist has the id "otg" or when it is already empty.
     */
    fun clearOtgPlaylist(): Boolean = clearPlaylist("otg")

    /**
     * The transform ignores both the current list and the resolver, so the result is false when
     * the playlist is missing or already empty, since next == current then.
     */
    fun clearPlaylist(id: String): Boolean = updatePlaylistTracks(id) { _, _ -> emptyList() }

    /**
     * The keys are read before the delete runs, so their album, artist, genre and match keys stay
     * available for dirty marking and relinking after the rows are gone.
     */
    fun removeLibraryTracks(libraryId: String): Int = store.mutationHub.write { tx ->
        val trackDao = tx.database.trackDao()
        deleteAndRecompute(tx, trackDao.keysForLibrary(libraryId)) { trackDao.deleteByLibrary(libraryId) }
    }

    /**
     * The playlist is fetched first because its kind decides whether user data is also flagged
     * changed; an unknown id returns false without writing.
     */
    fun deletePlaylistById(id: String): Boolean = store.mutationHub.write { tx ->
        val playlist = tx.database.playlistDao().findById(id) ?: return@write false
        tx.database.playlistDao().deleteById(id)
        notifyPlaylistChanged(tx, playlist.kind)
        true
    }

    /**
     * Upserts the given sources, skipping those whose content and overrides hashes are unchanged.
     * With [deferAggregates] the browse aggregates are only rebuilt once too many are stale.
     */
    fun upsertSources(sources: List<TrackRecord>, libraryId: String? = null, deferAggregates: Boolean = false): UpsertResult =
        store.mutationHub.write { tx ->
            val trackDao = tx.database.trackDao()
            val userDao = tx.database.userDao()
            // associateBy keeps the first position but the last value for a repeated id; for
            // example records [A(v1), B, A(v2)] become [A(v2), B].
            val unique = sources.map { TrackResolver.normalize(it) }.associateBy { it.id }.values.toList()
            if (unique.isEmpty()) return@write UpsertResult(0, 0, 0)
            // Existing rows and user data are each fetched in one batched query instead of one
            // query per record.
            val existingById = trackDao.findByIds(unique.map { it.id }).associateBy { it.id }
            val userByKey = userDao.findByUserKeys(unique.map { TrackResolver.userKeyOf(it) }.distinct())
                .associateBy { it.userKey }
            val rows = ArrayList<TrackEntity>()
            // Filled for each written row so that syncUserIdentity and the relink targets can read
            // the resolved origin kind with getValue.
            val originKindByUserKey = HashMap<String, String>()
            // Caches tree URIs per external library; getOrPut treats a stored null as missing, so
            // an id without a tree URI is queried again on its next use.
            val treeUris = HashMap<String, String?>()
            var unchanged = 0
            for (record in unique) {
                val contentHash = ContentHasher.hash(record)
                val overrides = overridesOf(userByKey[TrackResolver.userKeyOf(record)])
                val overridesHash = hashOverrides(overrides)
                val existing = existingById[record.id]
                // Both hashes must match to skip a record; an unchanged source whose user edited
                // its overrides gets a new overridesHash and is rewritten.
                if (existing != null && existing.contentHash == contentHash && existing.overridesHash == overridesHash) {
                    unchanged++
                    continue
                }
                val resolved = TrackResolver.resolve(record, overrides, libraryId)
                val treeUri = resolved.externalLibraryId?.let { id -> treeUris.getOrPut(id) { tx.database.sourceDao().externalLibrary(id)?.treeUri } }
                // albumKeyFor keeps the stored album key while the canonical album is the same.
                rows.add(buildTrackEntity(record, resolved, contentHash, overridesHash, albumKeyFor(existing, resolved.keys.albumCanon), treeUri))
                originKindByUserKey[resolved.keys.userKey] = resolved.originKind
            }
            // When every record was unchanged, nothing is written and no aggregates are touched.
            if (rows.isEmpty()) return@write UpsertResult(0, unchanged, 0)
            val deduped = TrackDeduper.dedupe(rows, tx.database)
            // The list is replaced only when dedupe returned a different list object, so `rows`
            // stays the single list used for the writes that follow.
            if (deduped !== rows) {
                rows.clear()
                rows.addAll(deduped)
            }
            trackDao.upsertAll(rows)
            // The old versions of rewritten rows join the new ones, so both the old and the new
            // keys are marked dirty; a track moving from album X to album Y dirties X and Y.
            val touched = rows.mapNotNull { existingById[it.id] } + rows
            BrowseIndexer.instance.markTrackKeysDirty(tx.database, touched)
            tx.markChanged("tracks")
            // This runs before relinking because it only updates user keys that already had user
            // data before this upsert.
            syncUserIdentity(tx, rows, userByKey, originKindByUserKey)
            // Tracks without user data yet may adopt an existing row with the same match key.
            val newUserTargets = rows
                .filter { !userByKey.containsKey(it.userKey) }
                .distinctBy { it.userKey }
                .map { Target(it.userKey, originKindByUserKey.getValue(it.userKey), it.matchKey, it.durationMs) }
            val relinked = relinkByMatchKey(tx, newUserTargets)
            // Relinked user data may carry overrides, so the affected tracks are rebuilt and their
            // old and new rows are returned for recomputation.
            val rewritten = reapplyOverrides(tx, relinked)
            // Without deferral, only the touched keys are recomputed. With deferral, a full
            // rebuild runs only once more than 2000 entries are stale; otherwise they wait for
            // recomputeStaleAggregates.
            if (!deferAggregates) {
                recomputeAggregatesFor(tx, touched + rewritten)
            } else if (tx.database.metaDao().staleCount() > 2000) {
                refreshAggregates(tx)
            }
            // The counts are the rows written after dedupe, the records skipped as unchanged and
            // the user keys that adopted existing user data.
            UpsertResult(rows.size, unchanged, relinked.size)
        }

    /**
     * Unlike a deferred upsert, this recomputes right away, covering both the deleted keys and
     * those of tracks rewritten after relinking.
     */
    private fun deleteAndRecompute(tx: Transaction, keys: List<TrackRef>, delete: () -> Int): Int {
        val rewritten = ArrayList<TrackEntity>()
        val deleted = deleteTracks(tx, keys, rewrittenTracks = rewritten, delete = delete)
        // deleteTracks does not even run the delete lambda for an empty key list, so an empty list
        // returns 0 and skips the recompute.
        if (keys.isNotEmpty()) {
            notifyChangedTables(
                tx,
                BrowseIndexer.instance.recomputeKeys(
                    tx.database,
                    keys.map { it.albumTitleKey } + rewritten.map { it.albumTitleKey },
                    keys.map { it.artistKey } + rewritten.map { it.artistKey },
                    keys.map { it.genreKey } + rewritten.map { it.genreKey },
                ),
            )
        }
        return deleted
    }

    /**
     * Runs [delete] for the tracks described by [keys], marks their aggregates stale and lets
     * surviving tracks with the same match keys adopt the orphaned user data.
     */
    fun deleteTracks(
        tx: Transaction,
        keys: List<TrackRef>,
        relinkedUserKeys: MutableCollection<String>? = null,
        rewrittenTracks: MutableCollection<TrackEntity>? = null,
        delete: () -> Int,
    ): Int {
        // Callers must gather the keys before deleting, because delete() is skipped entirely when
        // none are given.
        if (keys.isEmpty()) return 0
        val deleted = delete()
        BrowseIndexer.instance.markDirtyKeys(
            tx.database,
            keys.map { it.albumTitleKey },
            keys.map { it.artistKey },
            keys.map { it.genreKey },
        )
        tx.markChanged("tracks")
        // Survivors are looked up after the delete so the removed rows are never among the relink
        // targets; distinctBy avoids duplicate targets for tracks that share user data.
        val matchKeys = keys.mapNotNull { it.matchKey }.distinct()
        if (matchKeys.isNotEmpty()) {
            val targets = tx.database.trackDao().findByMatchKeys(matchKeys)
                .distinctBy { it.userKey }
                .map { Target(it.userKey, originKindFor(tx, it), it.matchKey, it.durationMs) }
            val relinked = relinkByMatchKey(tx, targets)
            // Both collectors are optional, and callers use them to learn which user keys moved
            // and which tracks were rebuilt.
            relinkedUserKeys?.addAll(relinked)
            rewrittenTracks?.addAll(reapplyOverrides(tx, relinked))
        }
        return deleted
    }

    fun removeTracksByIds(ids: List<String>): Int = store.mutationHub.write { tx ->
        val trackDao = tx.database.trackDao()
        deleteAndRecompute(tx, trackDao.keysForIds(ids)) { trackDao.deleteByIds(ids) }
    }

    /**
     * transform receives the current user keys and a resolver that maps track ids to user keys,
     * creating missing user data inside the same transaction.
     */
    private fun updatePlaylistTracks(
        id: String,
        transform: (List<String>, (List<String>) -> List<String>) -> List<String>,
    ): Boolean = store.mutationHub.write { tx ->
        val playlistDao = tx.database.playlistDao()
        val playlist = playlistDao.findById(id) ?: return@write false
        val current = playlistDao.itemUserKeys(id)
        val next = transform(current) { trackIds -> resolveUserKeys(tx, trackIds) }
        // The comparison is ordered list equality, so reordering counts as a change, while an
        // identical list writes nothing and leaves updatedAt alone.
        if (next == current) return@write false
        playlistDao.replaceTracks(id, next)
        playlistDao.update(playlist.copy(updatedAt = clock()))
        notifyPlaylistChanged(tx, playlist.kind)
        true
    }

    /** Creates the missing user-data rows for [tracks]. */
    fun ensureUserData(tx: Transaction, tracks: Collection<TrackEntity>) {
        val userDao = tx.database.userDao()
        // Only user keys with no stored row lead to creation, and distinctBy yields one new row
        // per key even when several tracks share it.
        val existing = userDao.findByUserKeys(tracks.map { it.userKey }.distinct()).mapTo(HashSet()) { it.userKey }
        val created = tracks
            .filter { it.userKey !in existing }
            .distinctBy { it.userKey }
            .map { track ->
                val (user, _) = getOrCreateUserData(tx, track)
                // Only the first part of the returned pair is kept, stamped with the current clock
                // time.
                user.copy(updatedAt = clock())
            }
        if (created.isNotEmpty()) {
            userDao.upsertAll(created)
        }
    }

    /** Rebuilds stale browse aggregates batch by batch, one transaction per batch. */
    fun recomputeStaleAggregates() {
        // All the work happens in the loop condition: each batch of up to 80 runs in its own
        // write, and the loop stops once a batch reports that nothing more remains.
        while (store.mutationHub.write { tx -> recomputeStaleBatch(tx, 80L) }) {
        }
    }

    /**
     * Inserts the sources whose ids are not stored yet. A source whose user key is already used by
     * a stored or earlier source is not inserted but redirected to that track's id.
     */
    fun importNewSources(sources: List<TrackRecord>): FillResult = store.mutationHub.write { tx ->
        val unique = sources.associateBy { it.id }.values.toList()
        if (unique.isEmpty()) return@write FillResult(0, 0, emptyMap<String, String>())
        // Sources whose ids are already stored are neither inserted nor redirected.
        val existing = tx.database.trackDao().findExistingIds(unique.map { it.id }).mapTo(HashSet()) { it.id }
        val fresh = unique.filter { it.id !in existing }
        val userKeyById = fresh.associate { record -> record.id to TrackResolver.userKeyOf(record) }
        val tracksByUserKey = tx.database.scanDao().findByUserKeys(userKeyById.values.distinct()).groupBy { it.userKey }
        // The smallest id in string order is the redirect target, which keeps the choice
        // deterministic; stored ids "t2" and "t10" give "t10".
        val firstIdByUserKey = tracksByUserKey.mapValues { (_, tracks) -> tracks.minOf { it.id } }
        val claimedIdByUserKey = HashMap<String, String>()
        val redirects = LinkedHashMap<String, String>()
        val toInsert = ArrayList<TrackRecord>()
        for (record in fresh) {
            val userKey = userKeyById.getValue(record.id)
            // A stored track wins over a source claimed earlier in this batch.
            val targetId = firstIdByUserKey[userKey] ?: claimedIdByUserKey[userKey]
            if (targetId != null) {
                redirects[record.id] = targetId
                continue
            }
            // The first fresh source with a user key claims it; for r1 and r2 with the same new
            // key, r1 is inserted and r2 is redirected to r1.
            claimedIdByUserKey[userKey] = record.id
            toInsert.add(record)
        }
        // Aggregates are deferred so a large import only triggers a full rebuild once too many
        // keys are stale.
        val inserted = if (toInsert.isNotEmpty()) upsertSources(toInsert, deferAggregates = true).written else 0
        // The second count mixes existing ids, redirected sources and skipped rows; for 10 unique
        // sources with 5 written it is 5.
        FillResult(inserted, unique.size - inserted, redirects)
    }

    /**
     * Merges imported ratings, favorites, play counts and positions into the user data. Items for
     * the same user key are merged first; locked user data is left as it is.
     */
    fun importUserData(items: List<UserDataImport>): UserImportResult = store.mutationHub.write { tx ->
        if (items.isEmpty()) return@write UserImportResult(0, 0, 0)
        val trackDao = tx.database.trackDao()
        val tracksById = trackDao.findByIds(items.map { it.id }.distinct()).associateBy { it.id }
        // A LinkedHashMap keeps first-seen order per user key; each value pairs a lazy row factory
        // with the import merged so far.
        val byUserKey = LinkedHashMap<String, Pair<() -> TrackUserEntity, UserDataImport>>()
        var unresolved = 0
        for (item in items) {
            val track = tracksById[item.id]
            val userKey: String
            val create: () -> TrackUserEntity
            if (track != null) {
                userKey = track.userKey
                // The factory runs only when no stored row exists, building the new row from the
                // track's identity.
                create = {
                    TrackUserEntity(
                        userKey = userKey,
                        originKind = originKindFor(tx, track),
                        matchKey = track.matchKey,
                        durationMs = track.durationMs,
                    )
                }
            } else {
                // Ids of tracks that are not stored are read as detached remote keys; unparsable
                // ids are counted as unresolved and dropped.
                val parsed = DetachedKeys.INSTANCE.parseRemote(item.id)
                if (parsed == null) {
                    unresolved++
                    continue
                }
                userKey = parsed.userKey
                create = { TrackUserEntity(userKey = userKey, originKind = parsed.originKind) }
            }
            // Items that share a user key are folded with mergeWith before the store is touched,
            // and the factory of the last such item is kept.
            val merged = byUserKey[userKey]?.second?.mergeWith(item) ?: item
            byUserKey[userKey] = create to merged
        }
        if (byUserKey.isEmpty()) return@write UserImportResult(0, 0, unresolved)
        val userDao = tx.database.userDao()
        val existingByKey = userDao.findByUserKeys(byUserKey.keys.toList()).associateBy { it.userKey }
        val updates = ArrayList<TrackUserEntity>()
        var unchanged = 0
        var ratingsChanged = false
        var favoritesChanged = false
        var playsChanged = false
        for ((userKey, entry) in byUserKey) {
            val create = entry.first
            val item = entry.second
            val user = existingByKey[userKey]
            // Locked user data counts as unchanged and is never overwritten.
            if (user != null && isUserDataLocked(user)) {
                unchanged++
                continue
            }
            val current = user ?: create()
            // Rating, favorite and position replace the stored value only when given, with rating
            // clamped to 0..5. Play count and last played take the maximum, so an import never
            // lowers them: stored 7 with an import of 3 keeps 7, an import of 12 gives 12, and a
            // negative count counts as 0.
            val next = current.copy(
                rating = item.rating?.coerceIn(0, 5) ?: current.rating,
                favorite = item.favorite ?: current.favorite,
                playCount = maxOf(current.playCount, item.playCount?.coerceAtLeast(0) ?: 0),
                lastPlayedAt = maxOf(current.lastPlayedAt, item.lastPlayedAt?.coerceAtLeast(0L) ?: 0L),
                position = item.positionMs?.coerceAtLeast(0L) ?: current.position,
            )
            // A freshly created row that the import leaves equal is not inserted either.
            if (next == current) {
                unchanged++
            } else {
                if (next.rating != current.rating) ratingsChanged = true
                if (next.favorite != current.favorite) favoritesChanged = true
                if (next.playCount != current.playCount || next.lastPlayedAt != current.lastPlayedAt) {
                    playsChanged = true
                }
                updates.add(next.copy(updatedAt = clock()))
            }
        }
        // Each table is flagged only when one of its fields actually changed in some update.
        if (updates.isNotEmpty()) {
            userDao.upsertAll(updates)
            tx.markUserDataChanged()
            if (ratingsChanged) tx.markChanged("ratings")
            if (favoritesChanged) tx.markChanged("favorites")
            if (playsChanged) tx.markChanged("user_data")
        }
        UserImportResult(updates.size, unchanged, unresolved)
    }

    fun notifyPlaylistChanged(tx: Transaction, kind: String) {
        tx.markChanged("playlists")
        // Remote playlists only flag the playlists table; any other kind also flags user data.
        if (kind != "remote") {
            tx.markUserDataChanged()
        }
    }

    /** Keeps the stored album key while the canonical album is unchanged. */
    private fun albumKeyFor(existing: TrackEntity?, albumCanon: String): String {
        // With a stored canon "a" and key "k1", a new canon "a" keeps "k1", while a new canon "b"
        // gives key "b".
        if (existing != null && existing.albumCanon == albumCanon) {
            return existing.albumKey
        }
        return albumCanon
    }

    private fun notifyChangedTables(tx: Transaction, result: RecomputeResult) {
        // Albums are flagged with their specific keys, while artists and genres are flagged as
        // whole tables only when their counts are positive.
        if (!result.isEmpty) {
            tx.markChanged("albums", result.albumKeys)
            if (result.artistCount > 0) {
                tx.markChanged("artists")
            }
            if (result.genreCount > 0) {
                tx.markChanged("genres")
            }
        }
    }

    private fun refreshAggregates(tx: Transaction) {
        notifyChangedTables(tx, BrowseIndexer.instance.recomputeAll(tx.database))
    }

    /** Rebuilds up to [limit] stale aggregates; true while more remain. */
    fun recomputeStaleBatch(tx: Transaction, limit: Long): Boolean {
        // The returned pair holds the recompute result and whether stale entries remain.
        val batch = BrowseIndexer.recomputeBatchDefault(BrowseIndexer.instance, tx.database, limit, 0, 4, null)
        val result = batch.first
        val more = batch.second
        notifyChangedTables(tx, result)
        return more
    }

    private fun recomputeAggregatesFor(tx: Transaction, tracks: Collection<TrackEntity>) {
        notifyChangedTables(
            tx,
            BrowseIndexer.instance.recomputeKeys(
                tx.database,
                tracks.map { it.albumTitleKey },
                tracks.map { it.artistKey },
                tracks.map { it.genreKey },
            ),
        )
    }

    /**
     * Moves existing user data with a matching key onto the targets' user keys. A user-data row
     * claimed by more than one target is left alone. Returns the relinked user keys.
     */
    private fun relinkByMatchKey(tx: Transaction, targets: List<Target>): List<String> {
        // Only targets with a non-empty match key and a known duration can be relinked.
        val candidates = targets.filter { !it.matchKey.isNullOrEmpty() && it.durationMs != null }
        if (candidates.isEmpty()) return emptyList()
        val userDao = tx.database.userDao()
        val byMatchKey = userDao.findByMatchKeys(candidates.map { it.matchKey!! }.distinct()).groupBy { it.matchKey }
        if (byMatchKey.isEmpty()) return emptyList()
        val matches = candidates.mapNotNull { target ->
            val existing = byMatchKey[target.matchKey].orEmpty()
            // MatchResolver returns at most one existing user row for a target, judged by origin
            // kind, match key and duration, or null for no match.
            MatchResolver.resolve(
                target.originKind,
                target.matchKey,
                target.durationMs,
                existing.map { MatchCandidate(it.userKey, it.originKind, it.matchKey, it.durationMs) },
            )?.let { target to it.userKey }
        }
        // A row picked by several targets is skipped for all of them; if T1 and T2 both pick u1,
        // claims[u1] is 2 and neither is relinked.
        val claims = matches.groupingBy { (_, userKey) -> userKey }.eachCount()
        val relinked = ArrayList<String>()
        for ((target, userKey) in matches) {
            if (claims[userKey] != 1) continue
            // rekey moves the row to the target's user key, then the row is reread under that key
            // so its identity columns can be refreshed.
            userDao.rekey(userKey, target.userKey)
            val entity = userDao.findByUserKey(target.userKey)
            if (entity != null) {
                userDao.upsert(
                    entity.copy(
                        updatedAt = clock(),
                        originKind = target.originKind,
                        matchKey = target.matchKey,
                        durationMs = target.durationMs,
                    ),
                )
            }
            // The key counts as relinked even when the reread finds no row.
            relinked.add(target.userKey)
        }
        if (relinked.isNotEmpty()) {
            tx.markUserDataChanged()
            tx.markChanged("user_data")
        }
        return relinked
    }

    /**
     * The tracks rebuilt by reapplyOverrides are not returned and not recomputed here, so the
     * caller's aggregates may stay stale.
     */
    fun relinkTargets(tx: Transaction, targets: List<RecoveryTarget>): List<String> {
        val relinked = relinkByMatchKey(tx, targets.map { Target(it.userKey, it.originKind, it.matchKey, it.durationMs) })
        reapplyOverrides(tx, relinked)
        return relinked
    }

    /** Copies origin kind, match key and duration of the upserted tracks onto their existing user data. */
    private fun syncUserIdentity(
        tx: Transaction,
        tracks: List<TrackEntity>,
        userByKey: Map<String, TrackUserEntity>,
        originKindByUserKey: Map<String, String>,
    ) {
        // Only user data that existed before the upsert is updated, without touching updatedAt;
        // when several tracks share a user key, the last one wins.
        val updates = tracks.mapNotNull { track ->
            userByKey[track.userKey]?.let { user ->
                val originKind = originKindByUserKey.getValue(track.userKey)
                if (user.originKind != originKind || user.matchKey != track.matchKey || user.durationMs != track.durationMs) {
                    user.copy(originKind = originKind, matchKey = track.matchKey, durationMs = track.durationMs)
                } else {
                    null
                }
            }
        }.associateBy { it.userKey }.values.toList()
        if (updates.isEmpty()) return
        tx.database.userDao().upsertAll(updates)
        tx.markUserDataChanged()
    }

    fun removeFromPlaylist(id: String, trackIds: List<String>): Boolean =
        updatePlaylistTracks(id) { current, keys ->
            val removed = keys(trackIds).toSet()
            current.filter { it !in removed }
        }

    /**
     * Rebuilds the derived columns of up to [limit] tracks after [afterId]. Stores the last id as
     * cursor when [cursorVersion] is given and returns it, or null when no tracks are left.
     */
    fun reprocessTracksAfter(afterId: String, limit: Int, cursorVersion: Long?): String? = store.mutationHub.write { tx ->
        val trackDao = tx.database.trackDao()
        // Tracks are paged by id strictly after afterId, and callers pass the returned id back
        // until null comes back.
        val page = trackDao.pageAfter(afterId, limit)
        if (page.isEmpty()) return@write null
        val userByKey = tx.database.userDao().findByUserKeys(page.map { it.userKey }.distinct()).associateBy { it.userKey }
        val previous = ArrayList<TrackEntity>()
        val rebuilt = ArrayList<TrackEntity>()
        for (track in page) {
            val record = toRecord(track)
            val overrides = overridesOf(userByKey[track.userKey])
            val resolved = TrackResolver.resolve(record, overrides)
            // The stored content hash is reused and computed only when the stored value is null.
            val contentHash = track.contentHash ?: ContentHasher.hash(record)
            val next = buildTrackEntity(record, resolved, contentHash, hashOverrides(overrides), albumKeyFor(track, resolved.keys.albumCanon))
                .copy(folderPath = track.folderPath, folderKey = track.folderKey)
            // Only rows that differ are written; the previous versions are kept so their old keys
            // are also marked dirty.
            if (next != track) {
                previous.add(track)
                rebuilt.add(next)
            }
        }
        if (rebuilt.isNotEmpty()) {
            trackDao.upsertAll(rebuilt)
            BrowseIndexer.instance.markTrackKeysDirty(tx.database, previous + rebuilt)
            tx.markChanged("tracks")
        }
        if (cursorVersion != null) {
            // The cursor advances even when nothing on the page changed, so a resumed pass does
            // not recheck it.
            tx.database.metaDao().setCursor("sort_key_cursor:", page.last().id, cursorVersion)
        }
        page.last().id
    }

    /** Rebuilds the tracks of the given user keys whose overrides hash is outdated; returns old and new rows. */
    fun reapplyOverrides(tx: Transaction, userKeys: Collection<String>): List<TrackEntity> {
        val changed = ArrayList<TrackEntity>()
        val trackDao = tx.database.trackDao()
        val userDao = tx.database.userDao()
        for (userKey in userKeys) {
            val overrides = overridesOf(userDao.findByUserKey(userKey))
            val overridesHash = hashOverrides(overrides)
            // For each key, only tracks whose stored overridesHash differs are rebuilt; of two
            // tracks sharing a key, an already current one is left alone.
            val stale = trackDao.findByUserKey(userKey).filter { it.overridesHash != overridesHash }
            if (stale.isNotEmpty()) {
                val rebuilt = stale.map { track ->
                    val record = toRecord(track)
                    val resolved = TrackResolver.resolve(record, overrides)
                    val contentHash = track.contentHash ?: ContentHasher.hash(record)
                    buildTrackEntity(record, resolved, contentHash, overridesHash, albumKeyFor(track, resolved.keys.albumCanon))
                        .copy(folderPath = track.folderPath, folderKey = track.folderKey)
                }
                trackDao.upsertAll(rebuilt)
                BrowseIndexer.instance.markTrackKeysDirty(tx.database, stale + rebuilt)
                // Old and new rows are returned together, and callers use them to recompute
                // aggregates, which this method does not do itself.
                changed.addAll(stale + rebuilt)
                tx.markChanged("tracks")
            }
        }
        return changed
    }

    /**
     * Maps track ids to user keys, creating missing user data; ids of unknown tracks are parsed.
     * Ids that resolve to no user key are dropped.
     */
    fun resolveUserKeys(tx: Transaction, trackIds: List<String>): List<String> {
        val tracksById = tx.database.trackDao().findByIds(trackIds.distinct()).associateBy { it.id }
        // Known tracks get their user data created here, before the detached ids are handled.
        ensureUserData(tx, tracksById.values)
        val parsed = trackIds
            .filter { !tracksById.containsKey(it) }
            .mapNotNull { DetachedKeys.INSTANCE.parseRemote(it) }
            .distinctBy { it.userKey }
        if (parsed.isNotEmpty()) {
            val userDao = tx.database.userDao()
            val existing = userDao.findByUserKeys(parsed.map { it.userKey }).mapTo(HashSet()) { it.userKey }
            // Parsed ids without a stored row get a minimal row that carries only the key, origin
            // kind and timestamp.
            val created = parsed
                .filter { it.userKey !in existing }
                .map { TrackUserEntity(userKey = it.userKey, updatedAt = clock(), originKind = it.originKind) }
            if (created.isNotEmpty()) {
                userDao.upsertAll(created)
            }
        }
        // The output keeps input order and duplicates: ["t1", "x", "t1"], where "x" is neither
        // stored nor parsable, gives [k1, k1].
        return trackIds.mapNotNull { id -> tracksById[id]?.userKey ?: DetachedKeys.INSTANCE.parseRemote(id)?.userKey }
    }

    fun setFavorite(trackId: String, favorite: Boolean): Boolean =
        updateTrackUserField(trackId, "favorites", { tx, track, user ->
            TrackFieldWriter.recordChange(tx, track, "favorite", TrackFieldWriter.encodeBoolean(user.favorite), clock())
        }) { it.copy(favorite = favorite) }

    fun setOverrides(trackId: String, overrides: TrackOverrides): Boolean = store.mutationHub.write { tx ->
        val track = tx.database.trackDao().findById(trackId) ?: return@write false
        val current = getOrCreateUserData(tx, track).first
        val next = applyOverrides(current, overrides)
        // When applyOverrides leaves the user data as it is, nothing is written and the result is
        // false.
        if (next == current) return@write false
        tx.database.userDao().upsert(next.copy(updatedAt = clock()))
        tx.markUserDataChanged()
        // Tracks of this key are rebuilt with the new overrides hash and their aggregates are
        // recomputed in the same transaction.
        recomputeAggregatesFor(tx, reapplyOverrides(tx, listOf(track.userKey)))
        true
    }

    /**
     * Re-resolves the playlist-only tracks of [serverId] page by page, setting their media kind to
     * "hidden" when [hidden] is set. Returns the number of rebuilt tracks.
     */
    fun refreshPlaylistOnlyTracks(serverId: String, hidden: Boolean): Int {
        // An empty serverId returns 0 without any query.
        if (serverId.isEmpty()) return 0
        val mediaKind = if (hidden) "hidden" else null
        var cursor = ""
        var updated = 0
        while (true) {
            // Each page of up to 500 rows runs in its own transaction, and the pair holds the last
            // id of the page (null when the page was empty) and the number of rebuilt rows.
            val result: Pair<String?, Int> = store.mutationHub.write { tx ->
                val trackDao = tx.database.trackDao()
                val page = trackDao.pageByServer(serverId, "%\"playlistOnly\":true%", cursor, 500)
                if (page.isEmpty()) return@write null to 0
                // Rows already at the target media kind are skipped, and the JSON check confirms
                // the flag that the text pattern only pre-selected.
                val stale = page.filter { it.mediaKind != mediaKind && isPlaylistOnly(it.providerExtra) }
                // A page with nothing stale still advances the cursor.
                if (stale.isEmpty()) return@write page.last().id to 0
                val userByKey = tx.database.userDao().findByUserKeys(stale.map { it.userKey }.distinct())
                    .associateBy { it.userKey }
                val rebuilt = stale.map { track ->
                    val record = toRecord(track).copy(
                        addedAt = track.addedAt?.takeIf { it != 0L },
                        mediaKind = mediaKind,
                    )
                    val overrides = overridesOf(userByKey[track.userKey])
                    val resolved = TrackResolver.resolve(record, overrides)
                    // The content hash is computed again because the media kind in the record
                    // changed.
                    buildTrackEntity(record, resolved, ContentHasher.hash(record), hashOverrides(overrides), albumKeyFor(track, resolved.keys.albumCanon))
                        .copy(folderPath = track.folderPath, folderKey = track.folderKey)
                }
                trackDao.upsertAll(rebuilt)
                val touched = stale + rebuilt
                BrowseIndexer.instance.markTrackKeysDirty(tx.database, touched)
                tx.markChanged("tracks")
                recomputeAggregatesFor(tx, touched)
                page.last().id to rebuilt.size
            }
            val next = result.first
            updated += result.second
            // The loop ends at the first empty page, and the total adds up the rebuilt rows of all
            // pages.
            if (next == null) return updated
            cursor = next
        }
    }

    fun setPlaylistTracks(id: String, trackIds: List<String>): Boolean =
        updatePlaylistTracks(id) { _, keys -> keys(trackIds) }

    fun setPosition(trackId: String, positionMs: Long): Boolean =
        updateTrackUserField(trackId, null) { it.copy(position = positionMs.coerceAtLeast(0L)) }

    fun setRating(trackId: String, rating: Int): Boolean =
        updateTrackUserField(trackId, "ratings", { tx, track, user ->
            TrackFieldWriter.recordChange(tx, track, "rating", TrackFieldWriter.encodeInt(user.rating), clock())
        }) { it.copy(rating = rating.coerceIn(0, 5)) }

    /**
     * Applies [transform] to the track's user data and stores it when it changed, then marks
     * [table] changed and runs [write] with the new user data.
     */
    private fun updateTrackUserField(
        trackId: String,
        table: String?,
        write: ((Transaction, TrackEntity, TrackUserEntity) -> Unit)? = null,
        transform: (TrackUserEntity) -> TrackUserEntity,
    ): Boolean = store.mutationHub.write { tx ->
        val track = tx.database.trackDao().findById(trackId) ?: return@write false
        // Even a newly created user row is not stored when the transform leaves it equal, and the
        // result is false then.
        val current = getOrCreateUserData(tx, track).first
        val next = transform(current)
        if (next == current) return@write false
        tx.database.userDao().upsert(next.copy(updatedAt = clock()))
        tx.markUserDataChanged()
        if (table != null) {
            tx.markChanged(table)
        }
        // The write callback runs after the upsert in the same transaction and receives the
        // updated user data.
        write?.invoke(tx, track, next)
        true
    }
}
