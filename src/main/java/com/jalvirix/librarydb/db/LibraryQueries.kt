/*
 * Serves paged and letter-indexed views of the offline library (artists, track artists, albums,
 * songs, favorites, playlists) by running offline DAO queries through the store. Letter lists and
 * totals are computed inside the store's cachedOffline or revisionedOffline calls under string
 * keys. Page bodies are passed to database.page as a lambda together with a total function. Some
 * page bodies get a second batched query keyed by the page's artist or album keys.
 * filterRemoteTracks checks remote tracks against the offline track id set.
 */
package com.jalvirix.librarydb.db

import model.TrackResolver

internal class LibraryQueries(private val database: LibraryStore) {

    /**
     * A custom getter, so the DAO is fetched from the store on every access rather than held in a
     * field.
     */
    private val offlineDao get() = database.database.offlineDao()

    fun artistLetters(): List<LetterStart> = database.cachedOffline("letters:artists") {
        database.lettersOf(offlineDao.fetchArtistLetters())
    }

    fun artistsPage(limit: Int, offset: Int): Page<ArtistEntity> =
        database.page(
            items = { offlineDao.fetchArtistsPage(limit, offset).withStats() },
            total = ::countArtists,
        )

    fun trackArtistLetters(): List<LetterStart> = database.cachedOffline("letters:trackArtists") {
        database.lettersOf(offlineDao.fetchTrackArtistLetters())
    }

    fun trackArtistsPage(limit: Int, offset: Int): Page<ArtistEntity> =
        database.page(
            items = {
                val artists = offlineDao.fetchTrackArtistsPage(limit, offset)
                val albumArtists = if (artists.isEmpty()) {
                    emptyMap()
                } else {
                    // For each artist key, the spelling with the highest count wins, and ties go
                    // to the displayName that sorts first. For example, "ABBA"×5, "Abba"×5 and
                    // "abba"×2 yield "ABBA". A key with no spelling row ends up with an empty
                    // displayName.
                    database.database.trackDao().getTrackArtistSpellings(artists.map { it.artistKey })
                        .groupBy { it.artistKey }
                        .mapValues { (_, entries) ->
                            entries.sortedWith(compareByDescending<ArtistRow> { it.count }.thenBy { it.displayName }).first().displayName
                        }
                }
                artists.map { artist ->
                    ArtistEntity(
                        artistKey = artist.artistKey,
                        displayName = albumArtists[artist.artistKey].orEmpty(),
                        artistSort = artist.artistSort,
                        letter = TrackResolver.letterOf(artist.artistSort),
                        trackCount = artist.trackCount,
                        albumCount = artist.albumCount,
                    )
                }
            },
            total = ::countTrackArtists,
        )

    fun albumGenreLetters(): List<LetterStart> = database.cachedOffline("letters:albumGenre") {
        // Albums left out of the genre count are grouped under "#"
        val nullGenre = countAlbums() - offlineDao.countGenreAlbums()
        // The filter binds to the single-item list only, so the genre letters are kept as fetched
        // and only a zero or negative "#" entry is dropped.
        database.lettersOf(offlineDao.fetchGenreLetters() + listOf(LetterCount("#", nullGenre)).filter { it.count > 0 })
    }

    fun albumsPage(order: SortOrder, limit: Int, offset: Int): Page<AlbumEntity> =
        database.page(
            items = { loadAlbums(order, offset, limit) },
            total = ::countAlbums,
        )

    fun albumLetters(): List<LetterStart> = database.cachedOffline("letters:albums") {
        database.lettersOf(offlineDao.fetchAlbumLetters())
    }

    fun songLetters(): List<LetterStart> = database.cachedOffline("letters:songs") {
        database.lettersOf(offlineDao.fetchTrackLetters())
    }

    fun sortedSongs(sort: TrackSort, limit: Int, offset: Int): Page<TrackEntity> =
        database.page(
            items = {
                when (sort) {
                    TrackSort.TITLE -> offlineDao.fetchTracksByTitlePage(limit, offset)
                    TrackSort.ARTIST -> offlineDao.fetchTracksByArtistPage(limit, offset)
                    TrackSort.ALBUM -> offlineDao.fetchTracksByAlbumPage(limit, offset)
                    TrackSort.ADDED -> offlineDao.fetchTracksByAddedPage(limit, offset)
                }
            },
            total = ::countSongs,
        )

    /**
     * Favorites and, below, playlist counts go through revisionedOffline instead of cachedOffline.
     */
    fun favoriteLetters(): List<LetterStart> = database.revisionedOffline("letters:favorites") {
        database.lettersOf(offlineDao.fetchFavoriteLetters())
    }

    fun countAlbums() = database.cachedOffline("albums") { offlineDao.countAlbums() }
    fun countArtists() = database.cachedOffline("artists") { offlineDao.countArtists() }
    fun countSongs() = database.cachedOffline("songs") { offlineDao.countTracks() }
    fun countTrackArtists() = database.cachedOffline("trackArtists") { offlineDao.countTrackArtists() }
    fun countFavorites() = database.revisionedOffline("favorites") { offlineDao.countFavorites() }

    fun favoritesPage(limit: Int, offset: Int): Page<TrackEntity> =
        database.page(
            items = { offlineDao.fetchFavoritesPage(limit, offset) },
            total = ::countFavorites,
        )

    fun albumsByArtist(artistKey: String, byTrackArtist: Boolean): List<AlbumSummary> =
        if (byTrackArtist) offlineDao.fetchTrackArtistAlbums(artistKey) else offlineDao.fetchArtistAlbums(artistKey)

    fun playlistPage(playlistId: String, limit: Int, offset: Int): Page<TrackEntity> =
        database.page(
            items = { offlineDao.fetchPlaylistTracksPage(playlistId, limit, offset) },
            total = { playlistCounts()[playlistId] ?: 0 },
        )

    fun playlistEntries(playlistId: String): List<String> = offlineDao.fetchPlaylistTrackIds(playlistId)

    /**
     * Stored as a HashSet because filterRemoteTracks tests membership once per remote track.
     */
    fun idSet(): Set<String> = database.cachedOffline("ids") { offlineDao.fetchOfflineTrackIds().toHashSet() }

    fun playlistCounts(): Map<String, Int> = database.revisionedOffline("playlistCounts") {
        offlineDao.countPlaylistTracks().associate { it.key to it.count }
    }

    fun filterRemoteTracks(tracks: List<TrackEntity>): List<TrackEntity> {
        // With no remote tracks, the same list is returned and the id set is never loaded.
        if (tracks.none { it.origin == "remote" }) return tracks
        val local = idSet()
        // Non-remote tracks always pass, and remote ones pass only if their id is in the offline
        // set. Input order is preserved.
        return tracks.filter { it.origin != "remote" || it.id in local }
    }

    /**
     * The parameters are ordered offset then limit, unlike the DAO calls, which take limit then
     * offset. The caller at albumsPage passes them in this order.
     */
    private fun loadAlbums(order: SortOrder, offset: Int, limit: Int): List<AlbumEntity> =
        when (order) {
            SortOrder.TITLE -> offlineDao.fetchAlbumsByTitlePage(limit, offset).withTrackCounts()
            // COVER_FLOW pages albums with the by-artist query.
            SortOrder.COVER_FLOW -> offlineDao.fetchAlbumsByArtistPage(limit, offset).withTrackCounts()
            SortOrder.GENRE -> offlineDao.fetchAlbumsByGenrePage(limit, offset).withTrackCounts()
            SortOrder.ADDED -> offlineDao.fetchAlbumsByAddedPage(limit, offset).withTrackCounts()
        }

    private fun List<ArtistEntity>.withStats(): List<ArtistEntity> {
        if (isEmpty()) return this
        // One query covers the whole page. An artist with no stats row keeps its existing
        // trackCount and albumCount unchanged.
        val statsMap = offlineDao.countByArtistKeys(map { it.artistKey })
            .associateBy { it.key }
        return map { artist ->
            val stats = statsMap[artist.artistKey]
            if (stats != null) artist.copy(trackCount = stats.tracks, albumCount = stats.albums) else artist
        }
    }

    private fun List<AlbumEntity>.withTrackCounts(): List<AlbumEntity> {
        if (isEmpty()) return this
        val counts = offlineDao.countTracksByAlbumKeys(map { it.albumKey })
            .associate { it.key to it.count }
        // Unlike withStats, an album with no count row is reset to trackCount 0 rather than left
        // as is.
        return map { album -> album.copy(trackCount = counts[album.albumKey] ?: 0) }
    }

    companion object
}
