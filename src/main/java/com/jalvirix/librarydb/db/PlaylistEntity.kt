package com.jalvirix.librarydb.db

/**
 * One row of the playlist table, with one field per column in column order.
 */
data class PlaylistEntity(
    val id: String,
    val kind: String,
    val name: String,
    val serverId: String?,
    val createdAt: Long,
    val updatedAt: Long,
)
