package com.jalvirix.server.subsonic

import com.jalvirix.serversync.HttpClient
import com.jalvirix.serversync.ProviderStatus
import com.jalvirix.serversync.SyncError
import com.jalvirix.serversync.SyncHub
import com.jalvirix.serversync.SyncOperation
import com.jalvirix.serversync.SyncResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Connects the app to a Subsonic/Navidrome server. It validates the input,
 * keeps the pending logins of the two-phase add flow, persists the server
 * and runs the first sync. Failed connects roll back to the previously
 * saved server.
 */
class SubsonicConnector(
    private val provider: StorageProvider,
    private val http: () -> HttpClient,
    private val salts: SaltProvider,
    private val runSync: suspend (SyncOperation) -> SyncResult,
    private val countTracks: (String) -> Int,
    private val removeRows: (String) -> Unit,
    private val clearConfig: () -> Unit,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Re-fetched from the provider on every access.
     */
    private val settings get() = provider.settings()
    private val secrets get() = provider.secrets()
    /**
     * Accessed only inside synchronized(pending).
     */
    private val pending = HashMap<String, PendingConnection>()

    /**
     * Runs a server call and turns every failure except cancellation and
     * [ConnectError] into a [ConnectError]: credential problems become
     * "auth_error", everything else "unreachable".
     */
    private suspend fun <T> callMappingErrors(block: suspend () -> T): T {
        try {
            return block()
        } catch (e: CancellationException) {
            // Rethrown so cancelling the coroutine is not reported as a connection error.
            throw e
        } catch (e: ConnectError) {
            throw e
        } catch (e: Exception) {
            val kind = when {
                // API codes 40..44, HTTP 401/403 and SUBSONIC_ERROR count as credential failures;
                // everything else is "unreachable".
                e is SubsonicException && e.type == "API_ERROR" && e.apiCode in 40..44 -> "auth_error"
                e is SubsonicException && ((e.type == "HTTP_ERROR" && (e.httpStatus == 401 || e.httpStatus == 403)) || e.type == "SUBSONIC_ERROR") -> "auth_error"
                else -> "unreachable"
            }
            throw ConnectError(kind)
        }
    }

    /**
     * Saves [server] as the connected server, runs the CONNECT sync and
     * returns the track count. If the sync fails, the previously saved
     * server is restored.
     */
    private suspend fun connectServer(
        server: ServerConfig,
        ping: PingResult,
        user: String?,
        pass: String?,
        remember: Boolean,
    ): ConnectOutcome {
        val now = clock()
        val existing = withContext(Dispatchers.IO) { settings.load() }
        val sameServer = existing != null && sameUrl(existing.url, server.url)
        // Same server after normalization keeps the stored URL spelling and token; a different
        // server starts without a token.
        val resolvedUrl = if (sameServer) existing!!.url else server.url
        val resolvedToken = if (sameServer) existing!!.token else null
        val serverId = ping.serverId
        val saved = SavedServer(
            resolvedUrl,
            server.username,
            resolvedToken,
            user,
            pass,
            remember,
            "Navidrome",
            "",
            serverId,
            now,
            now,
        )
        // Read before the write below so a failed sync can put the old secret back; null when no
        // server was saved or the read throws, and the rollback then leaves the secret as written.
        val secret = if (existing != null) runCatching { secrets.read() }.getOrNull() else null
        withContext(Dispatchers.IO) {
            // The secret is written first, so when it fails nothing else has been saved yet.
            if (!secrets.write(server.password)) throw ConnectError("error")
            settings.save(saved)
            provider.registerServer(saved)
        }
        val result = try {
            runSync(SyncOperation.CONNECT)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            updateServerState(existing, secret, saved)
            throw ConnectError("unreachable")
        }
        if (result is SyncResult.DoneResult) {
            // Rows of the replaced server are dropped only after a successful sync and only when
            // the id changed; a failure there is ignored.
            if (existing != null && existing.serverId != saved.serverId) {
                withContext(Dispatchers.IO) { runCatching { removeRows(existing.serverId) } }
            }
            val count = withContext(Dispatchers.IO) { countTracks(saved.serverId) }
            // Reloaded so the caller sees what the sync stored; falls back to the saved value when
            // nothing loads.
            val stored = withContext(Dispatchers.IO) { settings.load() }
            return ConnectOutcome.Connected(count, stored ?: saved)
        }
        // Every result other than DoneResult rolls back before the error is reported.
        updateServerState(existing, secret, saved)
        val kind = when (result) {
            is SyncResult.FailedResult -> {
                if (result.error.kind == SyncError.ErrorKind.AUTH || result.error.kind == SyncError.ErrorKind.AUTH_EXPIRED) {
                    "auth_error"
                } else {
                    "unreachable"
                }
            }
            is SyncResult.BusyResult -> "busy"
            else -> "error"
        }
        throw ConnectError(kind)
    }

    /**
     * Connects either the server of a pending login ([pendingId]) or the
     * already saved server.
     */
    suspend operator fun invoke(
        pendingId: String?,
        user: String?,
        pass: String?,
        remember: Boolean,
    ): ConnectOutcome {
        // remember needs a password, and a password without remember needs a user that differs
        // from it; anything else is rejected before any network or storage work.
        if ((remember && pass == null) || (pass != null && !remember && (user == null || user == pass))) {
            throw ConnectError("missing_fields")
        }
        val (server, ping) = if (pendingId != null) {
            // The entry is consumed even when expired, so a pending id works at most once.
            val pending = takePending(pendingId) ?: throw ConnectError("error")
            pending.server to pending.ping
        } else {
            val saved = withContext(Dispatchers.IO) { settings.load() } ?: throw ConnectError("error")
            val token = readSecret() ?: throw ConnectError("auth_error")
            val config = saved.toConfig(token, null)
            val result = callMappingErrors { SubsonicClient(config, http(), salts).ping() }
            if (!result.ok) {
                throw ConnectError("auth_error")
            }
            config to result
        }
        return connectServer(server, ping, user, pass, remember)
    }

    /**
     * First phase of the add flow. When the server offers music folders,
     * the login is kept as pending and the folders are returned so the
     * caller can finish it; otherwise the server is connected right away.
     */
    suspend fun beginLogin(url: String?, user: String?, pass: String?): ConnectOutcome {
        val cleanUrl = InputCleaner.clean(url)
        val cleanUser = InputCleaner.clean(user)
        if (cleanUrl.isEmpty() || cleanUser.isEmpty()) {
            throw ConnectError("missing_fields")
        }
        val server = ServerConfig(cleanUrl, cleanUser, pass)
        val client = SubsonicClient(server, http(), salts)
        val ping = callMappingErrors { client.ping() }
        if (!ping.ok) {
            throw ConnectError("auth_error")
        }
        val folders: JSONArray = callMappingErrors { client.musicFolders() }
        // With no folders there is nothing to pick, so the login is connected directly without
        // remembered credentials.
        if (folders.length() > 0) {
            return ConnectOutcome.PendingLogin(
                storePending(PendingConnection(server, ping, clock() + PENDING_TTL_MS)),
                folders,
                ping,
            )
        }
        return connectServer(server, ping, null, null, false)
    }

    /** Loads the music folders of the saved server. */
    suspend fun fetchMusicFolders(): JSONArray {
        val saved = withContext(Dispatchers.IO) { settings.load() } ?: throw ConnectError("error")
        val token = readSecret() ?: throw ConnectError("auth_error")
        return callMappingErrors { SubsonicClient(saved.toConfig(token, null), http(), salts).musicFolders() }
    }

    /** Pings a server with the given credentials without saving anything. */
    suspend fun testConnection(url: String?, user: String?, pass: String?): PingResult {
        val cleanUrl = InputCleaner.clean(url)
        val cleanUser = InputCleaner.clean(user)
        if (cleanUrl.isEmpty() || cleanUser.isEmpty()) {
            throw ConnectError("missing_fields")
        }
        return callMappingErrors { SubsonicClient(ServerConfig(cleanUrl, cleanUser, pass), http(), salts).ping() }
    }

    fun cancelPending(pendingId: String) {
        synchronized(pending) {
            pending.remove(pendingId)
        }
    }

    private class PendingConnection(val server: ServerConfig, val ping: PingResult, val expiresAt: Long)

    /** Stores [connection] under a new id and drops expired entries. */
    private fun storePending(connection: PendingConnection): String {
        val id = UUID.randomUUID().toString()
        synchronized(pending) {
            val now = clock()
            // Expired entries are purged only here; an entry expires when expiresAt <= now,
            // matching takePending.
            pending.entries.removeAll { it.value.expiresAt <= now }
            pending[id] = connection
        }
        return id
    }

    /** Removes and returns the pending login, or null when it is unknown or expired. */
    private fun takePending(id: String): PendingConnection? {
        synchronized(pending) {
            val connection = pending.remove(id)
            return if (connection == null || connection.expiresAt <= clock()) null else connection
        }
    }

    private fun sameUrl(first: String, second: String): Boolean {
        return try {
            // A URL that fails to normalize never matches.
            UrlNormalizer.normalize(first) == UrlNormalizer.normalize(second)
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    private suspend fun readSecret(): String? {
        try {
            return withContext(Dispatchers.IO) { secrets.read() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failing read is "error"; a null secret is "auth_error" at the caller.
            throw ConnectError("error")
        }
    }

    /**
     * Rolls back after a failed connect: restores the previously saved
     * server, or clears all stored state when there was none, and drops the
     * rows of the server that was just added.
     */
    private suspend fun updateServerState(
        previous: SavedServer?,
        secret: String?,
        current: SavedServer,
    ) {
        withContext(Dispatchers.IO) {
            if (previous != null) {
                if (secret != null) {
                    secrets.write(secret)
                }
                settings.save(previous)
                provider.registerServer(previous)
            } else {
                settings.clear()
                secrets.clear()
                clearConfig()
            }
            // With the same id the rows belong to the restored server, so they are kept.
            if (previous == null || previous.serverId != current.serverId) {
                runCatching { removeRows(current.serverId) }
            }
            if (previous != null) {
                SyncHub.publish(
                    ProviderStatus(
                        "subsonic",
                        previous.serverId,
                        previous.name,
                        "connected",
                        connectedAt = previous.connectedAt,
                    )
                )
            } else {
                // Reset before publishing the empty status, so listeners see only a disconnected
                // state.
                SyncHub.reset("subsonic")
                SyncHub.publish(ProviderStatus("subsonic"))
            }
        }
    }

    companion object {
        /**
         * 300_000 ms is five minutes.
         */
        private const val PENDING_TTL_MS = 300_000L
    }
}
