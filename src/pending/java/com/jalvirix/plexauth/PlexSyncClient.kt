/*
 * Syncs the selected Plex sections and all playlists into a session's sink, or returns early when
 * the session's complete cache already matches a fingerprint of the server's counts and playlist
 * metadata. For each section, syncLibraries reads the first page to learn the total, then fetches
 * the remaining offsets on parallel workers. Playlists are fetched afterwards, each with its own
 * paged items. Every network fetch goes through retryWithBackoff, and most are preceded by
 * refreshServerIfDue, whose timestamp is shared by all workers and guarded by refreshMutex. Any
 * failure after the sink opens aborts it, and ErrorMapper turns PlexError into SyncError kinds.
 */
package com.jalvirix.plexauth

import com.jalvirix.serversync.PlaylistData
import com.jalvirix.serversync.ProgressEvent
import com.jalvirix.serversync.SyncError
import com.jalvirix.serversync.SyncResult
import com.jalvirix.serversync.SyncSink
import com.jalvirix.serversync.ServerSession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Client-side Plex sync orchestrator. Owns: 5-min-debounced server refresh, paged fetch, retry/backoff,
 * library fingerprint cache key, and error mapping.
 */
class PlexSyncClient(
    private val api: PlexApi,
    private val sleep: suspend (Long) -> Unit = { delay(it) },
    private val random: () -> Double = { Math.random() },
    private val pageSize: Int = 500,
    private val maxAttempts: Int = 3,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Serialises refreshes, so that parallel workers crossing the five-minute mark trigger a
    // single refresh call.
    private val refreshMutex = Mutex()

    // Read without the lock on the fast path. It starts at construction time, so no refresh
    // happens in the first five minutes.
    @Volatile
    private var lastRefreshAt: Long = clock()

    suspend fun syncLibraries(
        endpoint: ServerEndpoint,
        requestedKey: String?,
        selectedKeys: List<String>,
        session: ServerSession,
        force: Boolean,
    ): SyncResult {
        // Example: [" a", "a", ""] becomes ["a"].
        val keys = selectedKeys.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (keys.isEmpty()) throw SyncError(SyncError.Kind.MISSING_LIBRARIES)
        // If the fingerprint cannot be built, the key is null. That disables the cache hit, and
        // null is later passed to finish.
        val cacheKey = try {
            buildLibraryFingerprint(endpoint, keys)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }

        val cached = session.cacheState
        // A hit needs a complete, non-empty cache with an equal key; force always bypasses it.
        if (!force && cacheKey != null &&
            cached.isComplete && cached.trackCount > 0 && cached.cacheKey == cacheKey
        ) {
            return SyncResult.Cached(cacheKey)
        }
        // This is checked only after the cache test, so a cached result can be returned while
        // disconnected.
        if (!session.isConnected()) throw SyncError(SyncError.Kind.DISCONNECTED)

        val sink = session.openSink()
        // Any Throwable from here on, cancellation included, aborts the sink before it is
        // rethrown.
        try {
            val counter = AtomicInteger(0)
            val total = AtomicLong(0)
            for (key in keys) {
                val firstPage = retryWithBackoff(maxAttempts) {
                    refreshServerIfDue(endpoint)
                    api.itemCount(endpoint, key, 0, pageSize)
                }
                // The progress total only grows as each section starts, so it covers only the
                // sections reached so far.
                total.addAndGet(firstPage.total.toLong())
                syncTracks(sink, counter, session, total, requestedKey, firstPage.items)

                // Remaining pages are fetched concurrently by offset.
                val offsets = ArrayList<Int>()
                // Example: total 1200 with pageSize 500 gives offsets 500 and 1000.
                var offset = pageSize.toLong()
                while (offset < firstPage.total) {
                    offsets.add(offset.toInt())
                    offset += pageSize
                }
                // The worker count is maxAttempts. Pages can complete out of order, so writes to
                // the sink and progress updates arrive concurrently.
                forEachParallel(offsets, maxAttempts) { start ->
                    val page = retryWithBackoff(maxAttempts) {
                        refreshServerIfDue(endpoint)
                        api.itemCount(endpoint, key, start, pageSize)
                    }
                    syncTracks(sink, counter, session, total, requestedKey, page.items)
                }
            }

            val playlists = retryWithBackoff(maxAttempts) { api.playlists(endpoint) }
            // Workers add concurrently, so rows follow completion order, not server order.
            val rows = Collections.synchronizedList(ArrayList<PlaylistData>())
            forEachParallel(playlists, maxAttempts) { playlist ->
                val row = try {
                    val id = PlexJsonUtil.asString(playlist.opt("ratingKey"))
                    val items = if (id.isEmpty()) emptyList() else fetchPagedItems(endpoint, id)
                    PlexItemMapper.mapPlaylist(playlist, items, requestedKey, keys)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: PlexError) {
                    // A PlexError while loading items still yields the playlist, with no items.
                    // Other exceptions propagate and abort the sync.
                    PlexItemMapper.mapPlaylist(playlist, emptyList(), requestedKey, keys)
                }
                rows.add(row)
            }
            sink.writePlaylists(ArrayList(rows))

            // This second check means a disconnect during fetching aborts rather than finishes the
            // sink.
            if (!session.isConnected()) throw SyncError(SyncError.Kind.DISCONNECTED)
            val summary = sink.finish(cacheKey)
            return SyncResult.Fetched(summary, counter.get(), cacheKey)
        } catch (e: Throwable) {
            sink.abort(e)
            throw e
        }
    }

    /** Builds a cache key from per-section track counts and playlist metadata. */
    suspend fun buildLibraryFingerprint(endpoint: ServerEndpoint, keys: List<String>): String {
        val countParts = ArrayList<String>()
        for (key in keys) {
            // A page size of 1 is enough to read the section's total count.
            countParts.add("$key:${api.itemCount(endpoint, key, 0, 1).total}")
        }
        val playlists = api.playlists(endpoint)
        val playlistParts = playlists.map { p ->
            val id = PlexJsonUtil.firstDefined(p.opt("ratingKey"), p.opt("key"))
            // Separates a missing id ("undefined") from a JSON null ("null").
            val pk = when {
                id == null -> "undefined"
                id == JSONObject.NULL -> "null"
                else -> PlexJsonUtil.stringify(id)
            }
            "$pk:${PlexJsonUtil.stringify(PlexJsonUtil.firstDefined(p.opt("updatedAt"), 0))}:${PlexJsonUtil.stringify(PlexJsonUtil.firstDefined(p.opt("leafCount"), 0))}"
        }
        // Sorting both lists makes the key independent of key order and playlist order.
        return "sections:${countParts.sorted().joinToString("|")};playlists:${playlistParts.sorted().joinToString("|")}"
    }

    /** Runs [block] over [items] with at most [parallelism] concurrent workers. */
    private suspend fun <T> forEachParallel(items: List<T>, parallelism: Int, block: suspend (T) -> Unit) {
        coroutineScope {
            val next = AtomicInteger(0)
            // Example: parallelism 3 and 10 items gives 3 workers. With no items, one worker
            // starts and exits at once.
            val workers = maxOf(1, minOf(parallelism, items.size))
            repeat(workers) {
                launch {
                    while (true) {
                        // The atomic counter hands each index to exactly one worker.
                        val index = next.getAndIncrement()
                        if (index >= items.size) return@launch
                        block(items[index])
                    }
                }
            }
        }
    }

    private suspend fun fetchPagedItems(endpoint: ServerEndpoint, key: String): List<JSONObject> {
        val out = mutableListOf<JSONObject>()
        var start = 0
        while (true) {
            val page = retryWithBackoff(maxAttempts) {
                refreshServerIfDue(endpoint)
                api.fetchPage(endpoint, key, start, pageSize)
            }
            out += page.items
            // Stops on an empty page even if the reported total has not been reached, which
            // prevents an endless loop.
            if (page.items.isEmpty() || out.size >= page.total) break
            start += pageSize
        }
        return out
    }

    private suspend fun syncTracks(
        sink: SyncSink,
        counter: AtomicInteger,
        session: ServerSession,
        total: AtomicLong,
        key: String?,
        items: List<JSONObject>,
    ) {
        if (items.isEmpty()) return
        // Tracks are mapped with the requested key, not the section key.
        val mapped = items.map { PlexItemMapper.mapTrack(it, key) }
        sink.writeTracks(mapped)
        // done counts raw items; the total is narrowed to Int for the event.
        val done = counter.addAndGet(items.size)
        session.onProgress(ProgressEvent("tracks", done, total.get().toInt()))
    }

    /** Refresh server URL before fetch, 5-min debounce, only for plain http. */
    private suspend fun refreshServerIfDue(endpoint: ServerEndpoint) {
        // Refresh applies only to plain-http URLs with a non-empty token.
        if (!endpoint.url.startsWith("http://", ignoreCase = true) || endpoint.token.isEmpty()) return
        if (clock() - lastRefreshAt < 5 * 60 * 1000L) return
        refreshMutex.withLock {
            // This re-check lets the workers that waited skip once the first holder has refreshed.
            if (clock() - lastRefreshAt < 5 * 60 * 1000L) return
            try {
                api.refresh(endpoint.url, endpoint.token)
                // The timestamp moves only on success, so after a failure the next fetch tries to
                // refresh again.
                lastRefreshAt = clock()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed refresh is ignored; the fetch goes on with the current address.
            }
        }
    }

    /** Retries retryable Plex errors with exponential backoff and jitter, honouring the retry delay for 429/503. */
    suspend fun <T> retryWithBackoff(
        maxAttempts: Int = 3,
        block: suspend () -> T,
    ): T {
        var attempt = 0
        var lastErr: PlexError? = null
        while (true) {
            if (attempt >= maxAttempts) {
                // Reached only when maxAttempts is zero or less, since a final failed attempt
                // rethrows directly.
                throw lastErr ?: PlexError("Plex network request failed")
            }
            try {
                return block()
            } catch (e: PlexError) {
                // The last allowed attempt rethrows at once, without sleeping.
                if (!e.isRetryable || attempt + 1 >= maxAttempts) throw e
                val jitter = Math.floor(random() * 250).toLong()
                // Example: attempt 0 waits 800 plus 0–249 ms; attempt 1 waits 1600 plus jitter.
                var delay = (1L shl attempt) * 800L + jitter
                if (e.retryAfterMs > 0L && (e.status == 429 || e.status == 503)) {
                    // A server-requested wait over a minute ends retrying instead of sleeping.
                    if (e.retryAfterMs > 60_000L) throw e
                    delay = maxOf(delay, e.retryAfterMs)
                }
                sleep(delay)
                lastErr = e
                attempt++
            }
        }
    }

    companion object ErrorMapper {
        /**
         * Branch order matters: message-based missing-section errors win over auth expiry, and
         * auth expiry wins over 429.
         */
        fun toSyncError(e: PlexError): SyncError = when {
            e.message == "no_music_sections" || e.message == "no_music_sections_selected" ->
                SyncError(SyncError.Kind.MISSING_LIBRARIES, 0, e.detail)
            e.isAuthExpired -> SyncError(SyncError.Kind.AUTH_EXPIRED, e.status, e.detail)
            e.status == 429 -> SyncError(SyncError.Kind.RATE_LIMITED, 429, e.detail, e.retryAfterMs)
            else -> SyncError(SyncError.Kind.UNREACHABLE, e.status, e.detail)
        }
    }
}
