/*
 * Defines the queue that providers attach to. It covers size and items, navigation between
 * indices, shuffle and repeat state, edits such as inserting, removing, moving and swapping, and
 * saving and reloading. Changes are announced to the PlaybackQueueListener objects registered
 * through addListener.
 */
package com.apple.android.music.playback.queue;

import android.database.sqlite.SQLiteDatabase;

import com.apple.android.music.playback.model.PlayerQueueItem;

import java.util.List;

public interface PlaybackQueue {

    /**
     * onProviderFailed names the failing provider alongside the error.
     */
    public interface PlaybackQueueListener {
        void onCreated(PlaybackQueue queue);

        void onError(PlaybackQueue queue, Exception error);

        void onIndexChanged(PlaybackQueue queue, int index);

        void onItemAdded(PlaybackQueue queue, PlayerQueueItem item);

        void onItemRemoved(PlaybackQueue queue, int index);

        void onItemsMoved(PlaybackQueue queue, int from, int to, int count);

        void onProviderFailed(PlaybackQueue queue, PlaybackQueueItemProvider provider, Exception error);

        void onRepeatChanged(PlaybackQueue queue, int mode);

        void onShuffleChanged(PlaybackQueue queue, int mode);
    }

    void addListener(PlaybackQueueListener listener);

    void addProvider(PlaybackQueueItemProvider provider, int index);

    int getCount();

    SQLiteDatabase getDatabase();

    int getNextIndex(int index);

    int getPlaybackPosition();

    int getPreviousIndex(int index);

    PlayerQueueItem getQueueItem(int index);

    List<PlayerQueueItem> getQueueItems();

    int getRepeatMode();

    int getShuffleMode();

    int getCurrentIndex();

    int getIndexForId(long id);

    int getPositionForId(long id);

    long getQueueIdAt(int index);

    String getItemIdAt(int index);

    int getProviderIndex(int index);

    int getProviderItemIndex(int index);

    int getShuffledIndex(int index);

    int getOriginalIndex(int index);

    void insertItem(long itemId, long queueId, int index);

    boolean isPlaying();

    boolean isLoading();

    boolean isReady();

    boolean hasNext(int index);

    boolean hasPrevious(int index);

    void moveTo(int index);

    void removeAt(int index);

    void removeItemById(long id);

    void removeListener(PlaybackQueueListener listener);

    /**
     * Takes the same event type that providers fill in reportTo for one position.
     */
    void reportItem(com.apple.android.music.playback.reporting.PlaybackEvent event, int index);

    void reload();

    void save();

    void setShuffle(int mode);

    void swapItems(int from, int to);
}
