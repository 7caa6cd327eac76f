package com.jalvirix.serversync

import app.sync2.PlaylistRow
import app.sync2.RemoteSyncManager
import app.sync2.RemoteTrack
import app.sync2.SyncResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A provider's write path into the library for one run: a [RemoteSyncManager] session (begin,
 * stage tracks and playlists, commit or abort) for one server.
 */
class SyncSession private constructor(
    private val sync: RemoteSyncManager,
    val serverId: String,
    private val token: String,
) {
    @Volatile private var closed = false

    suspend fun stageTracks(tracks: List<RemoteTrack>) {
        if (tracks.isNotEmpty()) withContext(Dispatchers.IO) { sync.stageTracks(serverId, token, tracks) }
    }

    suspend fun stagePlaylists(playlists: List<PlaylistRow>) {
        withContext(Dispatchers.IO) { sync.replacePlaylistStaging(serverId, token, playlists) }
    }

    /** Applies everything staged; [marker] (the server's change signature) is kept as the sync fingerprint. */
    suspend fun commit(marker: String?): SyncResult =
        withContext(Dispatchers.IO) { sync.endSync(serverId, token, marker) }.also { closed = true }

    /** Drops the staged rows and records the error; does nothing after a commit or an earlier abort. */
    suspend fun abort(t: Throwable) {
        if (closed) return
        closed = true
        withContext(Dispatchers.IO) { sync.abortSync(serverId, token, t.message ?: t.javaClass.simpleName) }
    }

    companion object {
        suspend fun open(sync: RemoteSyncManager, serverId: String, providerId: String): SyncSession =
            SyncSession(sync, serverId, withContext(Dispatchers.IO) { sync.beginSync(serverId, providerId) })
    }
}
