package app.auth

import com.jalvirix.applemusic.rest.AppleMusicError
import com.jalvirix.serversync.HttpClient
import com.jalvirix.serversync.SyncError
import kotlinx.coroutines.sync.withPermit
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * An Apple Music API session. Every request reads the current tokens from [tokenProvider], passes
 * the [throttle]'s gate, and is retried on network failures, 429 and 5xx answers up to [maxRetries]
 * times with a jittered exponential wait (or the server's Retry-After). A 401 asks [refresh] for a
 * renewed developer token once and repeats the request; a 401 after that calls [onAuthFailure].
 * Failures are raised as [AppleMusicError] with the codes unauthorized, forbidden, rate_limited,
 * network, server, no_developer_token or error.
 */
class ConnectRetry(
    private val http: HttpClient,
    private val tokenProvider: () -> RequestTokens,
    private val throttle: RequestThrottle,
    private val maxRetries: Int,
    private val sleep: suspend (Long) -> Unit,
    private val random: () -> Double,
    private val now: () -> Long,
    private val refresh: suspend () -> Boolean,
    private val onAuthFailure: () -> Unit,
    /** The API host; tests point it at a local server. */
    private val baseUrl: String = API_BASE,
) : SyncApi {

    private class Reply(val code: Int, val retryAfter: String?, val body: String)

    /** GET [path] (relative to [baseUrl]) and return the JSON body. */
    private suspend fun get(path: String): JSONObject {
        var attempt = 0
        var refreshed = false
        while (true) {
            val tokens = tokenProvider()
            if (tokens.developer.isEmpty()) throw AppleMusicError("no developer token", 401, "no_developer_token", 0L)
            val request = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/" + path.trimStart('/'))
                .header("Authorization", "Bearer ${tokens.developer}")
                .header("Music-User-Token", tokens.user)
                .build()
            val reply = try {
                throttle.gate.withPermit {
                    throttle.lastRunAt = now()
                    http.execute(request, TIMEOUT_MS) { Reply(it.code, it.header("Retry-After"), it.body?.string().orEmpty()) }
                }
            } catch (_: SyncError) {
                null
            }
            val failure = when {
                reply == null -> AppleMusicError("Apple Music unreachable", 0, "network", 0L)
                reply.code in 200..299 -> return if (reply.body.isBlank()) JSONObject() else JSONObject(reply.body)
                reply.code == 401 -> {
                    if (!refreshed && refresh()) {
                        refreshed = true
                        continue
                    }
                    onAuthFailure()
                    throw AppleMusicError("Apple Music refused the token", 401, "unauthorized", 0L)
                }
                reply.code == 403 -> throw AppleMusicError("Apple Music access forbidden", 403, "forbidden", 0L)
                reply.code == 429 -> AppleMusicError("Apple Music rate limit", 429, "rate_limited", retryAfterMs(reply.retryAfter))
                reply.code >= 500 -> AppleMusicError("Apple Music server error ${reply.code}", reply.code, "server", 0L)
                else -> throw AppleMusicError("Apple Music request failed (${reply.code})", reply.code, "error", 0L)
            }
            if (attempt >= maxRetries) throw failure
            sleep(if (failure.retryAfterMs > 0L) failure.retryAfterMs else backoffMs(attempt))
            attempt++
        }
    }

    private fun retryAfterMs(header: String?): Long = (header?.trim()?.toLongOrNull() ?: 0L) * 1000L

    /** 0.5 s doubling per attempt up to 30 s, scaled by a random factor between 0.5 and 1. */
    private fun backoffMs(attempt: Int): Long {
        val base = minOf(MAX_BACKOFF_MS, INITIAL_BACKOFF_MS shl minOf(attempt, 16))
        return (base * (0.5 + random() / 2)).toLong()
    }

    private fun JSONObject.resources(): List<JSONObject> {
        val data = optJSONArray("data") ?: JSONArray()
        return (0 until data.length()).mapNotNull { data.optJSONObject(it) }
    }

    /** Follows the `next` links from [first], handing each page of resources to [page]. */
    private suspend fun pages(first: String, page: suspend (List<JSONObject>, Int, Int?) -> Unit) {
        var path: String? = first
        var index = 0
        while (path != null) {
            val body = get(path)
            val total = body.optJSONObject("meta")?.optInt("total", -1) ?: -1
            val totalPages = if (total >= 0) (total + PAGE_SIZE - 1) / PAGE_SIZE else null
            index++
            page(body.resources(), index, totalPages)
            path = body.optString("next").takeIf { it.isNotEmpty() }
        }
    }

    private suspend fun all(first: String): List<JSONObject> {
        val out = ArrayList<JSONObject>()
        pages(first) { items, _, _ -> out.addAll(items) }
        return out
    }

    /** The user's storefront id, e.g. "us". */
    suspend fun fetchStorefront(): String {
        val id = get("v1/me/storefront").resources().firstOrNull()?.optString("id").orEmpty()
        if (id.isEmpty()) throw AppleMusicError("no storefront in the answer", 0, "error", 0L)
        return id
    }

    override suspend fun count(kind: String): Int {
        val meta = get("v1/me/library/$kind?limit=1").optJSONObject("meta")
        if (meta == null || !meta.has("total")) throw AppleMusicError("no $kind total in the answer", 0, "error", 0L)
        return meta.getInt("total")
    }

    override suspend fun syncTracks(page: suspend (List<JSONObject>, Int, Int?) -> Unit) =
        pages("v1/me/library/songs?limit=$PAGE_SIZE&include=catalog,albums", page)

    override suspend fun fetchPlaylists(): List<JSONObject> = all("v1/me/library/playlists?limit=$PAGE_SIZE")

    override suspend fun fetchPlaylistTracks(id: String): List<JSONObject> =
        all("v1/me/library/playlists/$id/tracks?limit=$PAGE_SIZE&include=catalog")

    companion object {
        const val API_BASE = "https://api.music.apple.com/"
        private const val PAGE_SIZE = 100
        private const val TIMEOUT_MS = 20_000L
        private const val INITIAL_BACKOFF_MS = 500L
        private const val MAX_BACKOFF_MS = 30_000L
    }
}
