package com.jalvirix.librarydb.db

/**
 * One row of the pending_op table, with one field per column in column order.
 */
data class PendingOpEntity(
    val id: Long,
    val serverId: String,
    val kind: String,
    val remoteId: String,
    val payload: String?,
    val createdAt: Long,
    val attempts: Int,
    val nextAttemptAt: Long,
    val lastError: String?,
    val syncKey: String?,
)
