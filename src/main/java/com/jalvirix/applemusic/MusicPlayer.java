/*
 * Contract for a playback engine. It covers queue control by track id strings, seeking within and
 * across tracks, token updates, snapshot reads, and listener callbacks for errors and state
 * changes.
 */
package com.jalvirix.applemusic;

import java.util.List;

public interface MusicPlayer {

    void addListener(PlayerListener playerListener);

    void play();

    void pause();

    void stop();

    void seekTo(long positionMs);

    void setQueue(List<String> tracks, int startIndex);

    void prepareQueue(List<String> tracks, int startIndex, long positionMs, boolean playWhenReady);

    boolean updateTokens(String developerToken, String userToken);

    void seekToTrack(int index, long positionMs);

    EngineSnapshot getState();

    void release();

    interface PlayerListener {

        void onError(EngineError engineError);

        void onStateChanged(EngineSnapshot engineSnapshot);
    }
}
