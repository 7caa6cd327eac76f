package com.jalvirix.librarydb.db

/**
 * One row of the server table, with one field per column in column order.
 */
data class ServerEntity(
    val id: String,
    val provider: String,
    val name: String? = null,
    val baseUrl: String? = null,
    val configJson: String? = null,
    val createdAt: Long,
)
