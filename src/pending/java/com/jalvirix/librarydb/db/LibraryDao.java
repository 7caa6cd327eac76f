package com.jalvirix.librarydb.db;

import kotlin.collections.CollectionsKt;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Write side of the library tables. The replace methods remove the old rows for the given keys
 * before saving the new lists.
 */
public abstract class LibraryDao {
    public abstract List findByPrefix(String prefix);

    public abstract List fetchAll();

    public abstract List fetchPage(int limit, int offset);

    public abstract List fetchAllGenres();

    public abstract List fetchGenrePage(int limit, int offset);

    public abstract List fetchAllAlbums();

    public abstract List fetchAlbumPage(int limit, int offset);

    public abstract List findByKey(String key);

    public abstract List fetchByKeys(List<String> keys);

    public abstract List fetchAllArtists();

    public abstract List fetchArtistPage(int limit, int offset);

    public abstract List fetchYearPage(int limit, int offset);

    public abstract List fetchFolderPage(int limit, int offset);

    public abstract List fetchTitlePage(int limit, int offset);

    public abstract List fetchTrackPage(int limit, int offset);

    public abstract int countArtists();

    public abstract int countAlbums();

    public abstract int countTitles();

    public abstract int countGenres();

    public abstract int countFolders();

    protected abstract void deleteTitleRows(List keys);

    protected abstract void deleteMemberRows(List keys);

    protected abstract void deleteArtistRows(List keys);

    protected abstract void deleteArtistAlbumRows(List keys);

    protected abstract void saveAlbums(List albums);

    protected abstract void saveArtists(List artists);

    protected abstract void saveMembers(List members);

    protected abstract void saveArtistAlbums(List artistAlbums);

    public void deleteByKeysAndGenres(List keys, List genres) {
        Intrinsics.checkNotNullParameter(keys, "keys");
        Intrinsics.checkNotNullParameter(genres, "genres");
        // Groups of 900 keys stay below SQLite's 999 bound-parameter limit of older builds, with
        // room for extra arguments. Genres are deleted once, after all key groups.
        for (List chunk : (List<List>) CollectionsKt.chunked(keys, 900)) {
            deleteKeyChunk(chunk);
        }
        deleteGenres(genres);
    }

    protected abstract void deleteGenres(List genres);

    protected abstract void deleteKeyChunk(List keyChunk);

    public void replaceAlbums(List titleKeys, List albums, List members) {
        Intrinsics.checkNotNullParameter(titleKeys, "titleKeys");
        Intrinsics.checkNotNullParameter(albums, "albums");
        Intrinsics.checkNotNullParameter(members, "members");
        // All deletes finish before any save. Saving first could let the delete pass remove rows
        // just written under the same keys.
        for (List chunk : (List<List>) CollectionsKt.chunked(titleKeys, 900)) {
            deleteTitleRows(chunk);
            deleteMemberRows(chunk);
        }
        saveAlbums(albums);
        saveMembers(members);
    }

    public void replaceArtists(List keys, List artists, List artistAlbums) {
        Intrinsics.checkNotNullParameter(keys, "keys");
        Intrinsics.checkNotNullParameter(artists, "artists");
        Intrinsics.checkNotNullParameter(artistAlbums, "artistAlbums");
        // Same order as replaceAlbums: artist and artist-album rows go for every key group, then
        // the new lists are saved.
        for (List chunk : (List<List>) CollectionsKt.chunked(keys, 900)) {
            deleteArtistRows(chunk);
            deleteArtistAlbumRows(chunk);
        }
        saveArtists(artists);
        saveArtistAlbums(artistAlbums);
    }
}
