package com.jalvirix.librarydb.db

/**
 * One row of the artist table, with one field per column in column order.
 */
data class ArtistEntity(
    val artistKey: String,
    val displayName: String,
    val artistSort: String,
    val letter: String,
    val trackCount: Int,
    val albumCount: Int,
)
