/*
 * Wraps an Emby-style media server's JSON HTTP API for a sync client: server info, paged audio
 * items, playlists, playlist contents and login by username. Each instance method builds a path
 * and query and passes them to `request`. `request` adds the stored access token, runs the call
 * through `HttpClient` with a 20 second timeout and hands the response to `parseResponse`;
 * `parseItems` then reads the "Items" array. Failures are raised as `SyncError` kinds chosen from
 * the HTTP status. Login sits in the companion because it runs before any token or user id exists,
 * and it returns non-2xx statuses as an `AuthResult` instead of throwing.
 */
package com.jalvirix.server.emby

import com.jalvirix.serversync.HttpClient
import com.jalvirix.serversync.SyncError
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import sync.AudioPage
import sync.AuthHeaders
import sync.JsonValues
import sync.ServerConfig
import sync.ServerInfo
import sync.UrlBuilder

@Suppress("TooManyFunctions")
class EmbyClient(private val http: HttpClient, private val server: ServerConfig) {

    /**
     * A 204 or empty body makes `res` null, so every `opt` here is skipped and null reaches
     * `JsonValues`.
     */
    suspend fun fetchServerInfo(): ServerInfo {
        val res = request(path = "/System/Info")
        return ServerInfo(
            id = JsonValues.asStringOrNull(res?.opt("Id")),
            serverName = JsonValues.asString(JsonValues.orDefault(res?.opt("ServerName"), "Emby")),
            version = JsonValues.asString(JsonValues.orDefault(res?.opt("Version"), "")),
        )
    }

    @Suppress("CyclomaticComplexMethod")
    suspend fun describePlaylists(): String {
        // Builds a text fingerprint of the library. The first request uses Limit 0 so only the
        // audio `TotalRecordCount` matters.
        val base = "/Users/${server.userId}/Items"
        val total = request(
            path = base,
            query = listOf(
                "IncludeItemTypes" to "Audio",
                "Recursive" to "true",
                "Limit" to "0",
            ),
        ).totalRecordCount()
        val res = request(
            path = base,
            query = listOf(
                "IncludeItemTypes" to "Playlist",
                "Recursive" to "true",
                "Fields" to "ChildCount",
            ),
        )
        // Each playlist becomes "id#childCount", and the rows are sorted so server ordering cannot
        // change the result. A NaN or unreadable ChildCount becomes 0, and fractions are
        // truncated, e.g. 3.7 gives 3.
        val rows =
            parseItems(res).map { row ->
                val childCount = JsonValues.asDouble(JsonValues.orDefault(row.opt("ChildCount"), 0))
                    ?.takeIf { !it.isNaN() }
                    ?.toLong()
                    ?: 0L
                val id = JsonValues.asString(JsonValues.orDefault(row.opt("Id"), ""))
                "$id#$childCount"
            }.sorted()
        // With two playlists the tail reads like "playlists:2:a#5,b#3".
        return "count:${JsonValues.toText(total)};playlists:${rows.size}:${rows.joinToString(",")}"
    }

    @Suppress("CyclomaticComplexMethod")
    suspend fun fetchAudioPage(startIndex: Int, limit: Int, parentId: String? = null): AudioPage {
        // The fixed SortBy keeps page boundaries consistent between calls. For example, startIndex
        // 200 with limit 100 asks for the next 100 items after the first 200. The caller compares
        // its progress against `totalRecordCount` to know when to stop.
        val res = request(
            path = "/Users/${server.userId}/Items",
            query = listOf(
                "IncludeItemTypes" to "Audio",
                "Recursive" to "true",
                "Fields" to "Genres,AlbumId,ParentIndexNumber,IndexNumber,AlbumPrimaryImageTag,MediaSources,DateCreated",
                "SortBy" to "AlbumArtist,Album,ParentIndexNumber,IndexNumber,SortName",
                "SortOrder" to "Ascending",
                "ParentId" to parentId,
                "StartIndex" to startIndex.toString(),
                "Limit" to limit.toString(),
            ),
        )
        return AudioPage(items = parseItems(res), totalRecordCount = res.totalRecordCount())
    }

    suspend fun fetchPlaylists(): List<JSONObject> {
        val res = request(
            path = "/Users/${server.userId}/Items",
            query = listOf(
                "IncludeItemTypes" to "Playlist",
                "Recursive" to "true",
            ),
        )
        return parseItems(res)
    }

    /**
     * Asks for the same Fields as `fetchAudioPage`, so playlist entries carry the same keys as
     * library items.
     */
    suspend fun fetchPlaylistItems(playlistId: String): List<JSONObject> {
        val res = request(
            path = "/Playlists/$playlistId/Items",
            query = listOf(
                "UserId" to server.userId,
                "Fields" to "Genres,AlbumId,ParentIndexNumber,IndexNumber,AlbumPrimaryImageTag,MediaSources,DateCreated",
            ),
        )
        return parseItems(res)
    }

    @Suppress("CyclomaticComplexMethod")
    private suspend fun request(
        path: String,
        query: List<Pair<String, String?>> = emptyList(),
        method: String = "GET",
        jsonBody: JSONObject? = null,
    ): JSONObject? {
        // A base URL or path that cannot be built fails with status 0 and kind UNREACHABLE, not
        // SERVER.
        val url =
            try {
                UrlBuilder.buildUrl(UrlBuilder.normalizeBase(server.baseUrl), path, query)
            } catch (e: IllegalArgumentException) {
                throw SyncError(kind = SyncError.ErrorKind.UNREACHABLE, httpStatus = 0, message = path)
            }
        // `set` puts exactly one token header on the request. Content-Type is added only when a
        // body is sent.
        val headers = Headers.Builder()
            .add("Accept", "application/json")
            .set("X-Emby-Token", server.accessToken)
        if (jsonBody != null) headers.add("Content-Type", "application/json")
        // OkHttp's `method` throws IllegalArgumentException when a body is missing for POST or
        // given for GET. That case is also reported as UNREACHABLE.
        val request =
            try {
                Request.Builder()
                    .url(url)
                    .headers(headers.build())
                    .method(
                        method,
                        jsonBody?.let { it.toString().toByteArray(Charsets.UTF_8).toRequestBody(JSON_MEDIA_TYPE) },
                    )
                    .build()
            } catch (e: IllegalArgumentException) {
                throw SyncError(kind = SyncError.ErrorKind.UNREACHABLE, httpStatus = 0, message = path)
            }
        // Parsing runs inside the `execute` callback, so the body is read while the response is
        // still open.
        return http.execute(request, timeoutMillis = 20_000L) { res ->
            parseResponse(res, path)
        }
    }

    // Errors are built from the HTTP status code, never from the body.
    private fun parseResponse(res: Response, path: String): JSONObject? {
        // Failed statuses are turned into errors before the body is read.
        if (!res.isSuccessful) throw toSyncError(res, path)
        if (res.code == 204) return null
        // A top-level array or a bare JSON literal yields an empty object; anything that is not
        // JSON becomes a SERVER error.
        val text = res.body?.string().orEmpty()
        // An empty body is treated like a 204 and yields null.
        if (text.isEmpty()) return null
        return try {
            val t = text.trim()
            when {
                // The array is parsed only to validate it and is then discarded. A malformed array
                // still throws `JSONException` and becomes SERVER. A valid one yields an empty
                // object, so `parseItems` returns nothing.
                t.startsWith("[") -> JSONArray(text).let { JSONObject() }
                t.startsWith("{") -> JSONObject(text)
                // For example, a body of 42 or "ok" gives an empty object, while a body of abc is
                // reported as SERVER with the response code, such as 200.
                t.matches(JSON_LITERAL) -> JSONObject()
                else -> throw JSONException("not JSON")
            }
        } catch (e: JSONException) {
            throw SyncError(kind = SyncError.ErrorKind.SERVER, httpStatus = res.code, message = path)
        }
    }

    /**
     * 401 marks an expired token and 429 carries a retry delay. Every other failing code maps to
     * SERVER.
     */
    private fun toSyncError(res: Response, path: String): SyncError =
        when (res.code) {
            401 -> SyncError(kind = SyncError.ErrorKind.AUTH_EXPIRED, httpStatus = 401, message = path)
            429 ->
                SyncError(
                    kind = SyncError.ErrorKind.RATE_LIMITED,
                    httpStatus = 429,
                    message = path,
                    retryAfterMillis = retryAfterMillis(res),
                )
            else -> SyncError(kind = SyncError.ErrorKind.SERVER, httpStatus = res.code, message = path)
        }

    /**
     * Only the integer-seconds form of Retry-After is read. Other values give 0, as a missing
     * header does. Seconds are clamped to 0..3600 and multiplied by 1000, so "120" gives 120000,
     * "99999" gives 3600000 and "-5" gives 0.
     */
    private fun retryAfterMillis(res: Response): Long =
        res.header("Retry-After")
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(0L, 3600L)
            ?.times(1000)
            ?: 0L

    /**
     * A missing or non-array "Items" gives an empty list. Non-object entries become empty objects,
     * so the list keeps the array's length.
     */
    private fun parseItems(obj: JSONObject?): List<JSONObject> {
        val arr = obj?.optJSONArray("Items") ?: return emptyList()
        return List(arr.length()) { arr.optJSONObject(it) ?: JSONObject() }
    }

    /**
     * The count is read as a double and truncated to Long. A null result from `asDouble` gives 0.
     */
    private fun JSONObject?.totalRecordCount(): Long =
        JsonValues.asDouble(JsonValues.orDefault(this?.opt("TotalRecordCount"), 0))?.toLong() ?: 0L

    companion object {
        private val JSON_MEDIA_TYPE = "application/json".toMediaType()

        /**
         * Matched against the trimmed text as a whole: null, true, false, a number or a quoted
         * string with escapes.
         */
        private val JSON_LITERAL = Regex("^(null|true|false|-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?|\"([^\"\\\\]|\\\\.)*\")$")

        /**
         * Uses the device-based X-Emby-Authorization header instead of a token. Sends the
         * credentials as the JSON fields Username and Pw.
         */
        suspend fun authenticateByName(
            http: HttpClient,
            baseUrl: String,
            username: String,
            password: String,
            deviceId: String,
        ): AuthResult {
            val path = "/Users/AuthenticateByName"
            val url =
                try {
                    UrlBuilder.buildUrl(UrlBuilder.normalizeBase(baseUrl), path)
                } catch (e: IllegalArgumentException) {
                    throw SyncError(kind = SyncError.ErrorKind.UNREACHABLE, httpStatus = 0, message = path)
                }
            val body =
                JSONObject()
                    .put("Username", username)
                    .put("Pw", password)
            val request =
                try {
                    Request.Builder()
                        .url(url)
                        .header("Content-Type", "application/json")
                        .header("Accept", "application/json")
                        .header("X-Emby-Authorization", AuthHeaders.authorization(deviceId))
                        .post(body.toString().toByteArray(Charsets.UTF_8).toRequestBody(JSON_MEDIA_TYPE))
                        .build()
                } catch (e: IllegalArgumentException) {
                    throw SyncError(kind = SyncError.ErrorKind.UNREACHABLE, httpStatus = 0, message = path)
                }
            return http.execute(request, timeoutMillis = 20_000L) { res ->
                parseAuthResult(path, res)
            }
        }

        // Only a 2xx body is parsed; other statuses come back as HttpError. A 2xx body that is
        // not a JSON object becomes a SERVER error.
        private fun parseAuthResult(path: String, res: Response): AuthResult {
            // A non-2xx status is returned as `HttpError` with its code, so callers can tell, for
            // example, a 401 apart from a server fault.
            if (!res.isSuccessful) return AuthResult.HttpError(res.code)
            val json =
                try {
                    JSONObject(res.body?.string().orEmpty())
                } catch (e: JSONException) {
                    throw SyncError(kind = SyncError.ErrorKind.SERVER, httpStatus = res.code, message = path)
                }
            val token = JsonValues.asString(json.opt("AccessToken"))
            val user = json.optJSONObject("User")
            val userId = JsonValues.asString(user?.opt("Id"))
            // A 2xx reply without both an AccessToken and a User.Id counts as `Invalid`, not
            // `Success`.
            return if (token.isEmpty() || userId.isEmpty()) {
                AuthResult.Invalid
            } else {
                AuthResult.Success(
                    accessToken = token,
                    userId = userId,
                    serverId = JsonValues.asString(json.opt("ServerId")),
                )
            }
        }
    }
}
