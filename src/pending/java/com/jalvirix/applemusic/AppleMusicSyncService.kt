package com.jalvirix.applemusic

import android.content.Context
import app.auth.AppleMusicAuthManager
import app.auth.AppleMusicMapper
import app.auth.ConnectionStore
import app.auth.LibrarySync
import datasource.SyncDataSource
import com.jalvirix.applemusic.rest.AppleMusicConnectError
import com.jalvirix.applemusic.rest.AppleMusicError
import com.jalvirix.applemusic.rest.WorkerError
import com.jalvirix.serversync.BackoffPolicy
import com.jalvirix.serversync.MusicProvider
import com.jalvirix.serversync.ServerSession
import com.jalvirix.serversync.SyncAccount
import com.jalvirix.serversync.SyncError
import com.jalvirix.serversync.SyncOperation
import com.jalvirix.serversync.SyncResult
import com.jalvirix.serversync.SyncService
import java.util.concurrent.CancellationException

/**
 * [SyncService] for Apple Music.
 *
 * Adapts the Apple Music library diff ([LibrarySync.syncLibrary]) onto the generic
 * contract. It asks [AppleMusicAuthManager.ensureFreshConfig] before each run, and when the
 * dev token / user token fails it throws a classified [SyncError] (`AUTH_EXPIRED` /
 * `RATE_LIMITED`) for the coordinator to surface.
 */
class AppleMusicSyncService internal constructor(
    private val profile: ConnectionStore,
    private val auth: () -> AppleMusicAuthManager,
    private val dataSource: SyncDataSource =
        AppleMusicRatingSync { token -> auth().ensureFreshConfig()
            ?.takeIf { AppleMusicMapper.storageKey(it.storefront) == token }
            ?.let { auth().syncClientFor(AppleMusicAuthManager.FixedConfig(it)) } },
    private val clock: () -> Long = System::currentTimeMillis,
) : SyncService {

    override val id: String = "applemusic"

    override val provider: com.jalvirix.serversync.MusicProvider = AppleMusicProvider

    // 6 h is 21,600,000 ms and 24 h is 86,400,000 ms.
    override val retryPolicy: BackoffPolicy = BackoffPolicy(
        minIntervalMs = 6 * 60 * 60 * 1000L,
        maxIntervalMs = 24 * 60 * 60 * 1000L,
    )

    // Volatile because sync writes this while errorMessage may be read from another thread.
    @Volatile private var lastError: String? = null
    override val errorMessage: String? get() = lastError

    override val source: SyncDataSource get() = dataSource

    override fun account(): SyncAccount? {
        val state = profile.load()
        // An empty storefront means not connected, so no account is reported.
        if (state.storefront.isEmpty()) return null
        return SyncAccount(
            normalizedKey = AppleMusicMapper.storageKey(state.storefront),
            displayName = "Apple Music (${state.storefront.uppercase()})",
            lastSyncedAt = state.lastSyncAt,
            lastCheckAt = state.lastCheckAt,
        )
    }

    override suspend fun disconnect() {
        auth().disconnect()
    }

    override suspend fun sync(session: ServerSession): SyncResult {
        // Cleared first so errorMessage only ever reflects the current run.
        lastError = null
        return try {
            runSync(session)
        } catch (e: CancellationException) {
            // Cancellation is rethrown unchanged so the coroutine stops; otherwise it would be
            // recorded in lastError and turned into a SyncError.
            throw e
        } catch (t: Throwable) {
            lastError = describeError(t)
            // A failed dev-token fetch still stamps the check time.
            if (t is WorkerError) runCatching { profile.update { it.copy(lastCheckAt = clock()) } }
            throw toSyncError(t)
        }
    }

    private suspend fun runSync(session: ServerSession): SyncResult {
        val now = clock()
        val cached = profile.load()
        // With a mirror present and a recent sync or check, no network call is made. The later of
        // the two stamps counts, so an unchanged check also defers the next fetch.
        if (session.hasMirror && cached.storefront.isNotEmpty() &&
            !LibrarySync.isStale(maxOf(cached.lastSyncAt, cached.lastCheckAt), now)
        ) {
            return SyncResult.Cached(session.library.fingerprint)
        }

        val mgr = auth()
        // Only MANUAL and CONNECT runs are interactive; background runs pass false to
        // ensureFreshConfig.
        val interactive = session.operation == SyncOperation.MANUAL ||
            session.operation == SyncOperation.CONNECT
        val cfg = mgr.ensureFreshConfig(interactive)
        // A missing config or empty storefront is raised as "unauthorized", which toSyncError maps
        // to AUTH_EXPIRED.
        if (cfg == null || cfg.storefront.isEmpty()) {
            throw AppleMusicError("Apple Music not connected", 401, "unauthorized")
        }
        // This is the same storageKey that account() reports as normalizedKey.
        val mediaUserToken = AppleMusicMapper.storageKey(cfg.storefront)

        val result = LibrarySync.syncLibrary(
            client = mgr.syncClientFor(AppleMusicAuthManager.FixedConfig(cfg)),
            mediaUserToken = mediaUserToken,
            hasMirror = session.hasMirror,
            library = session.library,
            applyTracks = session.applyTracks,
            applySubsonicOverrides = session.subsonic,
            clock = clock,
            authToken = session.authToken,
            disconnectedError = { SyncError(SyncError.ErrorKind.DISCONNECTED) },
            playlistSongsInLibrary = cached.playlistSongsInLibrary,
        )

        val syncedAt = clock()
        // An unchanged library only stamps the check time; a real write stamps both.
        profile.update {
            if (result.isUnchanged) it.copy(lastCheckAt = syncedAt)
            else it.copy(lastSyncAt = syncedAt, lastCheckAt = syncedAt)
        }

        // When the result is not unchanged, commit must be non-null for Fetched.
        return if (result.isUnchanged) SyncResult.Cached(result.fingerprint)
        else SyncResult.Fetched(result.commit!!, result.staged, result.fingerprint)
    }

    companion object {
        /**
         * A WorkerError without a status becomes httpStatus 0, tagged with the dev-token path.
         */
        fun toSyncError(e: Throwable): SyncError = when (e) {
            is SyncError -> e
            is AppleMusicError -> when (e.errorCode) {
                "rate_limited" -> SyncError(
                    SyncError.ErrorKind.RATE_LIMITED,
                    httpStatus = e.statusCode,
                    retryAfterMs = e.timeoutMs,
                )
                "no_developer_token", "unauthorized", "forbidden", "auth_backoff" ->
                    SyncError(SyncError.ErrorKind.AUTH_EXPIRED, httpStatus = e.statusCode)
                "network" -> SyncError(SyncError.ErrorKind.UNREACHABLE)
                else -> SyncError(SyncError.ErrorKind.SERVER, httpStatus = e.statusCode)
            }
            is WorkerError -> SyncError(
                SyncError.ErrorKind.SERVER,
                httpStatus = e.httpStatus ?: 0,
                path = "/applemusic/devtoken",
            )
            else -> SyncError(SyncError.ErrorKind.SERVER)
        }

        /**
         * Yields a short code, not a message; unrecognised types become "UNKNOWN".
         */
        fun describeError(e: Throwable): String = when (e) {
            is AppleMusicError -> e.errorCode
            is WorkerError -> e.code
            is com.jalvirix.applemusic.rest.AppleMusicConnectError -> e.code
            is SyncError -> e.kind.name
            else -> "UNKNOWN"
        }

        fun create(context: Context): AppleMusicSyncService {
            // Only the application context is kept, so no Activity is retained; the auth manager
            // is resolved lazily on each call.
            val applicationContext = context.applicationContext
            return AppleMusicSyncService(
                AppleMusicComponents.connectionStore(applicationContext!!),
                { AppleMusicComponents.authManager(applicationContext!!) },
            )
        }
    }
}
