/*
 * Wraps a media server's REST API for a sync layer. Each call builds an OkHttp request with a
 * MediaBrowser Authorization header and runs it through the shared HttpClient with a 20-second
 * timeout. authenticate returns a token and user id. The other calls take a ServerSession and
 * carry its baseUrl, accessToken and userId. In sendRequest, a non-2xx reply becomes a SyncError,
 * and a body that is not JSON becomes a SERVER error.
 */
package com.jalvirix.server.jellyfin

import com.jalvirix.serversync.HttpClient
import com.jalvirix.serversync.SyncError
import mediaserver.LibraryReconciler
import mediaserver.ServerInfo
import mediaserver.ServerSession
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

/**
 * deviceId is a function, and it is invoked each time a header is built, so a changed device id
 * takes effect on the next request.
 */
internal class JellyfinClient(
  private val http: HttpClient,
  private val deviceId: () -> String,
) {
  /**
   * totalCount is the server's TotalRecordCount for the whole query, not the length of items, so
   * callers can page until they reach it.
   */
  class ItemPage(val items: JSONArray, val totalCount: Long)

  suspend fun sendRequest(connection: ServerSession, path: String, query: List<Pair<String, String>> = emptyList(), method: String = "GET", body: String? = null): JSONObject? =
    run {
      val queryString = LibraryReconciler.queryString(query)
      /**
       * baseUrl is concatenated as is, so it should have no trailing slash, as normalizeBaseUrl
       * produces. An empty query adds no "?".
       */
      val url = connection.baseUrl + LibraryReconciler.encodePath(path) + (if (queryString.isEmpty()) "" else "?$queryString")
      val request = buildRequest(url, method, connection.accessToken, body)
      /**
       * parseResponse throws for non-2xx. It returns null for 204 or an empty body, so every
       * caller must accept a null payload.
       */
      http.execute(request, timeoutMs = TIMEOUT_MS) { response -> parseResponse(path, response) }
    }

  suspend fun authenticate(baseUrl: String, username: String, password: String): AuthResult {
    val base = normalizeBaseUrl(baseUrl)
    // The JSON body is assembled by hand, with quoteJson producing the quoted string values.
    val body = "{\"Username\":${LibraryReconciler.quoteJson(username)},\"Pw\":${LibraryReconciler.quoteJson(password)}}"
    // The token is empty here, so buildAuthHeader leaves out the Token part.
    val request = buildRequest("$base/Users/AuthenticateByName", method = "POST", token = "", body = body)
    return http.execute(request, timeoutMs = TIMEOUT_MS) { response ->
      if (!response.isSuccessful) return@execute AuthResult.Failure(response.code, if (response.code == 401) "auth_failed" else "http_error")
      // Unlike sendRequest, a non-2xx reply yields a Failure rather than an exception: 401 gives
      // auth_failed and any other code gives http_error. A malformed body still throws from
      // parseBody.
      val raw = response.body?.string().orEmpty()
      val result = if (raw.isEmpty()) null else parseBody(raw, "/Users/AuthenticateByName")
      val token = LibraryReconciler.asText(LibraryReconciler.field(result, "AccessToken"))
      val userId = LibraryReconciler.asText(LibraryReconciler.field(result?.let { it.optJSONObject("User") }, "Id"))
      // A 2xx reply lacking AccessToken or User.Id is still a Failure, reported with its 2xx code.
      if (token.isEmpty() || userId.isEmpty()) AuthResult.Failure(response.code, "no_token")
      else AuthResult.Success(token, userId, LibraryReconciler.asText(LibraryReconciler.field(result, "ServerId")))
    }
  }

  suspend fun fetchServerInfo(connection: ServerSession): ServerInfo {
    val system = sendRequest(connection, "/System/Info")
    val serverName = LibraryReconciler.asText(LibraryReconciler.field(system, "ServerName"))
    // The first field is whether the server returned an Id. A blank ServerName falls back to
    // "Jellyfin".
    return ServerInfo(
      LibraryReconciler.isSet(LibraryReconciler.field(system, "Id")),
      serverName.ifEmpty { "Jellyfin" },
      LibraryReconciler.asText(LibraryReconciler.field(system, "Version")),
    )
  }

  // Builds a change signature from the audio count and each playlist's id and child count.
  suspend fun fetchChangeSignature(connection: ServerSession): String {
    // Limit 0 asks only for the count, which is read from TotalRecordCount below.
    val counts = sendRequest(connection, "/Items", listOf("userId" to connection.userId, "IncludeItemTypes" to "Audio", "Recursive" to "true", "Limit" to "0"))
    val playlistPayload = sendRequest(connection, "/Items", listOf("userId" to connection.userId, "IncludeItemTypes" to "Playlist", "Recursive" to "true", "Fields" to "ChildCount"))
    val playlists = extractItems(playlistPayload)
    // Entries that are not JSON objects are skipped.
    val sig = buildList { for (i in 0 until playlists.length()) (playlists.opt(i) as? JSONObject)?.let(::add) }
      .map { json ->
        val child = LibraryReconciler.field(json, "ChildCount")
        // A missing or NaN ChildCount counts as 0.
        val cc = if (LibraryReconciler.isSet(child)) LibraryReconciler.asDouble(child) else 0.0
        "${LibraryReconciler.asText(LibraryReconciler.field(json, "Id"))}#${if (cc.isNaN()) 0 else cc.toLong()}"
      }.sorted()
    // Sorting makes the signature independent of server order. For example, 120 tracks plus
    // playlists b (5 children) and a (3) give "count:120;playlists:2:a#3,b#5".
    return "count:${readTotalCount(counts)};playlists:${sig.size}:${sig.joinToString(",")}"
  }

  suspend fun fetchPlaylists(connection: ServerSession): JSONArray {
    val response = sendRequest(connection, "/Items", listOf("userId" to connection.userId, "IncludeItemTypes" to "Playlist", "Recursive" to "true"))
    return extractItems(response)
  }

  suspend fun setRating(connection: ServerSession, trackId: String, rating: Double) {
    // The rating is doubled, rounded, then clamped to 0..10. For example, 3.5 gives 7, 6 gives 12
    // and is clamped to 10, and -1 gives 0.
    val jellyfinRating = max(0.0, min(10.0, LibraryReconciler.round(rating * 2))).toInt()
    sendRequest(connection, "/UserItems/${LibraryReconciler.encodeSegment(trackId)}/UserData", listOf("userId" to connection.userId), "POST", "{\"Rating\":$jellyfinRating}")
  }

  suspend fun fetchPlaylistItems(connection: ServerSession, playlistId: String): JSONArray {
    val response = sendRequest(
      connection,
      "/Playlists/$playlistId/Items",
      listOf("userId" to connection.userId, "Fields" to "Genres,AlbumId,ParentIndexNumber,IndexNumber,AlbumPrimaryImageTag,MediaSources"),
    )
    return extractItems(response)
  }

  /**
   * The fixed multi-key ascending sort keeps StartIndex/Limit pages consistent across successive
   * calls.
   */
  suspend fun fetchAudioPage(connection: ServerSession, startIndex: Int, limit: Int): ItemPage {
    val response = sendRequest(
      connection,
      "/Items",
      listOf(
        "userId" to connection.userId,
        "IncludeItemTypes" to "Audio",
        "Recursive" to "true",
        "Fields" to "Genres,AlbumId,ParentIndexNumber,IndexNumber,AlbumPrimaryImageTag,MediaSources",
        "SortBy" to "AlbumArtist,Album,ParentIndexNumber,IndexNumber,SortName",
        "SortOrder" to "Ascending",
        "StartIndex" to startIndex.toString(),
        "Limit" to limit.toString(),
      ),
    )
    return ItemPage(extractItems(response), readTotalCount(response))
  }

  /**
   * A missing, unset or NaN TotalRecordCount reads as 0.
   */
  private fun readTotalCount(payload: JSONObject?): Long =
    LibraryReconciler.field(payload, "TotalRecordCount").let { raw ->
      val value = if (LibraryReconciler.isSet(raw)) LibraryReconciler.asDouble(raw) else 0.0
      if (value.isNaN()) 0L else value.toLong()
    }

  /**
   * A null payload or one without an Items array yields a new empty array.
   */
  private fun extractItems(payload: JSONObject?): JSONArray =
    payload?.optJSONArray("Items") ?: JSONArray()

  fun authorizationHeader(token: String): String = buildAuthHeader(deviceId(), token)

  private fun buildRequest(url: String, method: String, token: String, body: String?): Request {
    val headers = Headers.Builder()
      .add("Accept", "application/json")
      .apply {
        // Content-Type is sent only when there is a body.
        if (body != null) add("Content-Type", "application/json")
      }
      .set("Authorization", authorizationHeader(token))
      .build()
    // A URL OkHttp cannot parse is reported as UNREACHABLE with status 0 and an empty path.
    val httpUrl = url.toHttpUrlOrNull() ?: throw SyncError(SyncError.ErrorKind.UNREACHABLE, 0, "")
    val builder = Request.Builder().url(httpUrl).headers(headers)
    if (body != null) {
      builder.method(method, body.toByteArray().toRequestBody(JSON_MEDIA_TYPE))
    } else if (method != "GET") {
      // OkHttp rejects POST and similar methods without a body, so an empty JSON body is attached.
      builder.method(method, ByteArray(0).toRequestBody(JSON_MEDIA_TYPE))
    } else {
      builder.get()
    }
    return builder.build()
  }

  private fun parseResponse(path: String, response: Response): JSONObject? {
    if (!response.isSuccessful) throw toSyncError(response.code, path)
    // 204 is successful but has no content, so it yields null without reading the body.
    if (response.code == 204) return null
    val raw = response.body?.string().orEmpty()
    return if (raw.isEmpty()) null else parseBody(raw, path)
  }

  companion object {
    private const val TIMEOUT_MS = 20_000L
    private val JSON_MEDIA_TYPE = "application/json".toMediaType()

    fun normalizeBaseUrl(baseUrl: String): String {
      val trimmed = LibraryReconciler.trimmed(baseUrl)
      require(trimmed.isNotEmpty()) { "Jellyfin server URL is required" }
      val candidate = if (Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(trimmed)) trimmed else "http://$trimmed"
      return (candidate.toHttpUrlOrNull() ?: throw IllegalArgumentException("Invalid Jellyfin server URL"))
        .newBuilder()
        .query(null)
        .fragment(null)
        .build()
        .toString()
        .trimEnd('/')
    }

    /**
     * Only 401 is treated as an expired session; every other status is a generic SERVER error.
     */
    fun toSyncError(status: Int, path: String): SyncError =
      if (status == 401) SyncError(SyncError.ErrorKind.AUTH_EXPIRED, status, path)
      else SyncError(SyncError.ErrorKind.SERVER, status, path)

    fun buildAuthHeader(deviceId: String, token: String): String {
      val parts = mutableListOf(
        "Client=\"NostalgicFlow\"",
        "Device=\"NostalgicFlow\"",
        "DeviceId=\"$deviceId\"",
        "Version=\"1.0.0\"",
      )
      // The Token part is added only after authentication, when a token exists.
      if (token.isNotEmpty()) parts.add("Token=\"$token\"")
      return "MediaBrowser ${parts.joinToString(", ")}"
    }

    // Valid JSON that is not an object (array, scalar) is accepted as an empty object.
    private fun parseBody(body: String, path: String): JSONObject {
      val text = LibraryReconciler.trimmed(body)
      return try {
        when {
          text.startsWith("{") -> JSONObject(text)
          // The array is parsed only to check that it is valid, then discarded.
          text.startsWith("[") -> { JSONArray(text); JSONObject() }
          // The regex matches plain JSON numbers such as "12" or "-3.5e2". Any other text not
          // starting with a brace, bracket or quote is rejected.
          text == "null" || text == "true" || text == "false" ||
            text.startsWith("\"") || text.matches(Regex("^-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?$")) -> JSONObject()
          else -> throw JSONException("not JSON")
        }
      } catch (_: JSONException) {
        // Any JSONException, including a malformed object, becomes a SERVER error with status 0
        // and the request path.
        throw SyncError(SyncError.ErrorKind.SERVER, 0, path)
      }
    }
  }
}
