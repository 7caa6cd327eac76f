package lyrics

import androidx.sqlite.db.SimpleSQLiteQuery
import com.jalvirix.librarydb.db.LibraryStore
import com.jalvirix.librarydb.db.LyricsEntity
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import remote.RemoteArtResolver

/**
 * Fills in the lyrics the library lacks from the lyrics service at [serviceUrl]: a GET of
 * `<serviceUrl>?artist=&title=&album=&durationMs=` answers 200 with the lyrics object (stored as
 * it comes) or 404 when it has none. A 404 is recorded as a miss (meta row `lyrics_miss:<user key>`),
 * and passes skip recorded misses unless asked to retry them. Lyrics the user edited are never
 * replaced. Passes run one at a time on one worker thread; each has a token.
 */
internal class LibraryReconciler @JvmOverloads constructor(
    private val store: LibraryStore,
    private val fetchEnabled: () -> Boolean,
    private val isTelevision: () -> Boolean,
    private val isAutomotive: () -> Boolean,
    private val lastAttempt: () -> Long,
    private val setLastAttempt: (Long) -> Unit,
    private val serviceUrl: () -> String? = { null },
    private val client: OkHttpClient = RemoteArtResolver.client,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val worker: ExecutorService = Executors.newSingleThreadExecutor {
        Thread(it, "librarydb-lyrics").apply { isDaemon = true }
    }

    @Volatile private var listener: ReconcileListener? = null
    private var lastToken = 0L
    private var running = 0L
    @Volatile private var cancelled = 0L

    fun setListener(listener: ReconcileListener?) {
        this.listener = listener
    }

    /** The token of the pass that is running, or 0 when none is. */
    @Synchronized
    fun currentToken(): Long = running

    /**
     * Starts a pass over the tracks without lyrics and returns its token, or the running pass's
     * token when one is running. Null when fetching is off, or for an [auto] pass on a television
     * or car device.
     */
    @Synchronized
    fun start(retryMisses: Boolean, auto: Boolean = false): Long? {
        if (!fetchEnabled()) return null
        if (auto && (isTelevision() || isAutomotive())) return null
        if (running != 0L) return running
        val token = ++lastToken
        running = token
        setLastAttempt(clock())
        worker.execute { runPass(token, retryMisses) }
        return token
    }

    /** An automatic pass, at most once per [WAKE_INTERVAL_MS]; misses are not retried. */
    fun wake() {
        if (clock() - lastAttempt() < WAKE_INTERVAL_MS) return
        start(retryMisses = false, auto = true)
    }

    /** Stops the running pass after its current track. */
    @Synchronized
    fun cancel() {
        cancelled = running
    }

    /**
     * Looks up one track now and returns "found", "miss", "exists" (it has lyrics; with [force]
     * only lyrics the user edited count), "not_found" (no such track), "disabled", "no_service" or
     * "error". A recorded miss is looked up again only with [force].
     */
    fun fetchOne(id: String, force: Boolean, ignoreEnabled: Boolean): String {
        if (!ignoreEnabled && !fetchEnabled()) return "disabled"
        val base = serviceUrl() ?: return "no_service"
        val track = store.database.trackDao().findById(id) ?: return "not_found"
        val existing = store.database.userDao().getLyrics(track.userKey)
        if (existing != null && (existing.userEdited || !force)) return "exists"
        if (!force && store.database.metaDao().getLong(MISS_PREFIX + track.userKey) != null) return "miss"
        val wanted = Wanted(track.userKey, track.displayTitle, track.displayArtist, track.displayAlbum, track.durationMs)
        return try {
            val json = lookup(base, wanted)
            if (json == null) {
                recordMiss(wanted.userKey)
                "miss"
            } else {
                write(wanted.userKey, json, replace = force)
                "found"
            }
        } catch (e: IOException) {
            "error"
        }
    }

    private class Wanted(val userKey: String, val title: String, val artist: String?, val album: String?, val durationMs: Long?)

    private fun runPass(token: Long, retryMisses: Boolean) {
        var found = 0
        var errors = 0
        var done = 0
        var stopped: String? = null
        var total = 0
        try {
            val base = serviceUrl()
            val wanted = if (base == null) emptyList() else missing(retryMisses)
            total = wanted.size
            if (base == null) stopped = "no_service"
            var failedInRow = 0
            for (item in wanted) {
                if (cancelled == token) break
                if (!fetchEnabled()) {
                    stopped = "disabled"
                    break
                }
                try {
                    val json = lookup(base!!, item)
                    if (json == null) {
                        recordMiss(item.userKey)
                    } else if (write(item.userKey, json, replace = false)) {
                        found++
                    }
                    failedInRow = 0
                } catch (e: IOException) {
                    errors++
                    // Three failures in a row end the pass: the service is out of reach.
                    if (++failedInRow >= 3) {
                        done++
                        stopped = "offline"
                        break
                    }
                }
                done++
                listener?.onProgress(token, done, total, found)
            }
        } finally {
            val wasCancelled = cancelled == token
            synchronized(this) { running = 0L }
            listener?.onDone(ReconcileResult(token, found, errors, total, done, wasCancelled, stopped))
        }
    }

    /** Playable tracks without lyrics, one per user key, without recorded misses unless [retryMisses]. */
    private fun missing(retryMisses: Boolean): List<Wanted> {
        val rows = store.database.query(SimpleSQLiteQuery(
            "SELECT user_key, display_title, display_artist, display_album, duration_ms FROM track " +
                "WHERE playable = 1 AND user_key NOT IN (SELECT user_key FROM lyrics) ORDER BY added_at DESC, id",
        )).use { c ->
            val list = ArrayList<Wanted>()
            while (c.moveToNext()) {
                list.add(Wanted(c.getString(0), c.getString(1), c.getString(2), c.getString(3), if (c.isNull(4)) null else c.getLong(4)))
            }
            list
        }
        val meta = store.database.metaDao()
        return rows.distinctBy { it.userKey }.filter { retryMisses || meta.getLong(MISS_PREFIX + it.userKey) == null }
    }

    /** The lyrics object the service gives for [item]; null when it has none (404). */
    private fun lookup(base: String, item: Wanted): JSONObject? {
        val url = base.toHttpUrlOrNull()?.newBuilder()
            ?.addQueryParameter("artist", item.artist.orEmpty())
            ?.addQueryParameter("title", item.title)
            ?.addQueryParameter("album", item.album.orEmpty())
            ?.apply { item.durationMs?.let { addQueryParameter("durationMs", it.toString()) } }
            ?.build() ?: throw IOException("bad lyrics service url")
        client.newCall(Request.Builder().url(url).header("Accept", "application/json").build()).execute().use { response ->
            if (response.code == 404) return null
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val body = response.body?.string() ?: throw IOException("no body")
            return try {
                JSONObject(body)
            } catch (e: JSONException) {
                throw IOException("lyrics are not a JSON object", e)
            }
        }
    }

    /** Stores the lyrics unless the user edited the track's lyrics meanwhile, or any exist and not [replace]. */
    private fun write(userKey: String, json: JSONObject, replace: Boolean): Boolean = store.mutationHub.write { tx ->
        val user = tx.database.userDao()
        val existing = user.getLyrics(userKey)
        if (existing != null && (existing.userEdited || !replace)) return@write false
        user.insertLyrics(LyricsEntity(userKey, json.toString(), false))
        tx.markChanged("lyrics")
        true
    }

    private fun recordMiss(userKey: String) {
        store.mutationHub.write { tx -> tx.database.metaDao().putLong(MISS_PREFIX + userKey, clock()) }
    }

    private companion object {
        const val MISS_PREFIX = "lyrics_miss:"
        /** Ten minutes between automatic passes. */
        const val WAKE_INTERVAL_MS = 10 * 60 * 1000L
    }
}
