package com.jalvirix.librarydb.db

/**
 * One row of the track_user table, with one field per column in column order.
 */
data class TrackUserEntity(
    val userKey: String,
    val rating: Int = 0,
    val favorite: Boolean = false,
    val playCount: Int = 0,
    val lastPlayedAt: Long = 0L,
    val position: Long = 0L,
    val skipCount: Int = 0,
    val lastSkippedAt: Long = 0L,
    val updatedAt: Long = 0L,
    val originKind: String? = null,
    val matchKey: String? = null,
    val durationMs: Long? = null,
    val titleOverride: String? = null,
    val artistOverride: String? = null,
    val albumArtistOverride: String? = null,
    val albumOverride: String? = null,
    val genreOverride: String? = null,
    val yearOverride: Int? = null,
    val trackNoOverride: Int? = null,
    val discNoOverride: Int? = null,
    val composerOverride: String? = null,
)
