package com.jalvirix.librarydb.db

/** Element types of the store's pages: the rows the DAO queries return. */
typealias TrackView = TrackEntity
typealias AlbumRow = AlbumEntity
typealias Folder = ArtistEntity
