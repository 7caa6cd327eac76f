package com.jalvirix.librarydb.db

/**
 * Queue of pending sync operations, with batched helpers layered over the generated queries.
 */
abstract class PendingOpDao {

    protected abstract fun insertRaw(op: PendingOpEntity): Long

    fun enqueue(op: PendingOpEntity): Long =
        insertRaw(op.copy(id = 0, syncKey = syncKey(op)))

    abstract fun pendingKeys(key: String): List<String>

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
