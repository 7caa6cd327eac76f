/*
 * Contract for a source of queue items. attach hands it the queue, config, executor, handler and
 * listener, and in the base implementation it also starts loading. ProviderListener receives
 * success, failure, progress and completion. Providers are Parcelable and Externalizable so that a
 * queue can be copied or saved together with them.
 */
package com.apple.android.music.playback.queue;

import android.os.Handler;
import android.os.Parcelable;

import com.apple.android.music.playback.model.PlayerMediaItem;

import java.io.Externalizable;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

public interface PlaybackQueueItemProvider extends Parcelable, Externalizable {

    public interface ProviderListener {
        void onCompleted(PlaybackQueueItemProvider provider);

        void onLoadFailed(PlaybackQueueItemProvider provider, IOException error);

        void onLoaded(PlaybackQueueItemProvider provider);

        void onProgress(PlaybackQueueItemProvider provider, int progress);
    }

    void attach(PlaybackQueue queue, com.apple.android.music.playback.config.ReportingConfig config, ExecutorService executor, Handler handler, ProviderListener listener);

    int getContainerIndex();

    String getContainerId();

    int getCount();

    int getIdType();

    PlayerMediaItem getItemAt(int index);

    int getQueueId();

    int getShuffleMode();

    int getStartItemIndex();

    boolean isIndexValid(int index);

    boolean isPreloading();

    void release(boolean stopping);

    void reportTo(com.apple.android.music.playback.reporting.PlaybackEvent event, int index);

    void setQueueId(int queueId);

    void setShuffleMode(int mode);
}
