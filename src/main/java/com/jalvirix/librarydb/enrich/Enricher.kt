/*
 * Runs enrichment passes one after another on a single daemon thread. start gives each request a
 * token and queues it; run takes the request off the queue, executes a Pass and reports the result
 * to the listeners even when the pass failed or was cancelled. schedule gathers track ids and
 * flushes them after a quiet period as a covers pass followed by a genres pass. Cover and genre
 * passes call the configured HTTP service, and re-extraction reads pictures embedded in the audio
 * files; both store images through setCover. The queue, cancel and running state is guarded by the
 * instance monitor, while a Pass's counters are touched only on the worker thread.
 */
package com.jalvirix.librarydb.enrich

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.sqlite.db.SimpleSQLiteQuery
import app.library.sync.BrowseIndexer
import app.library.sync.LibraryTrackSync
import app.library.sync.TrackRowMapper
import com.jalvirix.librarydb.db.LibraryStore
import com.jalvirix.librarydb.db.TrackEntity
import enrichment.EnrichKind
import enrichment.EnrichListener
import enrichment.EnrichRequest
import enrichment.EnrichResult
import images.HttpImageDownloader
import images.RemoteImageCache
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import model.TrackOverrides
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import remote.RemoteArtResolver

/**
 * Fills in covers and genres. Covers and genres come from the enrichment service at the base URL
 * set in the settings (there is none built in): `GET <base>/cover?artist=&album=` answers an image,
 * `GET <base>/genre?artist=` answers `{"genre": "..."}`, and 404 means the service has nothing.
 * Re-extraction reads the pictures embedded in local audio files. Covers are stored as artwork
 * files named by the SHA-256 of their bytes. Passes run one at a time, in the order started.
 */
internal class Enricher internal constructor(
    context: Context,
    private val storeOf: () -> LibraryStore,
    private val prefs: SharedPreferences,
    private val client: OkHttpClient = RemoteArtResolver.client,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** The running pass ([token] and [kind], null when idle), passes waiting, and track ids waiting for [schedule]. */
    class Status(val token: Long?, val kind: EnrichKind?, val queued: Int, val pending: Int)

    /**
     * Only the application context is kept, which outlives any activity that was passed in.
     */
    private val context: Context = context.applicationContext
    private val listeners = CopyOnWriteArrayList<EnrichListener>()
    /**
     * With one thread, passes and the debounced flush run strictly in submission order, so passes
     * started by a flush wait behind any already queued.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "librarydb-enrich").apply { isDaemon = true }
    }
    /**
     * Insertion order follows token order; an entry is removed when its pass begins, so a token
     * found here has not started yet.
     */
    private val queued = LinkedHashMap<Long, EnrichRequest>()
    /**
     * Tokens asked to stop. A pass checks this set between items, and run removes the token when
     * the pass ends.
     */
    private val cancelled = HashSet<Long>()
    /**
     * Only incremented under the monitor, so the first token is 1 and tokens never repeat within
     * an instance.
     */
    private var lastToken = 0L
    private var running: Pair<Long, EnrichKind>? = null
    private val pendingIds = LinkedHashSet<String>()
    /**
     * Once set, the next flush covers the whole library, whatever ids were also gathered.
     */
    private var pendingAll = false
    private var flush: ScheduledFuture<*>? = null

    fun addListener(listener: EnrichListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: EnrichListener) {
        listeners.remove(listener)
    }

    /** Whether passes start on their own for new tracks ([schedule]); off until turned on. */
    fun isEnabled(): Boolean = prefs.getBoolean(KEY_ENABLED, false)

    fun setEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    /** Queues a pass and returns its token. */
    @Synchronized
    fun start(request: EnrichRequest): Long {
        // Three calls in a row return 1, 2 and 3, and their passes run in that order.
        val token = ++lastToken
        queued[token] = request
        worker.execute { run(token) }
        return token
    }

    /**
     * When enabled, gathers [ids] (null: the whole library) for a covers pass and a genres pass
     * (keeping genres the tracks have), started [SCHEDULE_DELAY_MS] after the last call.
     */
    @Synchronized
    fun schedule(ids: Set<String>?) {
        if (!isEnabled()) return
        // A whole-library request and specific ids can both arrive before a flush; the
        // whole-library flag wins.
        if (ids == null) pendingAll = true else pendingIds.addAll(ids)
        // Each call restarts the delay: calls at 0 s and 3 s lead to one flush at about 8 s.
        // cancel(false) does not interrupt a flush that has already begun.
        flush?.cancel(false)
        flush = worker.schedule({ flushScheduled() }, SCHEDULE_DELAY_MS, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    private fun flushScheduled() {
        // The ids are copied before the set is cleared, so the passes keep their own snapshot.
        val ids = if (pendingAll) null else pendingIds.toSet()
        pendingAll = false
        pendingIds.clear()
        flush = null
        // Nothing was gathered, so no passes are started.
        if (ids != null && ids.isEmpty()) return
        start(EnrichRequest(EnrichKind.COVERS, ids))
        // Both passes go to the same single thread, so genres run after covers have finished.
        start(EnrichRequest(EnrichKind.GENRES, ids, overwrite = false))
    }

    /** Cancels the pass [token] (null: the running one); false when it is neither running nor queued. */
    @Synchronized
    fun cancel(token: Long?): Boolean {
        // With a null token and nothing running, there is nothing to cancel.
        val target = token ?: running?.first ?: return false
        // Tokens that have already finished, or were never issued, are refused.
        if (running?.first != target && !queued.containsKey(target)) return false
        // This only sets a flag. A queued pass will report as cancelled without doing any work; a
        // running pass stops at its next stop() check.
        cancelled.add(target)
        return true
    }

    @Synchronized
    fun status(): Status = Status(running?.first, running?.second, queued.size, pendingIds.size)

    private fun run(token: Long) {
        val request = synchronized(this) {
            // A token that is no longer queued returns without reporting anything.
            val r = queued.remove(token) ?: return
            running = token to r.kind
            r
        }
        val pass = Pass(token, request)
        try {
            // A pass cancelled while it was still queued reads nothing and reports cancelled =
            // true.
            if (isCancelled(token)) pass.cancelled = true else pass.run()
        } catch (e: Exception) {
            // Any exception ends the pass with one more error. The counts gathered before it are
            // still reported.
            pass.errors++
        } finally {
            synchronized(this) {
                // The pass is marked idle before listeners are told, so a status() call made from
                // onDone no longer shows this pass as running.
                running = null
                cancelled.remove(token)
            }
            val result = EnrichResult(pass.covers, pass.genres, pass.artists, pass.updated, pass.errors,
                pass.total, pass.done, pass.cancelled, pass.offline)
            // Listeners are called on the worker thread.
            listeners.forEach { it.onDone(token, request.kind, result) }
        }
    }

    @Synchronized
    private fun isCancelled(token: Long): Boolean = token in cancelled

    /** One pass and its counts. */
    private inner class Pass(val token: Long, val request: EnrichRequest) {
        var covers = 0
        var genres = 0
        var artists = 0
        var updated = 0
        var errors = 0
        var total = 0
        var done = 0
        var cancelled = false
        var offline = false
        /**
         * The store is looked up once per pass and used for all of its queries.
         */
        private val store = storeOf()

        fun run() {
            when (request.kind) {
                EnrichKind.COVERS, EnrichKind.COVERS_FORCE -> covers(request.kind == EnrichKind.COVERS_FORCE)
                EnrichKind.GENRES -> genres()
                EnrichKind.REEXTRACT -> reextract()
            }
        }

        private fun covers(force: Boolean) {
            // With no URL configured, the pass ends at once, reported as offline with zero totals.
            val base = serviceUrl() ?: return run { offline = true }
            // Column indexes used below: 0 id, 1 album_key, 2 album artist, 3 artist, 4 album, 5
            // cover_hash, 6 cover_url. Without force, only tracks with neither a cover hash nor a
            // cover URL remain. Grouping is by album, so total counts albums, not tracks.
            val albums = rows("SELECT id, album_key, display_album_artist, display_artist, display_album, cover_hash, cover_url " +
                "FROM track WHERE playable = 1 AND display_album IS NOT NULL ORDER BY album_key, id")
                .filter { force || (it[5] == null && it[6] == null) }
                .groupBy { it[1]!! }
            total = albums.size
            for ((albumKey, tracks) in albums) {
                if (stop()) return
                // Because of the ORDER BY, the lowest-id track of the album supplies the artist
                // and album for the lookup.
                val first = tracks.first()
                try {
                    // The artist parameter prefers the album artist, then the track artist, then
                    // an empty string.
                    val bytes = fetch(url(base, "cover", "artist" to (first[2] ?: first[3].orEmpty()), "album" to first[4]!!))
                    val ext = bytes?.let { RemoteImageCache.sniffExtension(it) }
                    // A 404 gives null and counts nothing; bytes that are not a recognised image
                    // count as one error.
                    if (bytes != null && ext == null) errors++
                    if (bytes != null && ext != null) {
                        // Every track of the album is pointed at the same image hash.
                        updated += setCover(tracks.map { it[0]!! }, listOf(albumKey), bytes, ext)
                        covers++
                    }
                } catch (e: IOException) {
                    offline = true
                    return
                }
                // Progress moves once per album, whether or not a cover was found.
                progress("lookup")
            }
        }

        private fun genres() {
            val base = serviceUrl() ?: return run { offline = true }
            // Column indexes: 0 id, 1 artist, 2 genre. Unless overwrite is set, tracks with a
            // non-blank genre are left out, and an artist with none left gets no lookup.
            val byArtist = rows("SELECT id, display_artist, display_genre FROM track WHERE playable = 1 AND display_artist IS NOT NULL ORDER BY display_artist, id")
                .filter { request.overwrite || it[2].isNullOrBlank() }
                .groupBy { it[1]!! }
            total = byArtist.size
            val sync = LibraryTrackSync(store, clock)
            for ((artist, tracks) in byArtist) {
                if (stop()) return
                val genre = try {
                    fetch(url(base, "genre", "artist" to artist))?.let { genreOf(it) }
                } catch (e: IOException) {
                    offline = true
                    return
                }
                if (genre != null) {
                    var set = 0
                    for (track in tracks) {
                        // The row is read again to get its current userKey. A track deleted since
                        // the query is skipped.
                        val row = store.database.trackDao().findById(track[0]!!) ?: continue
                        // The copy keeps the other override fields and replaces only the genre. A
                        // user with no overrides starts from empty ones.
                        val current = TrackRowMapper.toOverrides(store.database.userDao().getUser(row.userKey)) ?: TrackOverrides()
                        if (sync.setOverrides(row.id, current.copy(genre = genre))) set++
                    }
                    // An artist is counted only if at least one of its tracks actually changed.
                    if (set > 0) artists++
                    genres += set
                    updated += set
                }
                progress("lookup")
            }
        }

        private fun reextract() {
            // Column indexes: 0 id, 1 album_key, 2 audio_path, 3 source_uri, 4 cover_hash. Remote
            // tracks are excluded.
            val tracks = rows("SELECT id, album_key, audio_path, source_uri, cover_hash FROM track " +
                "WHERE origin <> 'remote' AND (audio_path IS NOT NULL OR source_uri IS NOT NULL) ORDER BY id")
                .filter { request.all || it[4] == null }
            total = tracks.size
            for (track in tracks) {
                if (stop()) return
                // Pictures are read track by track, so tracks of one album with the same picture
                // share one file through its hash.
                val picture = embeddedPicture(track[2], track[3])
                val ext = picture?.let { RemoteImageCache.sniffExtension(it) }
                if (picture != null && ext != null) {
                    updated += setCover(listOf(track[0]!!), listOf(track[1]!!), picture, ext)
                    covers++
                }
                // Progress moves for every track, including those with no picture.
                progress("extract")
            }
        }

        /** Track rows as text columns, limited to the request's ids. */
        private fun rows(sql: String): List<Array<String?>> {
            // The ids filter is applied here in Kotlin to column 0, so every query passed in must
            // select id first. Null ids keep all rows; an empty set keeps none.
            val ids = request.ids
            return store.database.query(SimpleSQLiteQuery(sql)).use { c ->
                val out = ArrayList<Array<String?>>()
                while (c.moveToNext()) {
                    if (ids != null && c.getString(0) !in ids) continue
                    // Every column is read with getString, so numeric columns arrive as text and
                    // null stays null.
                    out.add(Array(c.columnCount) { c.getString(it) })
                }
                out
            }
        }

        private fun stop(): Boolean {
            // The flag sticks: once seen, the pass reports cancelled even after run has removed
            // the token.
            if (isCancelled(token)) cancelled = true
            return cancelled
        }

        private fun progress(phase: String) {
            // done is incremented before listeners are told, so the first report carries done = 1.
            done++
            listeners.forEach { it.onProgress(token, request.kind, phase, done, total, updated) }
        }

        /** Stores the cover and points the tracks at it; returns the rows changed. */
        private fun setCover(trackIds: List<String>, albumKeys: List<String>, bytes: ByteArray, ext: String): Int {
            // Lowercase hex, 64 characters. Identical image bytes always map to the same file
            // name.
            val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            val dir = File(context.filesDir, "artwork").apply { mkdirs() }
            val file = File(dir, "$hash.$ext")
            // An existing file for this hash is reused without being written again.
            if (!file.isFile) {
                // The bytes are written to a temporary name first and then renamed, so a partly
                // written image never appears under the final name.
                val tmp = File(dir, "$hash.$ext.tmp")
                tmp.writeBytes(bytes)
                if (!tmp.renameTo(file)) {
                    tmp.delete()
                    throw IOException("could not store artwork")
                }
            }
            // The artwork row, the track updates and the change marks all go through one store
            // write.
            return store.mutationHub.write { tx ->
                val db = tx.database.openHelper.writableDatabase
                // INSERT OR IGNORE keeps the existing artwork row when the hash is already known.
                db.execSQL("INSERT OR IGNORE INTO artwork(hash, path, mime, width, height) VALUES (?, ?, ?, NULL, NULL)",
                    arrayOf<Any>(hash, file.absolutePath, MIME_BY_EXT[ext]!!))
                var n = 0
                val changed = ArrayList<TrackEntity>()
                // n sums the rows each UPDATE changed; an id no longer in the table adds 0.
                for (id in trackIds) {
                    db.compileStatement("UPDATE track SET cover_hash = ? WHERE id = ?").use { s ->
                        s.bindString(1, hash)
                        s.bindString(2, id)
                        n += s.executeUpdateDelete()
                    }
                    // Rows are read back after the update so the browse index is marked with their
                    // new state.
                    tx.database.trackDao().findById(id)?.let { changed.add(it) }
                }
                BrowseIndexer.instance.markTrackKeysDirty(tx.database, changed)
                tx.markChanged("artwork")
                // The tracks change is limited to the given album keys.
                tx.markChanged("tracks", albumKeys)
                n
            }
        }
    }

    /**
     * A blank stored value is treated the same as no value.
     */
    private fun serviceUrl(): String? = prefs.getString(KEY_SERVICE_URL, null)?.takeIf { it.isNotBlank() }

    private fun url(base: String, path: String, vararg query: Pair<String, String>): String {
        val builder = (base.trimEnd('/') + "/" + path).toHttpUrlOrNull()?.newBuilder() ?: throw IOException("bad service url")
        // addQueryParameter encodes the values, so artist or album text with & or spaces cannot
        // break the query.
        query.forEach { (k, v) -> builder.addQueryParameter(k, v) }
        return builder.build().toString()
    }

    /** The answer's body; null on 404. IOException when the service cannot be reached or fails. */
    private fun fetch(url: String): ByteArray? {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (response.code == 404) return null
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val body = response.body ?: return null
            // The body is read through readLimited with the MAX_BYTES limit.
            return body.byteStream().use { HttpImageDownloader.readLimited(it, MAX_BYTES) }
        }
    }

    private fun genreOf(bytes: ByteArray): String? = try {
        // A missing key gives "" from optString, which becomes null after trim. A body that is not
        // JSON also gives null, so such an artist is simply skipped.
        JSONObject(bytes.toString(Charsets.UTF_8)).optString("genre").trim().takeIf { it.isNotEmpty() }
    } catch (e: JSONException) {
        null
    }

    private fun embeddedPicture(path: String?, uri: String?): ByteArray? {
        val retriever = MediaMetadataRetriever()
        return try {
            // The local path is used when the file exists there; otherwise source_uri is used.
            // When both are null, the method returns null, and finally still releases the
            // retriever.
            if (path != null && File(path).isFile) retriever.setDataSource(path) else retriever.setDataSource(context, Uri.parse(uri ?: return null))
            retriever.embeddedPicture
        } catch (e: Exception) {
            // Any read failure yields null, so the track is skipped without counting an error.
            null
        } finally {
            try {
                // Errors from release are ignored so they cannot replace the method's result.
                retriever.release()
            } catch (e: Exception) {
            }
        }
    }

    companion object {
        private const val KEY_ENABLED = "enabled"
        private const val KEY_SERVICE_URL = "service_url"
        private const val SCHEDULE_DELAY_MS = 5_000L
        /**
         * 10 MiB, i.e. 10 × 1024 × 1024.
         */
        private const val MAX_BYTES = 10_485_760
        /**
         * Maps the extension that sniffExtension reports to the MIME type stored in the artwork
         * row.
         */
        private val MIME_BY_EXT = mapOf("jpg" to "image/jpeg", "png" to "image/png", "webp" to "image/webp", "gif" to "image/gif", "bmp" to "image/bmp")

        @Volatile private var instance: Enricher? = null

        /**
         * Double-checked singleton. The store is opened lazily through the lambda, once per pass
         * rather than at construction.
         */
        fun get(context: Context): Enricher = instance ?: synchronized(this) {
            instance ?: context.applicationContext.let { app ->
                Enricher(app, { LibraryStore.getOrOpen(app) }, app.getSharedPreferences("enrichment", Context.MODE_PRIVATE))
            }.also { instance = it }
        }
    }
}
