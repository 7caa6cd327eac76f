package com.jalvirix.librarydb.db

/**
 * Queue of pending sync operations, with batched helpers layered over the generated queries, and
 * the server sync staging tables (remote_track_staging, remote_track_ready,
 * remote_playlist_staging) that a sync fills before it is applied to track and playlist.
 */
abstract class SyncDao {

    protected abstract fun insertRaw(op: PendingOpEntity): Long

    fun enqueue(op: PendingOpEntity): Long =
        insertRaw(op.copy(id = 0, syncKey = syncKey(op)))

    abstract fun pendingKeys(kind: String): List<String>

    abstract fun enqueue(ops: List<PendingOpEntity>)

    abstract fun markFailed(ids: List<Long>)

    abstract fun markDone(ids: List<Long>)

    protected abstract fun deleteChunk(ids: List<Long>)

    fun deleteInChunks(ids: List<Long>) {
        // Batches of 900 keep each statement under SQLite's bound-parameter limit. For example,
        // 2000 ids run as 900, 900 and 200.
        ids.chunked(900).forEach { deleteChunk(it) }
    }

    abstract fun pendingPage(afterId: Long, limit: Int): List<PendingOpEntity>

    abstract fun pendingForServer(serverId: String): List<PendingOpEntity>

    abstract fun findByServer(serverId: String): List<PendingOpEntity>

    abstract fun findByKindAndServer(kind: String, serverId: String): List<PendingOpEntity>

    abstract fun updateRemoteId(id: Long, remoteId: Long, serverId: String)

    abstract fun getById(id: Long): PendingOpEntity?

    protected abstract fun maxIdForChunk(serverIds: List<String>): Long?

    fun maxIdForServers(serverIds: List<String>): Long? =
        serverIds.chunked(900).mapNotNull { maxIdForChunk(it) }.maxOrNull()

    abstract fun pendingAfter(keys: List<String>, afterId: Long, limit: Int): List<PendingOpEntity>

    protected abstract fun loadChunk(ids: List<Long>): List<PendingOpEntity>

    fun loadForIds(ids: List<Long>): List<PendingOpEntity> {
        // Chunks are queried in order and their results concatenated.
        return ids.chunked(900).flatMap { loadChunk(it) }
    }

    fun deleteForServer(serverId: String) {
        // Favorite and rating ops are deleted first, then the general delete for the server runs.
        deleteFavoritesByServer(serverId)
        deleteRatingsByServer(serverId)
        deleteByServer(serverId)
    }

    protected abstract fun deleteFavoritesByServer(serverId: String)

    protected abstract fun deleteRatingsByServer(serverId: String)

    abstract fun deleteByServer(serverId: String)

    abstract fun deleteById(id: Long)

    abstract fun countRatings(serverId: String): Int

    abstract fun countFavorites(serverId: String): Int

    abstract fun countPending(serverId: String): Int

    abstract fun countForKind(kind: String): Int

    abstract fun countByServer(serverId: String): Int

    // Track rows written as they are (LibraryStore.applySyncBatch).
    abstract fun upsertTracks(tracks: List<TrackEntity>)

    abstract fun upsertPlaylists(playlists: List<PlaylistEntity>)

    // Sets track.playable to 1 or 0 for the given track ids.
    abstract fun markPlayable(ids: List<String>)

    abstract fun markUnplayable(ids: List<String>)

    // Staging writes (LibraryStore.writeStaging).
    abstract fun upsertStaging(rows: List<RemoteTrackStagingEntity>)

    abstract fun upsertReady(rows: List<RemoteTrackReadyEntity>)

    abstract fun upsertPlaylistStaging(rows: List<RemotePlaylistStagingEntity>)

    abstract fun deleteReady(ids: List<String>)

    // Ids of the server's tracks in the library.
    abstract fun liveTrackIds(serverId: String): List<String>

    // The stored hashes of the library tracks with these ids.
    abstract fun libraryHashRows(ids: List<String>): List<ReadyHashRow>

    abstract fun playlistStaging(serverId: String): List<RemotePlaylistStagingEntity>

    // Remote ids that have a pending op of this kind for the server.
    abstract fun touchedKeys(serverId: String, kind: String): List<String>

    abstract fun deleteTouchedKeys(serverId: String)

    // Deletes the server's rows from the three staging tables.
    abstract fun deleteStaging(serverId: String)

    // Library tracks of the server that have no staged row.
    abstract fun goneKeys(serverId: String): List<TrackRef>

    abstract fun count(serverId: String): Int

    abstract fun countTracks(serverId: String): Int

    abstract fun countLive(serverId: String): Int

    abstract fun countReady(serverId: String): Int

    abstract fun countStaged(serverId: String): Int

    // Staged rows with neither a ready row nor a library track of the same content hash.
    abstract fun countUnprepared(serverId: String): Int

    companion object {
        // Only rating and favorite ops get a key; its fields are joined by the unit separator
        fun syncKey(op: PendingOpEntity): String? =
            if (op.kind == "rating" || op.kind == "favorite") {
                "${op.serverId}\u001f${op.kind}\u001f${op.remoteId}"
            } else {
                null
            }
    }
}
