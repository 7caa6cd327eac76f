package com.jalvirix.librarydb.db

/**
 * One row of the sync_state table, with one field per column in column order.
 */
data class SyncStateEntity(
    val serverId: String,
    val lastSyncAt: Long = 0L,
    val lastError: String? = null,
    val fingerprint: String? = null,
    val trackCount: Int = 0,
    val playlistCount: Int = 0,
)
