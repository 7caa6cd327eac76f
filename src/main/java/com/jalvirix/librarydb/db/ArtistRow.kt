package com.jalvirix.librarydb.db

/** One display name of a track artist and how many of its tracks carry it. */
data class ArtistRow(val artistKey: String, val name: String, val count: Int)
