/*
 * Connects the app to one Emby server and keeps its library in step. connect reads the stored
 * server profile and token, publishes the server config, reconciles the library through an Emby
 * client on the session's HTTP stack, and then records the sync time. logout revokes the remote
 * session first and only then clears the stored server and token, because revocation needs both.
 * The companion supplies the production wiring: config storage, HTTP client creation, and reading
 * local playlists from the shared library database.
 */
package app.emby.sync

import android.content.Context
import app.sync.ServerWriter
import app.sync2.JobQueue
import com.jalvirix.librarydb.db.LibraryStore
import com.jalvirix.server.emby.EmbyClient
import com.jalvirix.server.emby.EmbyProfile
import com.jalvirix.server.emby.EmbyServer
import com.jalvirix.serversync.CachePolicy
import com.jalvirix.serversync.HttpClient
import com.jalvirix.serversync.MusicProvider
import com.jalvirix.serversync.ServerInfo
import com.jalvirix.serversync.ServerSession
import com.jalvirix.serversync.SyncError
import com.jalvirix.serversync.SyncProvider
import com.jalvirix.serversync.SyncResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

/** Emby [SyncProvider]. */
class EmbySyncProvider(
    private val profile: EmbyProfile,
    private val tokens: TokenStore,
    /** Receives the server config published on connect. */
    private val publisher: (String, JSONObject) -> Unit,
    /** Loads the playlists stored locally for a server id. */
    private val previousPlaylists: (String) -> List<PlaylistWithItems>,
    private val clock: () -> Long = System::currentTimeMillis,
    /** HTTP stack for the logout call; null skips the remote logout. */
    private val http: () -> HttpClient? = { null },
) : SyncProvider {

    /** Production wiring from an app context. */
    constructor(context: Context) : this(
        profile = EmbyProfile(context),
        tokens = PreferenceTokenStore(context.applicationContext),
        publisher = { id, config -> EmbySyncProvider.storeServerConfig(context, id, config) },
        previousPlaylists = { id -> EmbySyncProvider.loadPlaylists(context, id) },
        http = { EmbySyncProvider.createSessionStore(context) },
    )

    override val id = "emby"

    // 7 × 24 × 60 × 60 × 1000 gives 604,800,000 ms, which is one week. getCachePolicy returns this
    // same instance on every call.
    private val defaultCachePolicy = CachePolicy(maxAgeMs = 7 * 24 * 60 * 60 * 1000L)

    // The lambda ignores the context it receives and reads the token store directly.
    override val tokenSource: MusicProvider = ContextTokenSource { currentToken(it) }
    private fun currentToken(context: Context): String? = tokens.get()

    override val jobQueue: JobQueue = SessionJobQueue()

    // The value is null when no server is stored. An empty server name is shown as "Emby".
    override val serverInfo: ServerInfo?
        get() = profile.server?.let { ServerInfo(it.id, it.name.ifEmpty { "Emby" }, it.connectedAt, it.lastSyncAt) }

    override fun getCachePolicy(): CachePolicy = defaultCachePolicy

    override suspend fun connect(session: ServerSession): SyncResult {
        // The server is checked before the token, so a profile with neither one fails as
        // DISCONNECTED, not AUTH_EXPIRED.
        val server = profile.server ?: throw SyncError(SyncError.ErrorKind.DISCONNECTED)
        val token = tokens.get() ?: throw SyncError(SyncError.ErrorKind.AUTH_EXPIRED)
        // This runs before reconciliation. publishSession swallows its own failures, so a publish
        // problem never stops the sync.
        publishSession(server)
        val credentials = EmbyCredentials(server.url, token, server.userId)
        // Stored playlists are passed as a lambda, so they are read only if the reconciler calls
        // it.
        val result = LibraryReconciler.reconcile(
            client = EmbyClient(session.httpClient, credentials),
            serverId = server.id,
            connection = session,
            previousPlaylists = { loadPreviousPlaylists(server) },
        )
        // This is reached only after reconcile returns. If reconcile throws, no sync time is
        // recorded.
        profile.markSynced(server.id, clock())
        return result
    }

    override suspend fun logout() {
        // This must run before the clears below, because revokeSession reads the stored server and
        // token.
        revokeSession()
        profile.clearServer()
        tokens.remove()
    }

    /**
     * Best-effort: invalidate the server-side access token before the
     * preference store ([EmbyProfile.clearServer]) is wiped. Bounded by a
     * timeout; other failures are swallowed so local sign-out proceeds.
     */
    private suspend fun revokeSession() {
        try {
            val client = http() ?: return
            // Each store read runs on the IO dispatcher. A missing server, token or HTTP client
            // ends revocation silently.
            val server = withContext(Dispatchers.IO) { profile.server } ?: return
            val token = withContext(Dispatchers.IO) { tokens.get() } ?: return
            if (token.isEmpty()) return
            // After 4000 ms withTimeoutOrNull gives up and returns null. Its result is ignored
            // either way.
            withTimeoutOrNull(4000) {
                EmbyClient(client, EmbyCredentials(server.url, token, server.userId))
                    .request("/Sessions/Logout", method = "POST", postBody = JSONObject())
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine is still cancelled. Without this, the
            // generic catch below would swallow it.
            throw e
        } catch (_: Exception) {
            // Swallowed: local sign-out proceeds regardless.
        }
    }

    /** Publishes the server config when a user id is known. */
    fun publishSession(server: EmbyServer) {
        // Without a user id, no config is published.
        if (server.userId.isEmpty()) return
        val baseUrl = try {
            BaseUrls.normalize(server.url)
        } catch (e: IllegalArgumentException) {
            // A URL that normalize rejects with IllegalArgumentException also skips publishing.
            return
        }
        val config = JSONObject()
            .put("baseUrl", baseUrl)
            .put("userId", server.userId)
            .put("deviceId", profile.deviceId())
        try {
            publisher(server.id, config)
        } catch (_: Exception) {
            // Non-fatal: publishing is best-effort.
        }
    }

    private fun loadPreviousPlaylists(server: EmbyServer): List<PlaylistWithItems> =
        previousPlaylists(server.id)

    companion object {

        private fun createSessionStore(context: Context): HttpClient =
            HttpClient.create(context.applicationContext)

        private fun storeServerConfig(context: Context, serverId: String, config: JSONObject) {
            val appContext = context.applicationContext
            ServerWriter.create(appContext).saveConfig(type = "emby", serverId = serverId, config = config)
        }

        /** Reads Emby-owned playlists + membership from the shared library DB. */
        private fun loadPlaylists(context: Context, serverId: String): List<PlaylistWithItems> =
            listPlaylists(LibraryStore.getOrOpen(context.applicationContext), serverId)

        fun listPlaylists(store: LibraryStore, serverId: String): List<PlaylistWithItems> {
            val dao = store.database.playlistDao()
            // For serverId "abc", the prefix is "r:abc:". A member key "r:abc:42" is parsed as
            // parseKey("abc", "42"), and keys with any other prefix are dropped from the playlist.
            val prefix = "r:$serverId:"
            return dao.getItemsByServerId(serverId).map { playlist ->
                val items = dao.getItemsForPlaylist(playlist.id)
                    .filter { it.startsWith(prefix) }
                    .map { PlaylistItemKeys.parseKey(serverId, it.substring(prefix.length)) }
                PlaylistWithItems(playlist.id, items)
            }
        }
    }
}
