package com.jalvirix.serversync

/** How often a provider's library is pulled: [syncIntervalMs] Long.MAX_VALUE means never on a schedule. */
data class SyncPolicy(val refreshAfterMs: Long, val syncIntervalMs: Long)

/** The server a provider is signed in to, as the provider stores it. */
data class ServerRecord(val serverId: String, val name: String?, val lastSyncAtMs: Long, val updatedAtMs: Long)

/** What the library holds of one server: whether its row [exists], its track [total], fingerprint and last sync. */
data class LibrarySnapshot(val exists: Boolean, val total: Int, val fingerprint: String?, val lastSyncAtMs: Long)

/** One native media-server provider, as [ServerSyncManager] drives it. */
interface ProviderEntry {
    val id: String
    val policy: SyncPolicy

    /** The saved server, or null when the provider is not signed in. */
    fun savedServer(): ServerRecord?

    /** The live connection (session), or null when there is none. */
    fun connection(): Any?

    /** A short label for error states (the account or server name). */
    fun label(): String?

    /** Pulls the library as [plan] asks, writing through the session the plan opens. */
    suspend fun sync(plan: SyncPlan): SyncOutcome

    /** Signs out and forgets the stored credentials. */
    suspend fun disconnect()
}

/** One run as [ServerSyncManager] hands it to a provider. */
class SyncPlan(
    val trigger: SyncOperation,
    /** True when the library is fresh enough that the provider may stop at an unchanged fingerprint. */
    val upToDate: Boolean,
    val snapshot: LibrarySnapshot,
    val http: HttpClient,
    val onProgress: (ProgressEvent) -> Unit,
    /** False once the provider points at another server than the run began with. */
    val isCurrent: () -> Boolean,
    val openSession: suspend () -> SyncSession,
)

/** Counts of a committed sync. */
data class SyncDiff(val added: Int, val updated: Int, val removed: Int, val reset: Boolean)

sealed class SyncOutcome {
    class Committed(val diff: SyncDiff) : SyncOutcome()

    /** Nothing was written (the library was up to date); an opened session is aborted. */
    object NotCommitted : SyncOutcome()
}

/** The end of one [ServerSyncManager.syncOne] run. */
sealed class SyncState {
    object NotFound : SyncState()
    object Busy : SyncState()
    object NotConfigured : SyncState()
    class Done(val outcome: SyncOutcome) : SyncState()
    class Failed(val error: SyncError) : SyncState()
}
