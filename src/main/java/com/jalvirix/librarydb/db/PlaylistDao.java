package com.jalvirix.librarydb.db;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;

public abstract class PlaylistDao {
    public abstract List<PlaylistEntity> getAllPlaylists();

    public abstract List<PlaylistEntity> playlistsOfKind(String kind);

    /**
     * Removes the items first, then the playlist row, using the same id for both.
     */
    public void deletePlaylist(String id) {
        deleteItems(id);
        deletePlaylistRow(id);
    }

    public abstract List<PlaylistEntity> getPlaylists(String prefix);

    /**
     * Replaces all items of the playlist, with each index taken from the key's position. For
     * example, ["a","b"] becomes (id,0,"a") and (id,1,"b"). Duplicate keys are kept. An empty list
     * clears the playlist.
     */
    public void replaceItems(String playlistId, List<String> userKeys) {
        deleteItems(playlistId);
        ArrayList<PlaylistItemEntity> items = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(userKeys, 10));
        int nextIndex = 0;
        for (Object userKey : userKeys) {
            int index = nextIndex;
            nextIndex++;
            // index turns negative only if the counter wraps past Integer.MAX_VALUE. CollectionsKt.throwIndexOverflow() is
            // called in that case.
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            String key = (String) userKey;
            items.add(new PlaylistItemEntity(playlistId, index, key));
        }
        insertItems(items);
    }

    public abstract PlaylistEntity getPlaylist(String id);

    public abstract ImportedPlaylistFileEntity getImportedFile(String id);

    public abstract List<TrackEntity> getPage(String playlistId, int limit, int offset);

    public abstract void insertPlaylist(PlaylistEntity playlistEntity);

    protected abstract void deleteItems(String playlistId);

    protected abstract void deletePlaylistRow(String id);

    protected abstract void deleteItemsByServerId(String serverId);

    protected abstract void deletePlaylistRowsByServer(String serverId);

    public abstract List<String> getItemKeys(String playlistId);

    /**
     * Same order as deletePlaylist: items first, then the playlist rows.
     */
    public void deletePlaylistByServerId(String serverId) {
        deleteItemsByServerId(serverId);
        deletePlaylistRowsByServer(serverId);
    }

    public abstract List<PlaylistEntity> getItemsByServerId(String serverId);

    public abstract List<ImportedPlaylistFileEntity> getAllFiles();

    public abstract List<PlaylistItemEntity> getAllItems();

    protected abstract void insertItems(List<PlaylistItemEntity> entityList);

    public abstract void insertImportedFile(ImportedPlaylistFileEntity importedPlaylistFileEntity);

    /** Item count per playlist, counting items whose user key has a playable or hidden track. */
    public abstract List<PlaylistTrackCount> countTracksByPlaylist();

    /** Items of the playlist with the track id and origin kind of their user key, in position order. */
    public abstract List<PlaylistItemRef> itemRefs(String playlistId);

    /** Items of the playlist in position order. */
    public abstract List<PlaylistItemEntity> listByPlaylistKey(String playlistId);

    public abstract void update(PlaylistEntity playlist);

    // Names that callers use for members above.
    public final List<PlaylistEntity> allPlaylists() {
        return getAllPlaylists();
    }

    public final PlaylistEntity findById(String id) {
        return getPlaylist(id);
    }

    public final List<PlaylistEntity> findByKey(String key) {
        return playlistsOfKind(key);
    }

    public final ImportedPlaylistFileEntity findBySourceKey(String sourceKey) {
        return getImportedFile(sourceKey);
    }

    public final List<ImportedPlaylistFileEntity> importedFiles() {
        return getAllFiles();
    }

    public final List<PlaylistEntity> playlistsForServer(String serverId) {
        return getItemsByServerId(serverId);
    }

    public final List<String> itemUserKeys(String playlistId) {
        return getItemKeys(playlistId);
    }

    public final List<String> getItemsForPlaylist(String playlistId) {
        return getItemKeys(playlistId);
    }

    public final List<PlaylistItemRef> itemsOf(String playlistId) {
        return itemRefs(playlistId);
    }

    public final void insert(PlaylistEntity playlist) {
        insertPlaylist(playlist);
    }

    public final void deleteById(String id) {
        deletePlaylist(id);
    }

    public final void deleteForServer(String serverId) {
        deletePlaylistByServerId(serverId);
    }

    public final void replaceTracks(String playlistId, List<String> userKeys) {
        replaceItems(playlistId, userKeys);
    }
}
