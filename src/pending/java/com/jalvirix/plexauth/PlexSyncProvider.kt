package com.jalvirix.plexauth

import android.content.Context
import com.jalvirix.serversync.FreshnessPolicy
import com.jalvirix.serversync.HttpClient
import com.jalvirix.serversync.MediaProvider
import com.jalvirix.serversync.ServerInfo
import com.jalvirix.serversync.ServerSession
import com.jalvirix.serversync.ServerStatus
import com.jalvirix.serversync.SyncError
import com.jalvirix.serversync.SyncHub
import com.jalvirix.serversync.SyncOperation
import com.jalvirix.serversync.SyncProvider
import com.jalvirix.serversync.SyncResult
import f9.z0_2
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import settings.SettingsStore

/**
 * Plex implementation of [SyncProvider]. The HTTP [HttpClient] is supplied per call, and the
 * secrets store, profile store, guard and profile publisher are injected.
 */
class PlexSyncProvider(
    // Android context used to build the production HttpClient; may be null when none is needed.
    private val context: Context?,
    val secrets: PlexSecrets,
    val profiles: ProfileStore,
    private val guard: SyncGuard,
    private val httpFor: (HttpClient) -> HttpClient,
    private val publisher: ProfilePublisher,
    private val clock: () -> Long = System::currentTimeMillis,
    private val sleep: suspend (Long) -> Unit = { delay(it) },
    private val random: () -> Double = Math::random,
    private val onLocalNetwork: () -> Boolean = { true },
) : SyncProvider {

    override val id = "plex"

    override val freshnessPolicy = FreshnessPolicy()

    // Null when no server is linked.
    override fun serverInfo(): ServerInfo? =
        profiles.current()?.let { ServerInfo(it.serverId, it.name, it.version, it.ownerName) }

    // A Plex-authenticated source that resolves its secrets from this provider's injected store.
    override val authSource: MediaProvider = PlexAuthSource(guard) { secrets }

    fun createSession(http: HttpClient): PlexSession = PlexSession(
        connection = PlexHttp(httpFor(http), guard, secrets.clientId()),
        clock = clock,
        sleep = sleep,
    )

    fun createServerClient(http: HttpClient): PlexApi =
        PlexApi(PlexHttp(httpFor(http), guard, secrets.clientId()))

    /**
     * Builds a server client on the Context-backed HttpClient, and resolves the current server's
     * baseUrl, machine identifier and tokens for a matching server id.
     */
    override val settingsStore: SettingsStore = PlexSettingsStore(
        {
            // Without a context, building the client throws IllegalArgumentException("no
            // context").
            val ctx = requireNotNull(context) { "no context" }
            createServerClient(HttpClient.fromContext(ctx))
        },
        { serverId: String ->
            profiles.current()?.takeIf { it.serverId == serverId }
                ?.let { ServerCredentials(it.baseUrl, it.machineIdentifier, TokenLookup.tokensFor(secrets, it.machineIdentifier)) }
        },
    )

    /**
     * Connect/freshness pass over the current Plex server. Reads the current profile and its stored
     * tokens at the use site.
     */
    override suspend fun connect(session: ServerSession): SyncResult {
        val profile = profiles.current() ?: throw SyncError(SyncError.ErrorKind.DISCONNECTED)
        val api = createServerClient(session.http)
        val tokens = try {
            TokenLookup.tokensFor(secrets, profile.machineIdentifier)
        } catch (_: PlexSecretsUnavailable) {
            // An unreadable secrets store is reported as a server error, distinct from an empty
            // token list, which is reported as AUTH_EXPIRED below.
            throw SyncError(SyncError.ErrorKind.SERVER)
        }
        // No tokens means no handshake is attempted at all.
        if (tokens.isEmpty()) throw SyncError(SyncError.ErrorKind.AUTH_EXPIRED, 401)
        val syncClient = PlexSyncClient(api = api, sleep = sleep, random = random, clock = clock)
        val connector = ServerConnector(api, LocalNetworkProbe(api, onLocalNetwork), onLocalNetwork)
        val isConnect = session.mode == SyncOperation.CONNECT
        return try {
            // Only a first connect (CONNECT mode) passes acceptAny = false; every other mode
            // passes true.
            connector.runConnect(profile, tokens, acceptAny = !isConnect) { conn ->
                // A refreshed connection rewrites the stored baseUrl before the sync uses the profile.
                var current = if (conn.refresh) {
                    // A null from update is treated as the server no longer being linked, so the
                    // pass stops with DISCONNECTED.
                    profiles.update(profile.serverId) { it.copy(baseUrl = conn.baseUrl) }
                        ?: throw SyncError(SyncError.ErrorKind.DISCONNECTED)
                } else {
                    profile
                }
                // Outside a first connect, publish the server URL to the handoff file.
                if (!isConnect) {
                    publishProfile(current, conn.baseUrl)
                    if (conn.tokenAction != 0) {
                        // Best-effort: a failed save doesn't fail this connect.
                        runCatching { secrets.store(profile.machineIdentifier, conn.token) }
                    }
                }
                // The sync targets the connector's chosen baseUrl and token, even when the stored
                // profile was not refreshed.
                val result = syncClient.syncLibraries(
                    ServerEndpoint(conn.baseUrl, conn.token, profile.machineIdentifier),
                    current.serverId,
                    current.libraries,
                    session,
                    fullSync = session.fullSync,
                )
                val now = clock()
                // Fetched stamps lastSeenAt and Cached stamps lastCheckedAt, both with the same
                // clock reading; any other result leaves both untouched.
                when (result) {
                    is SyncResult.Fetched -> profiles.update(current.serverId) { it.copy(lastSeenAt = now) }
                    is SyncResult.Cached -> profiles.update(current.serverId) { it.copy(lastCheckedAt = now) }
                }
                // A manual sync re-saves the token — best-effort, same as the save above.
                if (session.mode == SyncOperation.MANUAL) {
                    runCatching { secrets.store(profile.machineIdentifier, conn.token) }
                }
                result
            }
        } catch (e: PlexError) {
            // Only PlexError is translated into a SyncError here; other exceptions, including
            // SyncError thrown above, propagate unchanged.
            throw PlexSyncClient.errorMapper(e)
        }
    }

    /** Forgets the linked server and its secrets, stops the guard and cancels the active sync job. */
    override suspend fun disconnect() {
        profiles.clear()
        // Profiles are cleared before secrets are removed.
        withContext(z0_2.b()) { secrets.removeAll() }
        guard.stop()
        // Cancel the active sync job, if any.
        PlexSyncJobs.activeJob()?.cancel()
    }

    /**
     * Imports [profileJson] when it parses and no server is linked yet, then reports whether the
     * linked server's stored token list is empty. Returns false when no server is linked or the
     * token read fails.
     */
    suspend fun importProfile(profileJson: JSONObject): Boolean {
        val parsed = ServerProfile.fromJson(profileJson)
        // An already linked server is never overwritten by an import; the token check below still
        // runs for it.
        if (parsed != null && profiles.current() == null) {
            // lastCheckedAt comes from the incoming JSON; a NaN value becomes 0.
            val checkedAt = PlexJsonUtil.numberOr(profileJson.opt("lastCheckedAt"), !profileJson.has("lastCheckedAt"))
                .let { if (it.isNaN()) 0L else it.toLong() }
            val imported = parsed.copy(lastCheckedAt = checkedAt)
            profiles.save(imported)
            publishProfile(imported, imported.baseUrl)
        }
        val current = profiles.current() ?: return false
        return withContext(z0_2.b()) {
            // A failed token read is reported as false, the same as a non-empty list.
            runCatching { TokenLookup.tokensFor(secrets, current.machineIdentifier).isEmpty() }
                .getOrDefault(false)
        }
    }

    /**
     * The handoff profile JSON for [baseUrl] (normalized), or null if it can't be built. A remote
     * base URL that differs from the local one is included.
     */
    fun buildProfileJson(profile: ServerProfile, baseUrl: String): JSONObject? =
        try {
            JSONObject()
                .put("baseUrl", UrlUtil.normalize(baseUrl))
                .put("machineIdentifier", profile.machineIdentifier).apply {
                    var remoteBase = ""
                    try {
                        // remoteAddress wins; address is only converted when remoteAddress is
                        // empty.
                        val remote = profile.remoteAddress.ifEmpty { UrlUtil.fromAddress(profile.address) }
                        if (remote.isNotEmpty()) {
                            remoteBase = UrlUtil.normalize(remote)
                        }
                    } catch (_: Exception) {
                        // The remote URL is optional.
                    }
                    // Both sides are normalized, so a remote URL that differs only in form from
                    // the local one is left out.
                    if (remoteBase.isNotEmpty() && remoteBase != getString("baseUrl")) {
                        put("remoteBaseUrl", remoteBase)
                    }
                }
        } catch (e: Exception) {
            // Any failure, including normalizing baseUrl, yields null, which makes publishProfile
            // skip publishing.
            null
        }

    /**
     * Re-runs the connect handshake for the linked server. On success it republishes the profile
     * and turns a recorded error status back into "connected"; on failure it records the mapped
     * error status. Does nothing when no server or no token is stored.
     */
    suspend fun reportConnectError(http: HttpClient) {
        val profile = profiles.current() ?: return
        val tokens =
            try {
                TokenLookup.tokensFor(secrets, profile.machineIdentifier)
            } catch (_: PlexSecretsUnavailable) {
                // With no readable or stored token there is nothing to retry, and no status is
                // published.
                return
            }
        if (tokens.isEmpty()) return
        val api = createServerClient(http)
        try {
            val connector = ServerConnector(api, LocalNetworkProbe(api, onLocalNetwork), onLocalNetwork)
            connector.runConnect(profile, tokens, acceptAny = true) { conn ->
                val current = if (conn.refresh) {
                    profiles.update(profile.serverId) { it.copy(baseUrl = conn.baseUrl) }
                        ?: return@runConnect
                } else {
                    profile
                }
                publishProfile(current, conn.baseUrl)
                if (conn.tokenAction != 0) {
                    runCatching { secrets.store(profile.machineIdentifier, conn.token) }
                }
                // Only clear error statuses — leave any other status untouched.
                val current2 = SyncHub.statusOf(id)
                // The serverId check keeps a status that belongs to another server from being
                // cleared.
                if (current2 != null && current2.serverId == profile.serverId && current2.status in ERROR_CODES) {
                    SyncHub.publishStatus(current2.copy(status = "connected", errorCode = null, errorMessage = null))
                }
            }
        } catch (e: PlexError) {
            val mapped = PlexSyncClient.errorMapper(e)
            // With no status recorded yet, a fresh one for this server carries the error.
            val current = SyncHub.statusOf(id) ?: ServerStatus(id, profile.serverId, profile.name)
            SyncHub.publishStatus(
                current.copy(status = ServerStatus.statusFor(mapped), errorCode = mapped.detail, progress = null),
            )
        }
    }

    /**
     * Publishes this provider's profile JSON through the injected [ProfilePublisher], off the main
     * thread. Failures other than cancellation are ignored.
     */
    suspend fun publishProfile(profile: ServerProfile, baseUrl: String) {
        val json = buildProfileJson(profile, baseUrl) ?: return
        try {
            withContext(z0_2.b()) { publisher.publish(profile.serverId, json) }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the calling coroutine still stops it; the catch-all
            // below would otherwise swallow the cancellation.
            throw e
        } catch (_: Exception) { /* best-effort */ }
    }

    private companion object {
        // Statuses that a successful reconnect turns back into "connected".
        val ERROR_CODES = setOf("unreachable", "auth_expired", "auth_error", "error")
    }
}
