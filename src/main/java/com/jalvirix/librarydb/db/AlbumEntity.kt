package com.jalvirix.librarydb.db

/**
 * One row of the album table, with one field per column in column order.
 */
data class AlbumEntity(
    val albumKey: String,
    val title: String,
    val titleKey: String,
    val displayArtist: String,
    val multipleArtists: Boolean,
    val year: Int?,
    val trackCount: Int,
    val durationMs: Long,
    val coverTrackId: String?,
    val artistSort: String,
    val titleSort: String,
    val titleLetter: String,
    val firstAddedAt: Long?,
    val genre: String?,
    val genreSort: String?,
    val lastAddedAt: Long?,
)
