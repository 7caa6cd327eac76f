package com.jalvirix.librarydb.db

/** How many tracks of an artist are on one album. */
data class ArtistAlbumCount(val artistKey: String, val albumKey: String, val count: Int)
