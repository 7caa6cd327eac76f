/*
 * Syncs each provider's remote server into the local library store and keeps the shared in-memory
 * status in LiveSyncState in step with the saved server record. A map of per-provider mutexes lets
 * only one syncOne run per provider id. isSyncing reads the same map, which lets getSyncState
 * report a stale "syncing" entry as connected. syncOne reads the saved record and snapshot on the
 * IO dispatcher, publishes "syncing", hands a SyncPlan to the provider, then rereads the store and
 * publishes a terminal state. Status writes during and after a sync first check that the provider
 * still points at the same server, so a forget or reconnect in the meantime is not overwritten.
 */
package com.jalvirix.serversync

import com.jalvirix.librarydb.db.LibraryStore
import com.jalvirix.librarydb.sync.SyncBusyException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import app.sync2.RemoteSyncManager
import app.sync.ServerWriter

/**
 * Runs provider syncs, one at a time per provider id, and keeps the
 * in-memory live state ([LiveSyncState]) up to date.
 */
class ServerSyncManager internal constructor(
    private val store: LibraryStore,
    private val http: HttpClient,
    private val registry: ServerSyncRegistry = ServerSyncRegistry,
    private val sync: RemoteSyncManager = RemoteSyncManager.forStore(store),
    private val configWriter: ServerWriter = ServerWriter(store),
    private val onCommitted: (String) -> Unit = {},
    private val clock: () -> Long = System::currentTimeMillis,
) {

    /**
     * Current status of a provider: the live state merged with the saved
     * server record and its library snapshot. A live "syncing" state with no
     * sync actually running falls back to "connected".
     */
    fun getSyncState(p: ProviderEntry): ServerStatus {
        val saved = p.savedServer()
        if (saved == null) {
            // With no saved server, only a live entry that has no serverId is returned; otherwise
            // the result is an empty status for the id.
            return LiveSyncState.get(p.id)?.takeIf { it.serverId == null } ?: ServerStatus(p.id)
        }
        // A live entry for a different server id is ignored, so state left from an earlier server
        // does not leak into this one.
        val live = LiveSyncState.get(p.id)?.takeIf { it.serverId == saved.serverId }
        val status = buildStatus(p.id, saved, readSnapshot(saved.serverId), live)
        // Live says "syncing" but no lock is held, so no sync is running; it is shown as connected
        // with progress and error label cleared.
        if (live != null && live.state == "syncing" && !isSyncing(p.id)) {
            return status.copy(state = "connected", progress = null, errorLabel = null)
        }
        return status.copy(state = live?.state ?: "connected")
    }

    // One mutex per provider id so a provider is never synced twice at once.
    private val mutexes = ConcurrentHashMap<String, Mutex>()
    // Kotlin's getOrPut on a ConcurrentMap stores through putIfAbsent, so racing callers get the
    // same Mutex; entries are never removed.
    private fun mutexFor(id: String): Mutex = mutexes.getOrPut(id) { Mutex() }

    /** True while an id is being synced. */
    fun isSyncing(providerId: String): Boolean = mutexes[providerId]?.isLocked == true

    fun isDue(p: ProviderEntry, now: Long = clock()): Boolean {
        val saved = p.savedServer() ?: return false
        // The later of the last sync and the last record update counts as the last activity.
        val last = max(saved.lastSyncAtMs, saved.updatedAtMs)
        // An empty library that was never synced or updated is due at once, whatever the policy.
        if (readSnapshot(saved.serverId).total == 0 && last <= 0L) {
            return true
        }
        // Example: refreshAfterMs 60_000, last 1_000, now 61_000 gives 60_000 >= 60_000, so it is
        // due.
        return now - last >= p.policy.refreshAfterMs
    }

    fun needsSync(p: ProviderEntry, saved: ServerRecord, snap: LibrarySnapshot, now: Long = clock()): Boolean {
        val interval = p.policy.syncIntervalMs
        // Long.MAX_VALUE means "never sync on a schedule".
        if (interval == Long.MAX_VALUE) {
            return false
        }
        val last = max(snap.lastSyncAtMs, saved.lastSyncAtMs)
        // A last sync of 0 or less means never synced, which is always due. Example: interval
        // 300_000, last 1_000_000, now 1_200_000 gives 200_000, not due.
        return last <= 0L || now - last >= interval
    }

    /**
     * Syncs one provider with live progress. Returns [SyncState.Busy] when a
     * sync for the same provider is already running; always unlocks and
     * publishes a terminal state.
     */
    suspend fun syncOne(id: String, trigger: SyncOperation): SyncState {
        val p = registry.find(id) ?: return SyncState.NotFound
        val providerId = p.id
        val mutex = mutexFor(providerId)
        // tryLock returns Busy at once instead of waiting. The return comes before try, so finally
        // never unlocks a mutex this call did not take.
        if (!mutex.tryLock()) {
            return SyncState.Busy
        }
        var session: SyncSession? = null
        var live: ServerStatus? = null
        var serverId: String? = null
        try {
            // Returning inside try still runs finally, so the lock is released.
            val saved = withContext(Dispatchers.IO) { p.savedServer() } ?: return SyncState.NotConfigured
            serverId = saved.serverId
            val snap = withContext(Dispatchers.IO) { readSnapshot(saved.serverId) }
            val firstPull = snap.total == 0
            // An empty library turns a foreground request into FIRST_PULL.
            val effectiveTrigger =
                if (firstPull && trigger == SyncOperation.FOREGROUND) SyncOperation.FIRST_PULL else trigger
            // upToDate is only a hint in the plan. The manager itself never skips the sync; the
            // provider decides.
            val upToDate = !firstPull &&
                (effectiveTrigger == SyncOperation.FOREGROUND || effectiveTrigger == SyncOperation.PERIODIC) &&
                !needsSync(p, saved, snap)
            // Captured before "syncing" is published, so it keeps the pre-sync state used later
            // for lastChangeAtMs and for restoring on cancellation.
            live = LiveSyncState.get(providerId)
            // Updates are only published while the provider still points at the same server.
            val isCurrent: () -> Boolean = {
                runCatching { p.savedServer()?.serverId == saved.serverId }.getOrDefault(false)
            }
            publishIfCurrent(
                isCurrent,
                buildStatus(providerId, saved, snap, live)
                    .copy(state = "syncing", error = null, progress = null, errorLabel = null),
            )
            // The check runs per event, so progress stops once the provider's saved server changes
            // mid-sync.
            val onProgress: (ProgressEvent) -> Unit = { event ->
                if (isCurrent()) {
                    LiveSyncState.progress(providerId, event)
                }
            }
            // The session opener runs only if the provider calls it. session can stay null, and
            // every abort below is then skipped.
            val plan = SyncPlan(
                effectiveTrigger,
                upToDate,
                snap,
                http,
                onProgress,
                isCurrent,
                suspend {
                    SyncSession.open(sync, saved.serverId, providerId).also { session = it }
                },
            )
            val outcome = p.sync(plan)
            // An opened but uncommitted session is aborted so it does not stay open.
            if (outcome is SyncOutcome.NotCommitted) {
                session?.abort(IllegalStateException("not committed"))
            }
            val after = withContext(Dispatchers.IO) { readSnapshot(saved.serverId) }
            // Rereads the record to pick up values the sync wrote, such as lastSyncAtMs. It falls
            // back to the earlier record if none is saved now.
            val savedNow = withContext(Dispatchers.IO) { p.savedServer() } ?: saved
            // Example: a committed diff with added 0 and updated 2 counts as changed and stamps
            // clock(). Otherwise the previous live lastChangeAtMs, or 0, is kept.
            val changed = outcome is SyncOutcome.Committed &&
                (outcome.diff.added > 0 || outcome.diff.updated > 0 || outcome.diff.reset || outcome.diff.removed > 0)
            val status = buildStatus(providerId, savedNow, after, live)
            val lastChangeAtMs = if (changed) clock() else live?.lastChangeAtMs ?: 0L
            val committed = status.copy(
                state = "connected",
                error = null,
                progress = null,
                lastChangeAtMs = lastChangeAtMs,
                errorLabel = null,
            )
            withContext(Dispatchers.IO) {
                applyIfSameServer(p, saved.serverId) {
                    LiveSyncState.markCommitted(providerId)
                    LiveSyncState.put(committed)
                }
            }
            if (outcome is SyncOutcome.Committed) {
                // Callback failures are swallowed so a committed sync still returns Done.
                runCatching { onCommitted(providerId) }
            }
            return SyncState.Done(outcome)
        } catch (e: CancellationException) {
            // NonCancellable lets abort run although this coroutine is cancelled. The pre-sync
            // state is then restored and the exception rethrown so cancellation propagates.
            withContext(NonCancellable) { session?.abort(e) }
            val previous = live
            // serverId is still null if cancellation came before the record was read, and then any
            // saved server matches.
            applyIfSameServer(p, serverId) {
                LiveSyncState.put(
                    (previous ?: ServerStatus(providerId))
                        .copy(state = statusOrConnected(previous), progress = null),
                )
            }
            throw e
        } catch (e: SyncBusyException) {
            // Live state is left as published. Once finally unlocks, getSyncState reports a
            // leftover "syncing" as connected.
            return SyncState.Busy
        } catch (e: Throwable) {
            // Any other throwable is reported as a SERVER-kind SyncError.
            val error = e as? SyncError ?: SyncError(SyncError.ErrorKind.SERVER)
            withContext(NonCancellable) { session?.abort(error) }
            applyIfSameServer(p, serverId) { recordSyncError(providerId, error, p) }
            return SyncState.Failed(error)
        } finally {
            mutex.unlock()
        }
    }

    // The status takes the later of the snapshot's and the record's last sync times; state, error
    // and label come from live when present.
    private fun buildStatus(id: String, saved: ServerRecord, snap: LibrarySnapshot, live: ServerStatus?): ServerStatus =
        ServerStatus(
            providerId = id,
            serverId = saved.serverId,
            serverName = saved.name,
            state = live?.state ?: "connected",
            error = live?.error,
            total = snap.total,
            lastSyncAtMs = max(snap.lastSyncAtMs, saved.lastSyncAtMs),
            lastChangeAtMs = live?.lastChangeAtMs ?: 0L,
            errorLabel = live?.errorLabel,
        )

    /**
     * Runs [block] only if the provider still has the server [serverId] saved
     * (any server when null); resets the live state if nothing is saved.
     */
    private fun applyIfSameServer(p: ProviderEntry, serverId: String?, block: () -> Unit) {
        // A failure while reading the saved server is treated as nothing saved, which resets the
        // live state.
        val saved = runCatching { p.savedServer() }.getOrNull()
        if (saved == null) {
            LiveSyncState.put(ServerStatus(p.id))
        } else if (serverId == null || saved.serverId == serverId) {
            block()
        }
    }

    // Example: "error" stays "error"; "syncing" or null becomes "connected".
    private fun statusOrConnected(status: ServerStatus?): String =
        status?.state?.takeIf { it != "syncing" } ?: "connected"

    private fun recordSyncError(id: String, e: SyncError, p: ProviderEntry) {
        val current = LiveSyncState.get(id) ?: ServerStatus(id)
        // A blank label or a failing label() gives null; longer labels are cut to 64 characters.
        val label = runCatching { p.label() }.getOrNull()?.takeIf { it.isNotEmpty() }?.take(64)
        LiveSyncState.put(
            current.copy(
                state = ServerStatus.stateFor(e),
                error = e.detail,
                progress = null,
                errorLabel = label,
            ),
        )
        // Auth failures also get a timestamp recorded through markAuthFailed.
        if (e.kind == SyncError.ErrorKind.AUTH || e.kind == SyncError.ErrorKind.AUTH_EXPIRED) {
            LiveSyncState.markAuthFailed(id, clock())
        }
    }

    /** Publishes [status] only while [isCurrent] holds. */
    private fun publishIfCurrent(isCurrent: () -> Boolean, status: ServerStatus) {
        if (isCurrent()) {
            LiveSyncState.put(status)
        }
    }

    /** Drops the provider's server data and config and resets its live state. */
    suspend fun forgetServer(id: String) {
        val p = registry.find(id) ?: return
        // The server id is read before disconnect, while the record is still saved.
        val serverId = withContext(Dispatchers.IO) { p.savedServer()?.serverId }
        p.disconnect()
        withContext(Dispatchers.IO) {
            if (serverId != null) {
                sync.removeServer(serverId)
            }
            configWriter.clearProviderConfig(p.id)
        }
        // The entry is removed and then replaced by an empty status for the id.
        LiveSyncState.remove(p.id)
        LiveSyncState.put(ServerStatus(p.id))
    }

    /** Library snapshot for one server: whether it exists, item count and last sync. */
    fun readSnapshot(serverId: String): LibrarySnapshot {
        // These DAO reads run on the calling thread; syncOne wraps each call in Dispatchers.IO.
        val dao = store.database.sourceDao()
        val server = dao.server(serverId)
        val state = dao.syncState(serverId)
        // With no sync-state row, the fingerprint is null and the last sync time is 0.
        return LibrarySnapshot(
            server != null,
            store.database.syncDao().count(serverId),
            state?.fingerprint,
            state?.lastSyncAt ?: 0L,
        )
    }
}
