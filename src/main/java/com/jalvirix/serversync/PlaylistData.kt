package com.jalvirix.serversync

/** A playlist a server sync writes to its sink: id, name, an optional description, and its tracks' song ids in order. */
data class PlaylistData(
    val id: String,
    val name: String,
    val description: String? = null,
    val songIds: List<String>,
)
