package com.jalvirix.librarydb.db;

import kotlin.collections.CollectionsKt;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Browse tables (album, artist, genre and their link tables): reads, and the replace writes that
 * remove the old rows for the given keys before saving the new lists.
 */
public abstract class BrowseDao {
    public abstract List<AlbumSummary> albumsByTrackArtist(String artistKey);

    public abstract List<LetterCount> trackArtistLetters();

    public abstract List<TrackArtistRow> fetchPage(int pageSize, int offset);

    protected abstract void upsertAlbums(List<AlbumEntity> albums);

    protected abstract void upsertArtists(List<ArtistEntity> artists);

    protected abstract void upsertGenres(List<GenreEntity> genres);

    public abstract List<LetterCount> genreLetters();

    public abstract List<String> albumKeysForTitleKeys(List<String> titleKeys);

    public abstract List<LetterCount> albumLetters();

    public abstract List<AlbumEntity> albumsByAddedPage(int pageSize, int offset);

    public abstract List<AlbumEntity> albumsByGenrePage(int pageSize, int offset);

    public abstract List<AlbumEntity> fetchTitlePage(int pageSize, int offset);

    public abstract List<AlbumEntity> albumsByArtistPage(int pageSize, int offset);

    public abstract List<AlbumEntity> albumsWithoutGenrePage(int pageSize, int offset);

    public abstract List<AlbumSummary> findByKey(String artistKey);

    public abstract List<LetterCount> artistLetters();

    public abstract List<ArtistEntity> artistsPage(int pageSize, int offset);

    public abstract int countAllAlbums();

    public abstract int countAlbumsHavingGenre();

    public abstract int countArtists();

    public abstract int countGenres();

    public abstract int countAllTrackArtists();

    protected abstract void deleteTitleRows(List<String> titleKeys);

    protected abstract void deleteArtistAlbumRows(List<String> keys);

    protected abstract void deleteArtistsByKey(List<String> keys);

    protected abstract void deleteGenresByKey(List<String> keys);

    protected abstract void deleteMembersByTitleKeys(List<String> titleKeys);

    public abstract List<GenreEntity> genresPage(int pageSize, int offset);

    protected abstract void insertArtistAlbums(List<ArtistAlbumEntity> rows);

    protected abstract void insertMembers(List<AlbumCanonMemberEntity> members);

    // Names that callers use for members above.
    public final int countAlbumsWithGenre() {
        return countAlbumsHavingGenre();
    }

    public final List<String> getAffectedAlbumsForTitleKeys(List<String> titleKeys) {
        return albumKeysForTitleKeys(titleKeys);
    }

    public final List<AlbumSummary> entriesByArtist(String artistKey) {
        return findByKey(artistKey);
    }

    public final List<AlbumSummary> entriesByTrackArtist(String artistKey) {
        return albumsByTrackArtist(artistKey);
    }

    public void replaceGenres(List<String> keys, List<GenreEntity> genres) {
        Intrinsics.checkNotNullParameter(keys, "keys");
        Intrinsics.checkNotNullParameter(genres, "genres");
        // Groups of 900 keys stay below SQLite's 999 bound-parameter limit of older builds, with
        // room for extra arguments. Genres are saved once, after all key groups.
        for (List<String> chunk : CollectionsKt.chunked(keys, 900)) {
            deleteGenresByKey(chunk);
        }
        upsertGenres(genres);
    }

    public void replaceAlbums(List<String> titleKeys, List<AlbumEntity> albums, List<AlbumCanonMemberEntity> members) {
        Intrinsics.checkNotNullParameter(titleKeys, "titleKeys");
        Intrinsics.checkNotNullParameter(albums, "albums");
        Intrinsics.checkNotNullParameter(members, "members");
        // All deletes finish before any save. Saving first could let the delete pass remove rows
        // just written under the same keys. The member rows go first: their delete finds the
        // albums through the album rows that the next delete removes.
        for (List<String> chunk : CollectionsKt.chunked(titleKeys, 900)) {
            deleteMembersByTitleKeys(chunk);
            deleteTitleRows(chunk);
        }
        upsertAlbums(albums);
        insertMembers(members);
    }

    public void replaceArtists(List<String> keys, List<ArtistEntity> artists, List<ArtistAlbumEntity> artistAlbums) {
        Intrinsics.checkNotNullParameter(keys, "keys");
        Intrinsics.checkNotNullParameter(artists, "artists");
        Intrinsics.checkNotNullParameter(artistAlbums, "artistAlbums");
        // Same order as replaceAlbums: artist and artist-album rows go for every key
        // group, then the new lists are saved.
        for (List<String> chunk : CollectionsKt.chunked(keys, 900)) {
            deleteArtistsByKey(chunk);
            deleteArtistAlbumRows(chunk);
        }
        upsertArtists(artists);
        insertArtistAlbums(artistAlbums);
    }
}
