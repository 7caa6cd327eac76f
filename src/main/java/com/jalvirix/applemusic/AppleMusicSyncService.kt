/*
 * Exposes Apple Music as a sync provider: it reports the connected storefront as a saved server,
 * runs the library diff through LibrarySync, and turns failures into classified SyncError values.
 * A sync call resets lastError and delegates to runSync, which may skip the run when the cached
 * state is fresh. Otherwise it obtains a fresh config, syncs through a new session, and stamps the
 * check and sync times in the ConnectionStore. The same store feeds savedServer and the staleness
 * check, so these timestamps decide both what the coordinator shows and whether the next run does
 * any work.
 */
package com.jalvirix.applemusic

import android.content.Context
import app.auth.AppleMusicAuthManager
import app.auth.AppleMusicMapper
import app.auth.ConnectionStore
import app.auth.LibrarySync
import com.jalvirix.applemusic.rest.AppleMusicConnectError
import com.jalvirix.applemusic.rest.AppleMusicError
import com.jalvirix.applemusic.rest.WorkerError
import com.jalvirix.serversync.ProviderEntry
import com.jalvirix.serversync.ServerRecord
import com.jalvirix.serversync.SyncDiff
import com.jalvirix.serversync.SyncError
import com.jalvirix.serversync.SyncOperation
import com.jalvirix.serversync.SyncOutcome
import com.jalvirix.serversync.SyncPlan
import com.jalvirix.serversync.SyncPolicy
import java.util.concurrent.CancellationException

/**
 * [ProviderEntry] for Apple Music.
 *
 * Adapts the Apple Music library diff ([LibrarySync.syncLibrary]) onto the generic
 * contract. It asks [AppleMusicAuthManager.ensureFreshConfig] before each run, and when the
 * dev token / user token fails it throws a classified [SyncError] (`AUTH_EXPIRED` /
 * `RATE_LIMITED`) for the coordinator to surface.
 */
class AppleMusicSyncService internal constructor(
    private val profile: ConnectionStore,
    private val auth: () -> AppleMusicAuthManager,
    private val clock: () -> Long = System::currentTimeMillis,
) : ProviderEntry {

    override val id: String = "applemusic"

    /**
     * Refresh after 6 h (21,600,000 ms) and sync every 24 h (86,400,000 ms).
     */
    override val policy: SyncPolicy = SyncPolicy(
        refreshAfterMs = 6 * 60 * 60 * 1000L,
        syncIntervalMs = 24 * 60 * 60 * 1000L,
    )

    /**
     * Cleared at the start of every sync and set to a short code when it fails; it is volatile so
     * readers on other threads see the latest write.
     */
    @Volatile private var lastError: String? = null
    val errorMessage: String? get() = lastError

    /** The stored token config (a user token is stored), or null. */
    override fun connection(): Any? = runCatching { auth().loadStoredConfig() }.getOrNull()

    override fun label(): String? = savedServer()?.name

    /**
     * Returns null until a storefront is stored. The id is the storefront's storageKey, and
     * storefront "us" gives the name "Apple Music (US)".
     */
    override fun savedServer(): ServerRecord? {
        val state = profile.load()
        if (state.storefront.isEmpty()) return null
        return ServerRecord(
            AppleMusicMapper.INSTANCE.storageKey(state.storefront),
            "Apple Music (${state.storefront.uppercase()})",
            state.lastSyncAt,
            state.lastCheckAt,
        )
    }

    override suspend fun disconnect() {
        auth().clearCredentials()
    }

    override suspend fun sync(plan: SyncPlan): SyncOutcome {
        // Reset before trying, so a successful run leaves no stale error behind.
        lastError = null
        return try {
            runSync(plan)
        } catch (e: CancellationException) {
            // Cancellation is rethrown untouched so coroutine cancellation never becomes a
            // SyncError.
            throw e
        } catch (t: Throwable) {
            lastError = describeError(t)
            // A failed dev-token fetch still stamps the check time.
            if (t is WorkerError) runCatching { profile.update { it.copy(it.storefront, it.connectedAt, it.devTokenExpiresAt,
                it.devTokenIssuedAt, it.lastSyncAt, clock(), it.playlistSongsInLibrary, it.renewFailedAt, it.renewFailedCode,
                it.renewFailedVersion, it.devTokenCheckedAt) } }
            // The store update above is inside runCatching, so a failure to write cannot replace
            // t. Then t is rethrown in its classified form.
            throw toSyncError(t)
        }
    }

    private suspend fun runSync(plan: SyncPlan): SyncOutcome {
        val now = clock()
        val cached = profile.load()
        // Skips the run only when a snapshot exists, a storefront is cached, and the newer of last
        // sync and last check is not stale. A recent unchanged check therefore postpones the next
        // run as well.
        if (plan.snapshot.exists && cached.storefront.isNotEmpty() &&
            !LibrarySync.isStale(maxOf(cached.lastSyncAt, cached.lastCheckAt), now)
        ) {
            return SyncOutcome.NotCommitted
        }

        val mgr = auth()
        // Only manual and connect triggers count as interactive, and that flag is passed to
        // ensureFreshConfig.
        val interactive = plan.trigger == SyncOperation.MANUAL ||
            plan.trigger == SyncOperation.CONNECT
        val cfg = mgr.ensureFreshConfig(interactive)
        // Both cases throw code "unauthorized", which toSyncError maps to AUTH_EXPIRED with status
        // 401.
        if (cfg == null || cfg.storefront.isEmpty()) {
            throw AppleMusicError("Apple Music not connected", 401, "unauthorized", 0L)
        }
        // This is the same storageKey that savedServer() reports as the server id.
        val mediaUserToken = AppleMusicMapper.INSTANCE.storageKey(cfg.storefront)

        // Cached data is allowed only when a prior snapshot exists. isConnected is checked against
        // plan.isCurrent, and a lost connection raises DISCONNECTED.
        val result = LibrarySync.syncLibrary(
            api = mgr.createSession(AppleMusicAuthManager.ConfigHolder(cfg)),
            serverId = mediaUserToken,
            openSink = { AppleMusicSink(plan.openSession()) },
            allowCached = plan.snapshot.exists,
            previous = plan.snapshot,
            onProgress = plan.onProgress,
            now = clock,
            isConnected = plan.isCurrent,
            connectionError = { SyncError(SyncError.ErrorKind.DISCONNECTED) },
            showHidden = cached.playlistSongsInLibrary,
        )

        // Read after the sync finishes rather than reusing now, so the stamps mark completion
        // time.
        val syncedAt = clock()
        // An unchanged library only stamps the check time; a real write stamps both.
        profile.update {
            // copy takes its arguments by position, so the fifth (last sync) and sixth (last
            // check) must stay in that order. Every other field passes through unchanged.
            it.copy(it.storefront, it.connectedAt, it.devTokenExpiresAt, it.devTokenIssuedAt,
                if (result.unchanged) it.lastSyncAt else syncedAt, syncedAt, it.playlistSongsInLibrary, it.renewFailedAt,
                it.renewFailedCode, it.renewFailedVersion, it.devTokenCheckedAt)
        }

        // When the result is not unchanged, commit must be non-null for Committed.
        val commit = result.commit
        // The profile is already stamped before the outcome is returned, even when nothing was
        // committed.
        return if (result.unchanged) SyncOutcome.NotCommitted
        else SyncOutcome.Committed(SyncDiff(commit!!.written, commit.ratingsApplied, commit.deleted, commit.playlistsChanged))
    }

    companion object {
        /**
         * A WorkerError becomes SERVER with the devtoken path as detail, and its status becomes 0
         * when none is known. Any other unmatched error becomes SERVER with no status.
         */
        fun toSyncError(e: Throwable): SyncError = when (e) {
            is SyncError -> e
            is AppleMusicError -> when (e.errorCode) {
                "rate_limited" -> SyncError(
                    SyncError.ErrorKind.RATE_LIMITED,
                    httpStatus = e.statusCode,
                    retryAfterMs = e.retryAfterMs,
                )
                "no_developer_token", "unauthorized", "forbidden", "auth_backoff" ->
                    SyncError(SyncError.ErrorKind.AUTH_EXPIRED, httpStatus = e.statusCode)
                "network" -> SyncError(SyncError.ErrorKind.UNREACHABLE)
                else -> SyncError(SyncError.ErrorKind.SERVER, httpStatus = e.statusCode)
            }
            is WorkerError -> SyncError(
                SyncError.ErrorKind.SERVER,
                httpStatus = e.httpStatus ?: 0,
                detail = "/applemusic/devtoken",
            )
            else -> SyncError(SyncError.ErrorKind.SERVER)
        }

        /**
         * Produces the short code kept in lastError, falling back to "UNKNOWN" for unrecognised
         * types.
         */
        fun describeError(e: Throwable): String = when (e) {
            is AppleMusicError -> e.errorCode
            is WorkerError -> e.code
            is com.jalvirix.applemusic.rest.AppleMusicConnectError -> e.code
            is SyncError -> e.kind.name
            else -> "UNKNOWN"
        }

        /**
         * Stores the application context, and wraps client lookup in a lambda so getClient runs on
         * each auth() call.
         */
        fun create(context: Context): AppleMusicSyncService {
            val applicationContext = context.applicationContext
            return AppleMusicSyncService(
                AppleMusicClientHolder.getStore(applicationContext!!),
                { AppleMusicClientHolder.getClient(applicationContext!!) },
            )
        }
    }
}
