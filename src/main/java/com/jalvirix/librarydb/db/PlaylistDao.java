package com.jalvirix.librarydb.db;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;

public abstract class PlaylistDao {
    public abstract List getAllPlaylists();

    public abstract List getItems(String serverId);

    /**
     * Removes the items first, then the files, using the same id for both.
     */
    public void deletePlaylist(String id) {
        deleteItems(id);
        deleteFiles(id);
    }

    public abstract List getPlaylists(String prefix);

    /**
     * Replaces all items of the playlist, with each index taken from the key's position. For
     * example, ["a","b"] becomes (id,0,"a") and (id,1,"b"). Duplicate keys are kept. An empty list
     * clears the playlist.
     */
    public void replaceItems(String playlistId, List userKeys) {
        deleteItems(playlistId);
        ArrayList items = new ArrayList(CollectionsKt.collectionSizeOrDefault(userKeys, 10));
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

    public abstract List getPage(String cursor, int limit, int offset);

    public abstract void insertPlaylist(PlaylistEntity playlistEntity);

    protected abstract void deleteItems(String playlistId);

    protected abstract void deleteFiles(String serverId);

    protected abstract void deleteItemsByServerId(String serverId);

    protected abstract void deleteFilesByServerId(String serverId);

    public abstract List getItemKeys(String playlistId);

    /**
     * Same order as deletePlaylist: items first, then files.
     */
    public void deletePlaylistByServerId(String serverId) {
        deleteItemsByServerId(serverId);
        deleteFilesByServerId(serverId);
    }

    public abstract List getItemsByServerId(String serverId);

    public abstract List getAllFiles();

    public abstract List getAllItems();

    protected abstract void insertItems(List entityList);

    public abstract void insertImportedFile(ImportedPlaylistFileEntity importedPlaylistFileEntity);
}
