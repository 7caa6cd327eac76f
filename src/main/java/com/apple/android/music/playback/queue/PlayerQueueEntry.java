/*
 * Pairs a media item with its playback queue id as an immutable queue entry; the getters return
 * both values as given at construction.
 */
package com.apple.android.music.playback.queue;

import com.apple.android.music.playback.model.PlayerMediaItem;
import com.apple.android.music.playback.model.PlayerQueueItem;

final class PlayerQueueEntry implements PlayerQueueItem {
    private final PlayerMediaItem item;
    private final long playbackId;

    PlayerQueueEntry(PlayerMediaItem item, long playbackId) {
        this.item = item;
        this.playbackId = playbackId;
    }

    @Override // com.apple.android.music.playback.model.PlayerQueueItem
    public PlayerMediaItem getItem() {
        return this.item;
    }

    @Override // com.apple.android.music.playback.model.PlayerQueueItem
    public long getPlaybackQueueId() {
        return this.playbackId;
    }
}
