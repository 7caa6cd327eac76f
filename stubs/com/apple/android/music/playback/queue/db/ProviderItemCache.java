/*
 * Stand-in for the music SDK, which no registry serves. It carries only the members the project's
 * code calls, so the code compiles and runs in tests; it reaches no service and plays nothing.
 */
package com.apple.android.music.playback.queue.db;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.apple.android.music.playback.model.StoreMediaItem;
import com.apple.android.music.playback.queue.PlaybackQueue;
import com.apple.android.music.playback.queue.PlaybackQueueItemProvider;

import java.util.List;

/** The stand-in caches nothing: queries find no rows and inserts store none, so items stay in memory. */
public final class ProviderItemCache {
    public ProviderItemCache(PlaybackQueue queue) {
    }

    public Cursor queryItems(PlaybackQueueItemProvider provider) {
        return new MatrixCursor(new String[]{"itemId", "type", "duration"});
    }

    public int insertItems(PlaybackQueueItemProvider provider, List<StoreMediaItem> items) {
        return 0;
    }

    public void deleteItems(PlaybackQueueItemProvider provider) {
    }
}
