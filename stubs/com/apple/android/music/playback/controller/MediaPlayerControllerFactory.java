/*
 * Stand-in for the music SDK, which no registry serves. It carries only the members the project's
 * code calls, so the code compiles and runs in tests; it reaches no service and plays nothing.
 */
package com.apple.android.music.playback.controller;

import android.content.Context;
import android.os.Handler;

import com.apple.android.music.playback.model.PlayerQueueItem;
import com.apple.android.music.playback.queue.PlaybackQueueItemProvider;
import com.apple.android.sdk.authentication.TokenProvider;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MediaPlayerControllerFactory {
    private MediaPlayerControllerFactory() {
    }

    public static MediaPlayerController createLocalController(Context context, Handler handler, TokenProvider tokenProvider) {
        return new SilentController();
    }

    /** A controller with no renderer: it keeps its listeners, stays stopped and has no items. */
    private static final class SilentController implements MediaPlayerController {
        private final List<Listener> listeners = new CopyOnWriteArrayList<>();

        @Override public void addListener(Listener listener) { listeners.add(listener); }
        @Override public void removeListener(Listener listener) { listeners.remove(listener); }
        @Override public void play() {}
        @Override public void pause() {}
        @Override public void stop() {}
        @Override public void release() { listeners.clear(); }
        @Override public void seekToPosition(long positionMs) {}
        @Override public void skipToNextItem() {}
        @Override public void skipToPreviousItem() {}
        @Override public boolean isBuffering() { return false; }
        @Override public int getPlaybackState() { return 0; }
        @Override public long getCurrentPosition() { return 0L; }
        @Override public long getDuration() { return -1L; }
        @Override public long getBufferedPosition() { return 0L; }
        @Override public void prepare(PlaybackQueueItemProvider provider, boolean playWhenReady) {}
        @Override public PlayerQueueItem getCurrentItem() { return null; }
        @Override public int getPlaybackQueueIndex() { return -1; }
        @Override public boolean canEditPlaybackQueue() { return false; }
        @Override public List<PlayerQueueItem> getQueueItems() { return Collections.emptyList(); }
        @Override public void removeQueueItemWithId(long queueItemId) {}
        @Override public void addQueueItems(PlaybackQueueItemProvider provider, int insertionType) {}
    }
}
