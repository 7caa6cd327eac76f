/*
 * Connects the app to a Jellyfin server and mirrors the signed-in user's audio and playlists into
 * the library. login and importProfile write the profile fields and the token together through
 * save. connection, savedServer, label and profileStatus read them back, and connection yields a
 * session only when both a profile and a non-empty token are stored. sync needs that session: it
 * compares the server's change signature with the plan's snapshot, pages through the audio items,
 * stages tracks and playlists into a session opened from the plan, and commits with the signature
 * so a later unchanged sync can be skipped. disconnect wipes everything but the device id.
 */
package com.jalvirix.server.jellyfin

import android.content.Context
import android.content.SharedPreferences
import app.model.TrackRecord
import app.sync2.PlaylistRow
import app.sync2.RemoteTrack
import com.jalvirix.serversync.HttpClient
import com.jalvirix.serversync.ProgressEvent
import com.jalvirix.serversync.ProviderEntry
import com.jalvirix.serversync.ServerRecord
import com.jalvirix.serversync.SyncDiff
import com.jalvirix.serversync.SyncError
import com.jalvirix.serversync.SyncOutcome
import com.jalvirix.serversync.SyncPlan
import com.jalvirix.serversync.SyncPolicy
import mediaserver.LibraryReconciler
import mediaserver.ServerInfo
import mediaserver.ServerSession
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * The Jellyfin provider: signs in through [JellyfinClient], keeps the profile (server, user) and
 * the access token in the app's preferences, and pulls the user's audio and playlists into the
 * library. The library rows of this server are keyed by the signed-in user id.
 */
class JellyfinServer internal constructor(
    private val prefs: SharedPreferences,
    http: HttpClient,
    private val clock: () -> Long = System::currentTimeMillis,
) : ProviderEntry {
    /**
     * The client receives the deviceId function, not its value, so the id is read or created only
     * when the client asks for it.
     */
    private val client = JellyfinClient(http, ::deviceId)

    /**
     * This id is also part of every track id that toTrack builds, so a different value gives the
     * same items new track ids.
     */
    override val id: String = "jellyfin"

    /**
     * 30 minutes and 6 hours, in milliseconds.
     */
    override val policy: SyncPolicy = SyncPolicy(refreshAfterMs = 30 * 60_000L, syncIntervalMs = 6 * 3_600_000L)

    /** The stored sign-in, without the token. */
    class Profile(
        val baseUrl: String,
        val userId: String,
        val serverId: String,
        val serverName: String,
        val username: String,
        val connectedAt: Long,
    ) {
        // Writes the same field names that importProfile reads back; the token is left out.
        fun json(): JSONObject = JSONObject()
            .put("baseUrl", baseUrl)
            .put("userId", userId)
            .put("serverId", serverId)
            .put("serverName", serverName)
            .put("username", username)
            .put("connectedAt", connectedAt)
    }

    /** Signs in; a refused sign-in leaves the stored profile as it was. */
    suspend fun login(baseUrl: String, username: String, password: String): JellyfinLogin {
        val base = JellyfinClient.normalizeBaseUrl(baseUrl)
        return when (val result = client.authenticate(base, username, password)) {
            is AuthResult.Failure -> JellyfinLogin.Rejected(result.reason)
            is AuthResult.Success -> {
                // The session is built from the normalized base URL, so the URL used here is the
                // one that save stores.
                val session = ServerSession(base, result.token, result.userId)
                // The name is only for display, so a server that will not tell it keeps the default.
                val name = runCatching { client.fetchServerInfo(session).name }.getOrDefault("Jellyfin")
                // The username is stored trimmed, connectedAt is set to now, and the token is
                // saved in the same edit as the profile.
                save(Profile(base, result.userId, result.serverId, name, username.trim(), clock()), result.token)
                JellyfinLogin.Success(session)
            }
        }
    }

    /** Takes over a sign-in stored by the web layer, only while none is stored here. */
    fun importProfile(profile: JSONObject, secrets: JSONObject): Boolean {
        // Any stored profile blocks the import, even one whose token is empty.
        if (profile() != null) return false
        // If normalizeBaseUrl throws on the imported URL, the import returns false instead of
        // propagating the exception.
        val baseUrl = runCatching { JellyfinClient.normalizeBaseUrl(profile.optString("baseUrl")) }.getOrNull()
            ?: return false
        val userId = profile.optString("userId").trim()
        val token = secrets.optString("accessToken").trim()
        // Both values are required, because connection returns null without a user id and a token.
        if (userId.isEmpty() || token.isEmpty()) return false
        save(
            Profile(
                baseUrl,
                userId,
                profile.optString("serverId").trim(),
                profile.optString("serverName").trim().ifEmpty { "Jellyfin" },
                profile.optString("username").trim(),
                clock(),
            ),
            token,
        )
        return true
    }

    /** The stored profile and whether a token is stored with it. */
    fun profileStatus(): Pair<Profile?, Boolean> {
        val profile = profile()
        // The token is checked only when a profile exists, so (null, false) is the only result
        // without a profile.
        return profile to (profile != null && token().isNotEmpty())
    }

    /** Asks the stored server who it is; without a sign-in this is a [SyncError.ErrorKind.DISCONNECTED] error. */
    suspend fun testConnection(): ServerInfo =
        client.fetchServerInfo(connection() ?: throw SyncError(SyncError.ErrorKind.DISCONNECTED))

    /**
     * The record is keyed by the user id, the same value that toTrack writes as each track's
     * serverId.
     */
    override fun savedServer(): ServerRecord? =
        profile()?.let { ServerRecord(it.userId, it.serverName, 0L, it.connectedAt) }

    override fun connection(): ServerSession? {
        val profile = profile() ?: return null
        // A profile with an empty token counts as no connection.
        val token = token().ifEmpty { return null }
        return ServerSession(profile.baseUrl, token, profile.userId)
    }

    override fun label(): String? = profile()?.let { it.username.ifEmpty { it.serverName } }

    override suspend fun disconnect() {
        // clear runs before the puts of the same editor, so the device id survives and the server
        // keeps seeing the same device after the next sign-in.
        prefs.edit().clear().putString(KEY_DEVICE, deviceId()).apply()
    }

    /**
     * Pulls every audio item (pages of [PAGE_SIZE]) and every playlist. A fresh library whose
     * change signature still matches the last sync's is left alone.
     */
    override suspend fun sync(plan: SyncPlan): SyncOutcome {
        // Here a missing sign-in is reported as AUTH, unlike the DISCONNECTED error that
        // testConnection throws.
        val session = connection() ?: throw SyncError(SyncError.ErrorKind.AUTH)
        val signature = client.fetchChangeSignature(session)
        // The sync is skipped only when the plan says the library is up to date and the signature
        // matches; in that case no session is opened.
        if (plan.upToDate && signature == plan.snapshot.fingerprint) return SyncOutcome.NotCommitted
        val sink = plan.openSession()
        var start = 0
        while (true) {
            // Example with 1200 items: pages of 500, 500 and 200 move start to 500, 1000 and 1200,
            // and the loop stops at 1200 >= 1200.
            val page = client.fetchAudioPage(session, start, PAGE_SIZE)
            val items = objects(page.items)
            // Items that toTrack rejects because they have no Id are dropped, while start still
            // counts them.
            sink.stageTracks(items.mapNotNull { toTrack(session, it) })
            start += page.items.length()
            plan.onProgress(ProgressEvent("tracks", start, page.totalCount.toInt()))
            // The empty-page check ends the loop if the server reports more items than it actually
            // returns.
            if (page.items.length() == 0 || start >= page.totalCount) break
        }
        val playlists = objects(client.fetchPlaylists(session)).mapNotNull { json ->
            val playlistId = LibraryReconciler.asText(LibraryReconciler.field(json, "Id")).ifEmpty { return@mapNotNull null }
            val itemIds = objects(client.fetchPlaylistItems(session, playlistId))
                .map { LibraryReconciler.asText(LibraryReconciler.field(it, "Id")) }
                .filter { it.isNotEmpty() }
            PlaylistRow(playlistId, LibraryReconciler.asText(LibraryReconciler.field(json, "Name")), itemIds)
        }
        // All playlists are fetched before this single progress event.
        plan.onProgress(ProgressEvent("playlists", playlists.size, playlists.size))
        sink.stagePlaylists(playlists)
        // The signature is committed with the data, so the next sync can compare against it.
        val result = sink.commit(signature)
        return SyncOutcome.Committed(
            SyncDiff(result.written, result.ratingsApplied, result.deleted, result.playlistsChanged),
        )
    }

    private fun toTrack(session: ServerSession, json: JSONObject): RemoteTrack? {
        // An item without an Id cannot be keyed and yields null.
        val itemId = LibraryReconciler.asText(LibraryReconciler.field(json, "Id")).ifEmpty { return null }
        // Only the first media source supplies the container and the bitrate.
        val source = (LibraryReconciler.field(json, "MediaSources") as? JSONArray)?.optJSONObject(0)
        val ticks = LibraryReconciler.asDouble(LibraryReconciler.field(json, "RunTimeTicks"))
        // Blank artist names are dropped; the others are joined with ", ", and no names leaves the
        // artist null.
        val artists = (LibraryReconciler.field(json, "Artists") as? JSONArray)
            ?.let { a -> List(a.length()) { a.optString(it) }.filter { it.isNotBlank() } }
            .orEmpty()
        // Only the first genre is kept.
        val genres = LibraryReconciler.field(json, "Genres") as? JSONArray
        val rating = LibraryReconciler.asDouble(
            LibraryReconciler.field(LibraryReconciler.field(json, "UserData") as? JSONObject, "Rating"),
        )
        // The id has the form remote:jellyfin:<userId>:<itemId>. Duration example: 2,400,000,000
        // ticks / 10,000 = 240,000 ms. A bitrate of 0 or below becomes null.
        val track = TrackRecord(
            id = "remote:$id:${session.userId}:$itemId",
            origin = "remote",
            title = text(json, "Name"),
            artist = artists.joinToString(", ").ifEmpty { null },
            albumArtist = text(json, "AlbumArtist"),
            album = text(json, "Album"),
            genre = genres?.optString(0)?.ifEmpty { null },
            year = number(json, "ProductionYear"),
            trackNo = number(json, "IndexNumber"),
            discNo = number(json, "ParentIndexNumber"),
            // Jellyfin counts run time in ticks of 100 ns.
            durationMs = if (ticks.isNaN()) null else (ticks / 10_000).toLong(),
            serverId = session.userId,
            remoteId = itemId,
            remoteAlbumId = text(json, "AlbumId"),
            container = source?.optString("Container")?.ifEmpty { null },
            bitrate = source?.optInt("Bitrate")?.takeIf { it > 0 },
            coverHash = text(json, "AlbumPrimaryImageTag"),
        )
        // The server's 0..10 rating is the library's 0..5 doubled (see JellyfinClient.setRating).
        return RemoteTrack(track, if (rating.isNaN()) null else LibraryReconciler.round(rating / 2).toInt())
    }

    /**
     * Empty text becomes null, so optional fields are left unset.
     */
    private fun text(json: JSONObject, name: String): String? =
        LibraryReconciler.asText(LibraryReconciler.field(json, name)).ifEmpty { null }

    /**
     * NaN from asDouble becomes null; other values are truncated toward zero by toInt.
     */
    private fun number(json: JSONObject, name: String): Int? =
        LibraryReconciler.asDouble(LibraryReconciler.field(json, name)).takeUnless { it.isNaN() }?.toInt()

    /**
     * Array elements that are not objects are skipped.
     */
    private fun objects(array: JSONArray): List<JSONObject> =
        (0 until array.length()).mapNotNull { array.opt(it) as? JSONObject }

    /**
     * A profile exists only when both the base URL and the user id are stored; the other fields
     * fall back to empty or 0.
     */
    private fun profile(): Profile? {
        val baseUrl = prefs.getString(KEY_BASE_URL, null) ?: return null
        val userId = prefs.getString(KEY_USER_ID, null) ?: return null
        return Profile(
            baseUrl,
            userId,
            prefs.getString(KEY_SERVER_ID, "").orEmpty(),
            prefs.getString(KEY_SERVER_NAME, "").orEmpty(),
            prefs.getString(KEY_USERNAME, "").orEmpty(),
            prefs.getLong(KEY_CONNECTED_AT, 0L),
        )
    }

    private fun token(): String = prefs.getString(KEY_TOKEN, "").orEmpty()

    /**
     * All fields go through one editor, so they are applied together; apply writes them to disk
     * asynchronously.
     */
    private fun save(profile: Profile, token: String) {
        prefs.edit()
            .putString(KEY_BASE_URL, profile.baseUrl)
            .putString(KEY_USER_ID, profile.userId)
            .putString(KEY_SERVER_ID, profile.serverId)
            .putString(KEY_SERVER_NAME, profile.serverName)
            .putString(KEY_USERNAME, profile.username)
            .putLong(KEY_CONNECTED_AT, profile.connectedAt)
            .putString(KEY_TOKEN, token)
            .apply()
    }

    /** A random id made once per install, which the server lists the app's sessions under. */
    @Synchronized
    private fun deviceId(): String =
        prefs.getString(KEY_DEVICE, null) ?: UUID.randomUUID().toString().also {
            // apply updates the in-memory preferences at once, so later calls find this id before
            // it reaches disk.
            prefs.edit().putString(KEY_DEVICE, it).apply()
        }

    companion object {
        private const val PAGE_SIZE = 500
        /**
         * Stored preference names; the first five equal the Profile.json field names.
         */
        private const val KEY_BASE_URL = "baseUrl"
        private const val KEY_USER_ID = "userId"
        private const val KEY_SERVER_ID = "serverId"
        private const val KEY_SERVER_NAME = "serverName"
        private const val KEY_USERNAME = "username"
        private const val KEY_CONNECTED_AT = "connectedAt"
        private const val KEY_TOKEN = "accessToken"
        private const val KEY_DEVICE = "deviceId"

        /**
         * The application context is used so the preferences object does not hold an Activity.
         */
        fun create(context: Context): JellyfinServer =
            JellyfinServer(context.applicationContext.getSharedPreferences("jellyfin", Context.MODE_PRIVATE), HttpClient())
    }
}
