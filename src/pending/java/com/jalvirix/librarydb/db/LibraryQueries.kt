package com.jalvirix.librarydb.db

import text.TextNormalizer

class LibraryQueries(private val database: LibraryStore) {

    /**
     * A getter rather than a stored val, so the DAO is looked up from the database on every
     * access.
     */
    private val offlineDao get() = database.roomDatabase().offlineDao()

    /**
     * The letter lists and counts below are computed once per cache key and then served from the
     * store's cache.
     */
    fun artistLetters(): List<String> = database.cachedOffline("letters:artists") {
        database.lettersOf(offlineDao.fetchAllTracks())
    }

    fun artistsPage(limit: Int, offset: Int): Page<ArtistEntity> =
        database.page(
            load = { offlineDao.fetchFolderPage(offset, limit).withStats() },
            count = ::countArtists,
        )

    fun trackArtistLetters(): List<String> = database.cachedOffline("letters:trackArtists") {
        database.lettersOf(offlineDao.fetchAllGenres())
    }

    fun trackArtistsPage(limit: Int, offset: Int): Page<ArtistEntity> =
        database.page(
            load = {
                val artists = offlineDao.fetchYearPage(offset, limit)
                val albumArtists = if (artists.isEmpty()) {
                    // An empty page skips the track lookup, and every artist then gets an empty
                    // name.
                    emptyMap()
                } else {
                    // For each artistKey the name with the highest count wins, and ties go to the
                    // alphabetically first name. For example, (B,5), (A,5) and (C,2) give "A".
                    database.roomDatabase().trackDao().getTracksByKeys(artists.map { it.artistKey })
                        .groupBy { it.artistKey }
                        .mapValues { (_, entries) ->
                            entries.sortedWith(compareByDescending<ArtistRow> { it.count }.thenBy { it.name }).first().name
                        }
                }
                artists.map { artist ->
                    ArtistEntity(
                        artistKey = artist.artistKey,
                        name = albumArtists[artist.artistKey].orEmpty(),
                        sort = artist.artistSort,
                        nameSort = TextNormalizer.normalize(artist.artistSort),
                        trackCount = artist.trackCount,
                        albumCount = artist.albumCount,
                    )
                }
            },
            count = ::countTrackArtists,
        )

    fun albumGenreLetters(): List<String> = database.cachedOffline("letters:albumGenre") {
        // Albums left out of the genre count are grouped under "#"
        val nullGenre = countAlbums() - offlineDao.countAlbumsWithGenre()
        // The "#" entry is added only when some albums lack a genre. For example, 120 albums with
        // 100 counted leaves 20 under "#".
        database.lettersOf(offlineDao.fetchAllArtists() + listOf(LetterCount("#", nullGenre)).filter { it.count > 0 })
    }

    fun albumsPage(order: SortOrder, limit: Int, offset: Int): Page<AlbumEntity> =
        database.page(
            load = { loadAlbums(order, offset, limit) },
            count = ::countAlbums,
        )

    fun albumLetters(): List<String> = database.cachedOffline("letters:albums") {
        database.lettersOf(offlineDao.fetchAllAlbums())
    }

    fun songLetters(): List<String> = database.cachedOffline("letters:songs") {
        database.lettersOf(offlineDao.fetchAllPlaylists())
    }

    fun sortedSongs(sort: TrackSort, limit: Int, offset: Int): Page<TrackEntity> =
        database.page(
            load = {
                when (sort) {
                    TrackSort.TITLE -> offlineDao.fetchGenrePage(offset, limit)
                    TrackSort.ARTIST -> offlineDao.fetchTrackPage(offset, limit)
                    TrackSort.ALBUM -> offlineDao.fetchAlbumPage(offset, limit)
                    TrackSort.ADDED -> offlineDao.fetchArtistPage(offset, limit)
                }
            },
            count = ::countSongs,
        )

    fun favoriteLetters(): List<String> = database.cachedOrdered("letters:favorites") {
        database.lettersOf(offlineDao.fetchRecent())
    }

    fun countAlbums() = database.cachedOffline("albums") { offlineDao.countAlbums() }
    fun countArtists() = database.cachedOffline("artists") { offlineDao.countArtists() }
    fun countSongs() = database.cachedOffline("songs") { offlineDao.countPlaylists() }
    fun countTrackArtists() = database.cachedOffline("trackArtists") { offlineDao.countTrackArtists() }
    fun countFavorites() = database.cachedOrdered("favorites") { offlineDao.countGenres() }

    fun favoritesPage(limit: Int, offset: Int): Page<TrackEntity> =
        database.page(
            load = { offlineDao.fetchRecentPage(offset, limit) },
            count = ::countFavorites,
        )

    fun tracksByArtist(artistKey: String, byLetter: Boolean): List<TrackEntity> =
        if (byLetter) offlineDao.findByLetter(artistKey) else offlineDao.findByKey(artistKey)

    /**
     * The total comes from the cached playlist counts, and a playlist missing from that map counts
     * as 0.
     */
    fun playlistPage(playlistId: String, limit: Int, offset: Int): Page<TrackEntity> =
        database.page(
            load = { offlineDao.searchPage(playlistId, offset, limit) },
            count = { playlistCounts()[playlistId] ?: 0 },
        )

    fun playlistEntries(playlistId: String): List<TrackEntity> = offlineDao.findByName(playlistId)

    /**
     * A hash set keeps the membership checks in filterRemoteTracks constant-time.
     */
    fun idSet(): Set<String> = database.cachedOffline("ids") { offlineDao.fetchFavorites().toHashSet() }

    fun playlistCounts(): Map<String, Int> = database.cachedOrdered("playlistCounts") {
        offlineDao.fetchDownloads().associate { it.key to it.count }
    }

    fun filterRemoteTracks(tracks: List<TrackEntity>): List<TrackEntity> {
        // When no track is remote, the list is returned as-is and the id set is never loaded.
        if (tracks.none { it.origin == "remote" }) return tracks
        val local = idSet()
        // Non-remote tracks always stay, and remote ones stay only if their id is in the local
        // set.
        return tracks.filter { it.origin != "remote" || it.id in local }
    }

    private fun loadAlbums(order: SortOrder, offset: Int, limit: Int): List<AlbumEntity> =
        when (order) {
            SortOrder.TITLE -> offlineDao.fetchSongsPage(offset, limit).withTrackCounts()
            SortOrder.COVER_FLOW -> offlineDao.fetchPlaylistPage(offset, limit).withTrackCounts()
            SortOrder.GENRE -> offlineDao.fetchTracksPage(offset, limit).withTrackCounts()
            SortOrder.ADDED -> offlineDao.fetchAlbumsPage(offset, limit).withTrackCounts()
        }

    private fun List<ArtistEntity>.withStats(): List<ArtistEntity> {
        // An empty page returns without querying for stats.
        if (isEmpty()) return this
        val statsMap = offlineDao.fetchByKeys(map { it.artistKey })
            .associateBy { it.key }
        return map { artist ->
            val stats = statsMap[artist.artistKey]
            // Artists with no stats row keep the counts they were loaded with.
            if (stats != null) artist.copy(trackCount = stats.tracks, albumCount = stats.albums) else artist
        }
    }

    private fun List<AlbumEntity>.withTrackCounts(): List<AlbumEntity> {
        if (isEmpty()) return this
        val counts = offlineDao.fetchAlbumCounts(map { it.albumKey })
            .associate { it.key to it.count }
        // Unlike artists, an album with no count row gets 0 rather than keeping its value.
        return map { album -> album.copy(trackCount = counts[album.albumKey] ?: 0) }
    }

    companion object
}
