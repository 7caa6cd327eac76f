/*
 * Serves the library screens from SQLite through raw bound queries: song id pages in title, album
 * or coverflow order; a track's index within the songs, favorites, artist, genre or playlist
 * lists; an album's index; and pages of an artist's tracks. Each public read runs inside
 * readStable or readStableTriple, which repeat the query until the store revision is the same
 * before and after it. Unfiltered album-ordered pages leave keyset resume points in albumCursors,
 * and a later request can reuse one only if it starts where a full page ended and the revision key
 * has not moved. Counts are memoised through the store's cached and cachedOffline helpers under
 * string keys.
 */
package app.library.bridge

import android.database.Cursor
import androidx.sqlite.db.SimpleSQLiteQuery
import com.jalvirix.librarydb.db.LibraryDatabase
import com.jalvirix.librarydb.db.LibraryStore
import com.jalvirix.librarydb.db.TrackEntity
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Library paging and position queries: song id pages (by title, album or
 * coverflow order), per-list track positions, album positions and artist
 * track pages. Results are returned as Capacitor [JSObject]s, see [toJsObject].
 */
internal class TrackPager(private val store: LibraryStore) {

    // Keyset resume points for album-ordered song id pages, keyed by "order\u0001offset".
    private val albumCursors = ConcurrentHashMap<String, AlbumCursor>()

    /**
     * albumKeys is non-null only for album and coverflow orders and lines up one to one with ids.
     * revision is the store revision the page was read at. contentRevision is the revision key
     * from loadSongIds: the content revision, plus the offline revision when offlineOnly is set.
     */
    class SongIdsPage(
        val ids: List<String>,
        val albumKeys: List<String>?,
        val total: Int,
        val revision: Long,
        val contentRevision: Long,
    )

    /**
     * a and b are the major and minor album sort keys of the last album on a page: title then
     * artist for album order, artist then title for coverflow. key is that album's key. skip is
     * how many of its rows earlier pages already returned. revision is the revision key the cursor
     * was built at.
     */
    private class AlbumCursor(
        val revision: Long,
        val a: String,
        val b: String,
        val key: String,
        val skip: Int,
    )

    private val database: LibraryDatabase
        get() = store.database

    /**
     * Values are passed as bind arguments, never spliced into the SQL. The caller owns the
     * returned Cursor and must close it, which every caller here does with use.
     */
    private fun runQuery(sql: String, args: List<Any?>): Cursor =
        database.query(SimpleSQLiteQuery(sql, args.toTypedArray()))

    /**
     * An empty result gives 0 rather than an error.
     */
    private fun queryCount(sql: String, args: List<Any?>): Int =
        runQuery(sql, args).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    // Runs the block until the store revision did not change underneath it
    // (three tries), then once more under the store's write gate.
    private fun <T> readStable(block: () -> T): Pair<T, Long> {
        // Reads the revision, runs the block, then compares the revision again. A mutation that
        // lands mid-read changes it and forces another try, so a returned result never mixes two
        // revisions.
        for (attempt in 0 until 3) {
            val revision = store.revision
            val result = block()
            if (store.revision == revision) {
                return Pair(result, revision)
            }
        }
        // After three unstable tries, the block and the revision read run inside a single
        // mutationHub.write call, so they are taken together.
        return store.mutationHub.write { Pair(block(), store.revision) }
    }

    // Same as readStable, for results that already carry the revision they were read at.
    private fun <A, B> readStableTriple(block: () -> Triple<A, B, Long>): Triple<A, B, Long> {
        // The block reports the revision it ended at (loadSongIds reads store.revision last), and
        // that value is compared with the revision read before it ran.
        for (attempt in 0 until 3) {
            val revision = store.revision
            val result = block()
            if (result.third == revision) {
                return result
            }
        }
        return store.mutationHub.write { block() }
    }

    private fun rememberCursor(key: String, cursor: AlbumCursor) {
        // Once the map holds more than 16 entries, it is emptied before the insert. It therefore
        // never holds more than 17 cursors.
        if (albumCursors.size > 16) {
            albumCursors.clear()
        }
        albumCursors[key] = cursor
    }

    /**
     * Returns null when the album row is missing. Null sort columns come back as empty strings.
     */
    private fun albumSortKeys(albumKey: String): Pair<String, String>? =
        runQuery("SELECT title_sort, artist_sort FROM album WHERE album_key = ?", listOf(albumKey)).use {
            if (it.moveToFirst()) Pair(it.getString(0) ?: "", it.getString(1) ?: "") else null
        }

    private fun toJsObject(page: SongIdsPage): JSObject {
        val ids = JSArray()
        for (id in page.ids) {
            ids.put(id)
        }
        val obj = JSObject().put("ids", ids).put("total", page.total).put("revision", page.revision)
            .put("contentRevision", page.contentRevision)
        val albumKeys = page.albumKeys
        if (albumKeys != null) {
            // Index of the first id of each album run, and that run's album key.
            val starts = JSArray()
            val keys = JSArray()
            var previous: String? = null
            albumKeys.forEachIndexed { index, key ->
                if (index == 0 || key != previous) {
                    starts.put(index)
                    keys.put(key)
                }
                previous = key
            }
            obj.put("albumStarts", starts).put("albumKeys", keys)
        }
        return obj
    }

    fun queryTracksJson(sort: String?, genreKey: String?, artistKey: String?, offset: Int?, limit: Int?,
                   trackArtist: Boolean, offlineOnly: Boolean): JSObject =
        toJsObject(querySongIds(sort, genreKey, artistKey, offset, limit, trackArtist, offlineOnly))

    /**
     * offset defaults to 0 and limit to 5000. Out-of-range values fail through PageArgs.fail
     * before any query runs.
     */
    fun querySongIds(sort: String?, genreKey: String?, artistKey: String?, offset: Int?, limit: Int?,
                     trackArtist: Boolean, offlineOnly: Boolean): SongIdsPage {
        val pageOffset = offset ?: 0
        val pageLimit = limit ?: 5000
        if (pageOffset < 0) {
            PageArgs.fail("offset must be >= 0")
        }
        if (pageLimit < 1 || pageLimit > 20000) {
            PageArgs.fail("limit must be 1..20000")
        }
        val order = (sort ?: "title").lowercase()
        val clauses = mutableListOf("t.playable = 1")
        val params = ArrayList<Any?>()
        // A blank genre or artist key adds no clause and no parameter, so it behaves the same as
        // null.
        if (genreKey != null && !genreKey.isBlank()) {
            clauses.add("t.genre_key = ?")
            params.add(genreKey)
        }
        if (artistKey != null && !artistKey.isBlank()) {
            clauses.add(if (trackArtist) "t.track_artist_key = ?" else "t.artist_key = ?")
            params.add(artistKey)
        }
        if (offlineOnly) {
            // Remote tracks are kept only when they have a row in offline_track. Local tracks
            // always pass.
            clauses.add("(t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o))")
        }
        val where = clauses.joinToString(" AND ")
        val albumOrdered = order == "album" || order == "coverflow"
        // In both album orders, "a.album_key IS NULL" sorts tracks that have no album row after
        // all listed ones. Disc and track numbers sort NULLs last in the same way, and t.id breaks
        // the final ties so every order is total.
        val pageSql = when (order) {
            "title" -> "SELECT t.id, t.album_key FROM track t WHERE " + where +
                " ORDER BY t.title_sort, t.id LIMIT ? OFFSET ?"
            "album", "coverflow" ->
                "SELECT t.id, t.album_key FROM track t LEFT JOIN album a ON a.album_key = t.album_key WHERE " + where +
                    " ORDER BY a.album_key IS NULL, " +
                    (if (order == "album") "a.title_sort, a.artist_sort" else "a.artist_sort, a.title_sort") +
                    ", t.album_key, t.display_disc_no IS NULL, t.display_disc_no, t.display_track_no IS NULL, t.display_track_no, t.title_sort, t.id LIMIT ? OFFSET ?"
            else -> PageArgs.fail("unknown sort '$sort' (title|album|coverflow)")
        }
        val countSql = "SELECT COUNT(*) FROM track t WHERE " + where
        // Keyset cursors are used only for the plain album and coverflow listings: no genre or
        // artist parameter and not offline-only.
        val useAlbumCursor = albumOrdered && params.isEmpty() && !offlineOnly
        val (page, total, revision) = readStableTriple {
            loadSongIds(offlineOnly, pageLimit, albumOrdered, useAlbumCursor, order, pageOffset, pageSql, params,
                genreKey, artistKey, trackArtist, countSql)
        }
        // Album keys are dropped for title order, so toJsObject emits no album runs for it.
        return SongIdsPage(page.first, if (albumOrdered) page.second else null, total, revision, page.third)
    }

    private fun loadSongIds(offlineOnly: Boolean, limit: Int, withAlbumKeys: Boolean, useAlbumCursor: Boolean,
                            order: String, offset: Int, pageSql: String, params: List<Any?>, genreKey: String?,
                            artistKey: String?, trackArtist: Boolean, countSql: String,
    ): Triple<Triple<List<String>, List<String>, Long>, Int, Long> {
        // Returns ((ids, albumKeys, revisionKey), total, store.revision). The last field is the
        // one readStableTriple compares.
        val contentRevision = store.contentRevision
        // Example: content revision 10 and offline revision 3 give key 13 for offline-only pages.
        // Without the offline flag the key is 10.
        val revisionKey = if (offlineOnly) contentRevision + store.offlineRevision else contentRevision
        // Initial capacity is capped at 4096 so a large limit does not preallocate huge lists.
        val ids = ArrayList<String>(minOf(limit, 4096))
        val albumKeys = ArrayList<String>(if (withAlbumKeys) minOf(limit, 4096) else 0)
        val cursor = if (useAlbumCursor) {
            // Cursors are stored under the offset + limit of the page that made them. Only a
            // request starting exactly where an earlier full page ended finds one, and only while
            // the revision key matches.
            albumCursors["$order\u0001$offset"]?.takeIf { it.revision == revisionKey }
        } else {
            null
        }
        if (useAlbumCursor) {
            val coverflow = order == "coverflow"
            // Counts playable tracks that join an album row, which are the rows the album-listed
            // queries can return.
            val listedTotal = store.cached("songIds:albumListed") {
                queryCount("SELECT COUNT(*) FROM album a CROSS JOIN track t ON t.album_key = a.album_key WHERE t.playable = 1",
                    emptyList())
            }
            // True when some playable tracks have no album row. Those tracks go after all listed
            // ones.
            val hasUnlisted = store.countPlayable() > listedTotal
            // The keyset query starts at the cursor's album: major > a, or major = a with minor >
            // b, or the same sort keys with album_key >= key. OFFSET cursor.skip then drops that
            // album's rows already returned. This path is skipped while unlisted tracks exist.
            if (cursor != null && !hasUnlisted) {
                fetchIds(ids, withAlbumKeys, albumKeys,
                    if (coverflow)
                        "SELECT t.id, t.album_key FROM album a CROSS JOIN track t ON t.album_key = a.album_key WHERE t.playable = 1 AND a.artist_sort >= ? AND (a.artist_sort > ? OR a.title_sort > ? OR (a.title_sort = ? AND a.album_key >= ?)) ORDER BY a.artist_sort, a.title_sort, a.album_key, t.display_disc_no IS NULL, t.display_disc_no, t.display_track_no IS NULL, t.display_track_no, t.title_sort, t.id LIMIT ? OFFSET ?"
                    else
                        "SELECT t.id, t.album_key FROM album a CROSS JOIN track t ON t.album_key = a.album_key WHERE t.playable = 1 AND a.title_sort >= ? AND (a.title_sort > ? OR a.artist_sort > ? OR (a.artist_sort = ? AND a.album_key >= ?)) ORDER BY a.title_sort, a.artist_sort, a.album_key, t.display_disc_no IS NULL, t.display_disc_no, t.display_track_no IS NULL, t.display_track_no, t.title_sort, t.id LIMIT ? OFFSET ?",
                    listOf(cursor.a, cursor.a, cursor.b, cursor.b, cursor.key, limit, cursor.skip))
            } else if (offset < listedTotal) {
                // Offsets in the first half are read forward with a plain OFFSET. Later offsets
                // are read from the end, so SQLite skips fewer rows.
                if (offset <= listedTotal / 2) {
                    fetchIds(ids, withAlbumKeys, albumKeys,
                        if (coverflow)
                            "SELECT t.id, t.album_key FROM album a CROSS JOIN track t ON t.album_key = a.album_key WHERE t.playable = 1 ORDER BY a.artist_sort, a.title_sort, a.album_key, t.display_disc_no IS NULL, t.display_disc_no, t.display_track_no IS NULL, t.display_track_no, t.title_sort, t.id LIMIT ? OFFSET ?"
                        else
                            "SELECT t.id, t.album_key FROM album a CROSS JOIN track t ON t.album_key = a.album_key WHERE t.playable = 1 ORDER BY a.title_sort, a.artist_sort, a.album_key, t.display_disc_no IS NULL, t.display_disc_no, t.display_track_no IS NULL, t.display_track_no, t.title_sort, t.id LIMIT ? OFFSET ?",
                        listOf(limit, offset))
                } else {
                    // Past the middle: read the window from the end in reverse order, then flip it back.
                    val end = minOf(listedTotal, offset + limit)
                    // ids is still empty here, but only the rows appended by this fetch are
                    // reversed.
                    val start = ids.size
                    val reversedSql = if (coverflow)
                        "SELECT t.id, t.album_key FROM album a CROSS JOIN track t ON t.album_key = a.album_key WHERE t.playable = 1 ORDER BY a.artist_sort DESC, a.title_sort DESC, a.album_key DESC, t.display_disc_no IS NULL DESC, t.display_disc_no DESC, t.display_track_no IS NULL DESC, t.display_track_no DESC, t.title_sort DESC, t.id DESC LIMIT ? OFFSET ?"
                    else
                        "SELECT t.id, t.album_key FROM album a CROSS JOIN track t ON t.album_key = a.album_key WHERE t.playable = 1 ORDER BY a.title_sort DESC, a.artist_sort DESC, a.album_key DESC, t.display_disc_no IS NULL DESC, t.display_disc_no DESC, t.display_track_no IS NULL DESC, t.display_track_no DESC, t.title_sort DESC, t.id DESC LIMIT ? OFFSET ?"
                    // Example: listedTotal 1000, offset 700, limit 100 gives end 800. The query
                    // reads 100 rows descending after skipping 200, which returns rows 799 down to
                    // 700. The reverse restores 700 to 799. Every NULL test is flipped to DESC as
                    // well, so the descending order mirrors the ascending one exactly.
                    fetchIds(ids, withAlbumKeys, albumKeys, reversedSql, listOf(end - offset, listedTotal - end))
                    ids.subList(start, ids.size).reverse()
                    // withAlbumKeys is true on this path, so albumKeys has as many new entries as
                    // ids and both reversals stay aligned.
                    albumKeys.subList(start, albumKeys.size).reverse()
                }
            }
            // Tracks without an album row come after all album-listed tracks.
            if (ids.size < limit && hasUnlisted) {
                fetchIds(ids, withAlbumKeys, albumKeys,
                    "SELECT t.id, t.album_key FROM track t WHERE t.playable = 1 AND NOT EXISTS (SELECT 1 FROM album a WHERE a.album_key = t.album_key) ORDER BY t.album_key, t.display_disc_no IS NULL, t.display_disc_no, t.display_track_no IS NULL, t.display_track_no, t.title_sort, t.id LIMIT ? OFFSET ?",
                    listOf(limit - ids.size, maxOf(0, offset - listedTotal)))
            }
            // A full page leaves a keyset cursor for the page that follows it.
            if (!hasUnlisted && ids.size == limit) {
                val lastKey = albumKeys.last()
                // run counts the trailing rows that share the last album key. Example: keys [A, A,
                // B, B, B] give indexOfLast = 1 and run = 5 - 1 - 1 = 3. If the whole page is one
                // album, indexOfLast returns -1 and run equals the page size.
                val run = albumKeys.size - albumKeys.indexOfLast { it != lastKey } - 1
                val continuesCursor = cursor != null && cursor.key == lastKey
                // A page made of a single album, with no cursor telling how many of that album's
                // rows came before it, cannot give a correct skip, so no cursor is stored.
                val complete = run < albumKeys.size || continuesCursor
                // When the whole page continues the cursor's album, the earlier skip carries over.
                // Example: cursor skip 3 and five more rows of that album give skip 8.
                val skip = if (run == albumKeys.size && cursor != null && cursor.key == lastKey) run + cursor.skip else run
                if (complete) {
                    val sortKeys = albumSortKeys(lastKey)
                    if (sortKeys != null) {
                        val (title, artist) = sortKeys
                        // The pair order matches the keyset query for each order: title then
                        // artist for album, artist then title for coverflow.
                        val (a, b) = if (coverflow) Pair(artist, title) else Pair(title, artist)
                        rememberCursor("$order\u0001${offset + limit}", AlbumCursor(revisionKey, a, b, lastKey, skip))
                    }
                }
            }
        } else {
            // limit and offset are appended after the filter parameters because the SQL ends with
            // "LIMIT ? OFFSET ?".
            fetchIds(ids, withAlbumKeys, albumKeys, pageSql, params + listOf(limit, offset))
        }
        // Without filters, totals come from the store's own counters. With filters, the count
        // query is cached under a key built from genre, artist and the track-artist flag, using
        // the offline cache for offline-only pages.
        val total = if (offlineOnly && params.isEmpty()) {
            store.queries.countSongs()
        } else if (offlineOnly) {
            store.cachedOffline("songIds:count\u0001${genreKey ?: ""}\u0001${artistKey ?: ""}\u0001$trackArtist") {
                queryCount(countSql, params)
            }
        } else if (params.isEmpty()) {
            store.countPlayable()
        } else {
            store.cached("songIds:count\u0001${genreKey ?: ""}\u0001${artistKey ?: ""}\u0001$trackArtist") {
                queryCount(countSql, params)
            }
        }
        // store.revision is read last, so readStableTriple can detect a mutation at any point
        // during this method.
        return Triple(Triple(ids, albumKeys, revisionKey), total, store.revision)
    }

    /**
     * Appends rows to the given lists and does not clear them. A NULL album key is stored as an
     * empty string, which keeps albumKeys aligned with ids.
     */
    private fun fetchIds(ids: MutableList<String>, withAlbumKeys: Boolean, albumKeys: MutableList<String>,
                         sql: String, params: List<Any?>) {
        runQuery(sql, params).use { cursor ->
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0))
                if (withAlbumKeys) {
                    albumKeys.add(cursor.getString(1) ?: "")
                }
            }
        }
    }

    /**
     * index is -1 when the id is missing or not playable. total is still returned in that case.
     */
    fun getTrackPosition(trackId: String?): JSObject = StoreGuard.run(store) {
        val id = PageArgs.requireString("id", trackId)
        val (position, revision) = readStable { computeTrackPosition(id) }
        JSObject().put("index", position.first).put("total", position.second).put("revision", revision)
    }

    /**
     * The index counts playable tracks ordered before (title_sort, id), which is the zero-based
     * position in the title page order. INDEXED BY makes SQLite fail the query rather than use
     * another plan if that index is missing.
     */
    private fun computeTrackPosition(trackId: String): Pair<Int, Int> {
        val total = store.countPlayable()
        val key = runQuery("SELECT title_sort FROM track WHERE id = ? AND playable = 1",
            listOf(trackId)).use { if (it.moveToFirst()) it.getString(0) ?: "" else null }
            ?: return Pair(-1, total)
        val index = queryCount(
            "SELECT COUNT(*) FROM track INDEXED BY index_track_playable_title_sort_id " +
                "WHERE playable = 1 AND (title_sort < ? OR (title_sort = ? AND id < ?))",
            listOf(key, key, trackId))
        return Pair(index, total)
    }

    fun getListPosition(trackId: String?, list: String?, artistKey: String?,
                        genreKey: String?, playlistId: String?, trackArtist: Boolean): JSObject =
        StoreGuard.run(store) {
            val id = PageArgs.requireString("id", trackId)
            val (position, revision) = readStable {
                computeListPosition(id, list, artistKey, trackArtist, genreKey, playlistId)
            }
            JSObject().put("index", position.first).put("total", position.second).put("revision", revision)
        }

    private fun computeListPosition(trackId: String, list: String?, artistKey: String?, trackArtist: Boolean,
                                    genreKey: String?, playlistId: String?): Pair<Int, Int> {
        // key is null when the track is missing or not playable. Each branch below then returns -1
        // as the index.
        val key = runQuery("SELECT title_sort FROM track WHERE id = ? AND playable = 1",
            listOf(trackId)).use { if (it.moveToFirst()) it.getString(0) ?: "" else null }
        return when ((list ?: "songs").lowercase()) {
            "favorites" -> {
                // The favorites index is counted through the track_user join. It is -1 when the
                // track is not a favorite, even though it is playable. total comes from
                // store.countFavorites.
                val where = "t.playable = 1 AND EXISTS (SELECT 1 FROM track_user u WHERE u.user_key = t.user_key AND u.favorite = 1)"
                Pair(if (key != null && trackMatchesFilter(trackId, where, emptyList())) {
                    queryCount(
                        "SELECT COUNT(*) FROM track_user u CROSS JOIN track t ON t.user_key = u.user_key " +
                            "WHERE u.favorite = 1 AND t.playable = 1 AND (t.title_sort < ? OR (t.title_sort = ? AND t.id < ?))",
                        listOf(key, key, trackId),
                    )
                } else -1, store.countFavorites())
            }
            "artist" -> {
                val artist = PageArgs.requireString("artistKey", artistKey)
                val where = "t.playable = 1 AND " + (if (trackArtist) "t.track_artist_key" else "t.artist_key") + " = ?"
                // This cache key matches the one loadArtistTracks uses for non-offline counts, so
                // both share one cached total.
                val total = store.cached("artistTracks:count\u0001$artist\u0001$trackArtist") {
                    queryCount("SELECT COUNT(*) FROM track t WHERE $where", listOf(artist))
                }
                Pair(if (trackMatchesFilter(trackId, where, listOf(artist))) {
                    countTracksBefore(key, trackId, where, listOf(artist))
                } else -1, total)
            }
            "genre" -> {
                val genre = PageArgs.requireString("genreKey", genreKey)
                val where = "t.playable = 1 AND t.genre_key = ?"
                Pair(
                    if (trackMatchesFilter(trackId, where, listOf(genre))) countTracksBefore(key, trackId, where, listOf(genre))
                    else -1,
                    store.cached("genre:$genre") { database.trackDao().countByGenre(genre) },
                )
            }
            "songs" -> Pair(if (key != null) queryCount(
                "SELECT COUNT(*) FROM track INDEXED BY index_track_playable_title_sort_id " +
                    "WHERE playable = 1 AND (title_sort < ? OR (title_sort = ? AND id < ?))",
                listOf(key, key, trackId)) else -1, store.countPlayable())
            "playlist" -> {
                // MIN picks the earliest slot when a track appears in the playlist more than once.
                // Hidden tracks count toward the position, and a playlist missing from
                // playlistCounts gets total 0.
                val id = PageArgs.requireString("playlistId", playlistId)
                val position = runQuery(
                    "SELECT MIN(pi.position) FROM playlist_item pi " +
                        "JOIN track t ON t.user_key = pi.user_key " +
                        "WHERE pi.playlist_id = ? AND t.id = ? AND (t.playable = 1 OR t.media_kind = 'hidden')",
                    listOf(id, trackId),
                ).use { if (it.moveToFirst() && !it.isNull(0)) it.getInt(0) else null }
                Pair(
                    if (position == null) -1 else queryCount(
                        "SELECT COUNT(*) FROM playlist_item pi " +
                            "JOIN track t ON t.user_key = pi.user_key " +
                            "WHERE pi.playlist_id = ? AND (t.playable = 1 OR t.media_kind = 'hidden') AND pi.position < ?",
                        listOf(id, position),
                    ),
                    store.playlistCounts()[id] ?: 0,
                )
            }
            else -> PageArgs.fail("unknown list '$list' (songs|artist|genre|favorites|playlist)")
        }
    }

    // Number of tracks matching the filter that sort before the given track by title.
    private fun countTracksBefore(titleSort: String?, trackId: String, where: String, params: List<Any?>): Int {
        // A null title sort means the track was not found as playable, so its position is -1.
        if (titleSort == null) {
            return -1
        }
        return queryCount(
            "SELECT COUNT(*) FROM track t WHERE " + where +
                " AND (t.title_sort < ? OR (t.title_sort = ? AND t.id < ?))",
            params + listOf(titleSort, titleSort, trackId))
    }

    /**
     * The track id is bound first because "t.id = ?" comes before the filter's own placeholders.
     */
    private fun trackMatchesFilter(trackId: String, where: String, params: List<Any?>): Boolean =
        queryCount("SELECT COUNT(*) FROM track t WHERE t.id = ? AND " + where, listOf<Any?>(trackId) + params) > 0

    fun getAlbumPosition(albumKey: String?, order: String?): JSObject = StoreGuard.run(store) {
        val key = PageArgs.requireString("albumKey", albumKey)
        // A null order means "albums". Any other value fails.
        val coverflow = when ((order ?: "albums").lowercase()) {
            "albums" -> false
            "coverflow" -> true
            else -> PageArgs.fail("unknown order '$order' (albums|coverflow)")
        }
        val (position, revision) = readStable { computeAlbumPosition(key, coverflow) }
        JSObject().put("index", position.first).put("total", position.second).put("revision", revision)
    }

    /**
     * The index counts albums before this one by (major, minor, album_key): title then artist for
     * albums, artist then title for coverflow. This is the same order the album-ordered track
     * queries use. It is -1 when the album row is missing.
     */
    private fun computeAlbumPosition(key: String, coverflow: Boolean): Pair<Int, Int> {
        val total = store.countAlbums()
        val sortKeys = runQuery(
            "SELECT title_sort, artist_sort FROM album WHERE album_key = ?",
            listOf(key),
        ).use {
            if (!it.moveToFirst()) null else {
                val titleSort = it.getString(0) ?: ""
                val artistSort = it.getString(1) ?: ""
                Pair(titleSort, artistSort)
            }
        }
        val position = if (sortKeys == null) -1 else {
            val keys = if (coverflow) Pair(sortKeys.second, sortKeys.first) else Pair(sortKeys.first, sortKeys.second)
            val major = if (coverflow) "artist_sort" else "title_sort"
            val minor = if (coverflow) "title_sort" else "artist_sort"
            queryCount(
                "SELECT COUNT(*) FROM album WHERE $major < ? OR ($major = ? AND ($minor < ? OR ($minor = ? AND album_key < ?)))",
                listOf(keys.first, keys.first, keys.second, keys.second, key),
            )
        }
        return Pair(position, total)
    }

    fun getArtistTracks(artistKey: String?, args: PageArgs, summaryOnly: Boolean,
                        trackArtist: Boolean, offlineOnly: Boolean): JSObject = StoreGuard.run(store) {
        val artistArg = PageArgs.requireString("artistKey", artistKey)
        // Offline-only appends the same remote/offline_track clause that querySongIds uses.
        val base = if (trackArtist) "t.playable = 1 AND t.track_artist_key = ?" else "t.playable = 1 AND t.artist_key = ?"
        val where = if (offlineOnly)
            base + " AND (t.origin != 'remote' OR t.id IN (SELECT o.id FROM offline_track o))"
        else base
        val (page, revision) = readStable { loadArtistTracks(where, artistArg, args, trackArtist, offlineOnly) }
        // The tracks are turned into display items by the store's display cache, then serialised
        // with the total and the stable revision.
        EntityJsonMapper.INSTANCE.itemsToJson(TrackDisplayCache.factory.forStore(store).buildTracks(page.first, summaryOnly), page.second, revision)
    }

    private fun loadArtistTracks(where: String, artistArg: String, args: PageArgs, trackArtist: Boolean,
                                 offlineOnly: Boolean): Pair<List<TrackEntity>, Int> {
        val ids = ArrayList<String>()
        // The artist key is bound first, then args.limit and args.offset for "LIMIT ? OFFSET ?".
        runQuery("SELECT t.id FROM track t WHERE " + where + " ORDER BY t.title_sort, t.id LIMIT ? OFFSET ?",
            listOf(artistArg, args.limit, args.offset)).use {
            while (it.moveToNext()) {
                ids.add(it.getString(0))
            }
        }
        // byIds may return rows in any order, so they are indexed by id and then reordered to
        // match the page.
        val byId = (database.trackDao().byIds(ids) as List<TrackEntity>).associateBy { it.id }
        val countKey = "artistTracks:count\u0001$artistArg\u0001$trackArtist"
        // The count is passed as a lambda, so it runs only if the cache asks for it.
        val count = { queryCount("SELECT COUNT(*) FROM track t WHERE " + where, listOf(artistArg)) }
        // Keep the page in query order; ids no longer present are skipped.
        val tracks = ids.mapNotNull { byId[it] }
        // Offline-only totals use the offline cache, so they are not shared with the unfiltered
        // artist count.
        return Pair(tracks, if (offlineOnly) store.cachedOffline(countKey, count) else store.cached(countKey, count))
    }
}
