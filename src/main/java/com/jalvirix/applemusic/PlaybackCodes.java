/*
 * Collapses an engine playback state plus readiness flags into small integer codes, and error
 * kinds into numeric error codes. Readiness is checked first, then a pending play request, then
 * the state itself.
 */
package com.jalvirix.applemusic;

import kotlin.NoWhenBranchMatchedException;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

/** Playback-state to stable-code mapping. */
public final class PlaybackCodes {
    public static final PlaybackCodes INSTANCE = new PlaybackCodes();

    private PlaybackCodes() {
    }

    public final int playbackCode(@NotNull PlaybackState playback, boolean ready, boolean playWhenReady) {
        Intrinsics.checkNotNullParameter(playback, "playback");
        // Not ready yields 1 whatever the playback state.
        if (!ready) {
            return 1;
        }
        // E.g. ready, PAUSED and playWhenReady true give 2, while PAUSED with playWhenReady false
        // gives 3, like PLAYING.
        if (playWhenReady && playback == PlaybackState.PAUSED) {
            return 2; // buffered-and-ready while a user ask is still pending = waiting
        }
        switch (playback) {
            case IDLE:
            case STOPPED:
                return 1;
            case BUFFERING:
                return 2;
            case PLAYING:
            case PAUSED:
                return 3;
            case ENDED:
                return 4;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public final boolean isPlaying(@NotNull PlaybackState playback) {
        Intrinsics.checkNotNullParameter(playback, "playback");
        return playback == PlaybackState.PLAYING;
    }

    // Maps a playback error kind to a stable error code; unknown kinds map to 1000.
    public final int errorCode(@NotNull String kind) {
        Intrinsics.checkNotNullParameter(kind, "kind");
        // Matching is exact and case-sensitive, so "stall" falls to the default.
        switch (kind) {
            case "STALL":
            case "LOAD_TIMEOUT":
                return 1003;
            case "LEASE":
                return 6005;
            case "DRM":
                return 6000;
            case "IO":
                return 2000;
            default:
                return 1000;
        }
    }
}
