/*
 * Stand-in for the music SDK, which no registry serves. It carries only the members the project's
 * code calls, so the code compiles and runs in tests; it reaches no service and plays nothing.
 */
package com.apple.android.music.playback.controller;

import com.apple.android.music.playback.model.MediaPlayerException;
import com.apple.android.music.playback.model.PlayerQueueItem;
import com.apple.android.music.playback.queue.PlaybackQueueItemProvider;

import java.util.List;

public interface MediaPlayerController {

    interface Listener {
        void onPlaybackStateChanged(MediaPlayerController controller, int previousState, int currentState);

        void onPlaybackStateUpdated(MediaPlayerController controller);

        void onPlaybackError(MediaPlayerController controller, MediaPlayerException error);

        void onCurrentItemChanged(MediaPlayerController controller, PlayerQueueItem previousItem, PlayerQueueItem currentItem);

        void onItemEnded(MediaPlayerController controller, PlayerQueueItem queueItem, long endPosition);

        void onMetadataUpdated(MediaPlayerController controller, PlayerQueueItem currentItem);

        void onPlaybackQueueChanged(MediaPlayerController controller, List<PlayerQueueItem> playbackQueueItems);

        void onPlaybackQueueItemsAdded(MediaPlayerController controller, int queueInsertionType, int containerType, int itemType);

        void onPlaybackRepeatModeChanged(MediaPlayerController controller, int currentRepeatMode);

        void onPlaybackShuffleModeChanged(MediaPlayerController controller, int currentShuffleMode);

        void onBufferingStateChanged(MediaPlayerController controller, boolean buffering);

        void onPlayerStateRestored(MediaPlayerController controller);
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void play();

    void pause();

    void stop();

    void release();

    void seekToPosition(long positionMs);

    void skipToNextItem();

    void skipToPreviousItem();

    boolean isBuffering();

    /** 1 playing, 2 paused, anything else stopped. */
    int getPlaybackState();

    long getCurrentPosition();

    long getDuration();

    long getBufferedPosition();

    void prepare(PlaybackQueueItemProvider provider, boolean playWhenReady);

    PlayerQueueItem getCurrentItem();

    int getPlaybackQueueIndex();

    boolean canEditPlaybackQueue();

    List<PlayerQueueItem> getQueueItems();

    void removeQueueItemWithId(long queueItemId);

    void addQueueItems(PlaybackQueueItemProvider provider, int insertionType);
}
