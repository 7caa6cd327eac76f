package com.jalvirix.librarydb.db;

import kotlin.collections.CollectionsKt;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Browse tables (album, artist, genre and their link tables): reads, and the replace writes that
 * remove the old rows for the given keys before saving the new lists.
 */
public abstract class BrowseDao {
    public abstract List<AlbumSummary> findByPrefix(String artistKey);

    public abstract List<LetterCount> fetchAll();

    public abstract List<TrackArtistRow> fetchPage(int pageSize, int page);

    protected abstract void deleteAlbums(List<AlbumEntity> albums);

    protected abstract void deleteArtists(List<ArtistEntity> artists);

    protected abstract void deleteGenres(List<GenreEntity> genres);

    public abstract List<LetterCount> fetchAllArtists();

    public abstract List<String> fetchByIds(List<String> titleKeys);

    public abstract List<LetterCount> fetchAllAlbums();

    public abstract List<AlbumEntity> fetchAlbumPage(int pageSize, int page);

    public abstract List<AlbumEntity> fetchArtistPage(int pageSize, int page);

    public abstract List<AlbumEntity> fetchTitlePage(int pageSize, int page);

    public abstract List<AlbumEntity> fetchGenrePage(int pageSize, int page);

    public abstract List<AlbumEntity> fetchYearPage(int pageSize, int page);

    public abstract List<AlbumSummary> findByKey(String artistKey);

    public abstract List<LetterCount> fetchAllTitles();

    public abstract List<ArtistEntity> fetchFolderPage(int pageSize, int page);

    public abstract int countTitles();

    public abstract int countAlbums();

    public abstract int countArtists();

    public abstract int countGenres();

    public abstract int countFolders();

    protected abstract void deleteTitleRows(List<String> titleKeys);

    protected abstract void deleteArtistAlbumRows(List<String> keys);

    protected abstract void deleteAlbumRows(List<String> keys);

    protected abstract void deleteKeyChunk(List<String> keys);

    protected abstract void deleteTitleAlbums(List<String> titleKeys);

    public abstract List<GenreEntity> fetchArtistAlbumPage(int pageSize, int page);

    protected abstract void deleteArtistAlbums(List<ArtistAlbumEntity> rows);

    protected abstract void deleteMembers(List<AlbumCanonMemberEntity> members);

    // Names that callers use for members above.
    public final int countAlbumsWithGenre() {
        return countAlbums();
    }

    public final List<String> getAffectedAlbumsForTitleKeys(List<String> titleKeys) {
        return fetchByIds(titleKeys);
    }

    public final List<AlbumSummary> entriesByArtist(String artistKey) {
        return findByKey(artistKey);
    }

    public final List<AlbumSummary> entriesByTrackArtist(String artistKey) {
        return findByPrefix(artistKey);
    }

    public void deleteByKeysAndGenres(List<String> keys, List<GenreEntity> genres) {
        Intrinsics.checkNotNullParameter(keys, "keys");
        Intrinsics.checkNotNullParameter(genres, "genres");
        // Groups of 900 keys stay below SQLite's 999 bound-parameter limit of older builds, with
        // room for extra arguments. Genres are saved once, after all key groups.
        for (List<String> chunk : CollectionsKt.chunked(keys, 900)) {
            deleteKeyChunk(chunk);
        }
        deleteGenres(genres);
    }

    public void deleteByTitleKeysAndAlbums(List<String> titleKeys, List<AlbumEntity> albums, List<AlbumCanonMemberEntity> members) {
        Intrinsics.checkNotNullParameter(titleKeys, "titleKeys");
        Intrinsics.checkNotNullParameter(albums, "albums");
        Intrinsics.checkNotNullParameter(members, "members");
        // All deletes finish before any save. Saving first could let the delete pass remove rows
        // just written under the same keys. The member rows go first: their delete finds the
        // albums through the album rows that the next delete removes.
        for (List<String> chunk : CollectionsKt.chunked(titleKeys, 900)) {
            deleteTitleAlbums(chunk);
            deleteTitleRows(chunk);
        }
        deleteAlbums(albums);
        deleteMembers(members);
    }

    public void deleteByKeysArtistsAndAlbums(List<String> keys, List<ArtistEntity> artists, List<ArtistAlbumEntity> artistAlbums) {
        Intrinsics.checkNotNullParameter(keys, "keys");
        Intrinsics.checkNotNullParameter(artists, "artists");
        Intrinsics.checkNotNullParameter(artistAlbums, "artistAlbums");
        // Same order as deleteByTitleKeysAndAlbums: artist and artist-album rows go for every key
        // group, then the new lists are saved.
        for (List<String> chunk : CollectionsKt.chunked(keys, 900)) {
            deleteAlbumRows(chunk);
            deleteArtistAlbumRows(chunk);
        }
        deleteArtists(artists);
        deleteArtistAlbums(artistAlbums);
    }
}
