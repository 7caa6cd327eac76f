/*
 * Immutable record of what an engine reports at one moment: playback state, queue index, position,
 * duration, whether it is preparing and how much is buffered. AppleMusicPlayer keeps one as its
 * last known state and derives edited copies through the static copy method, whose mask keeps
 * chosen fields of the old snapshot. The mask constructor fills the masked arguments with
 * defaults.
 */
package com.jalvirix.applemusic;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class EngineSnapshot
{
    /**
     * Buffered amount in ms; -1 by default.
     */
    private final long bufferedMs;
    private final int currentIndex;
    /**
     * Duration in ms; -1 by default. AppleMusicPlayer reports a duration only when this is above
     * 0.
     */
    private final long durationMs;
    private final PlaybackState playback;
    private final long positionMs;
    private final boolean preparing;

    public EngineSnapshot(final PlaybackState playback, final int currentIndex, final long positionMs, final long durationMs, final boolean preparing, final long bufferedMs) {
        Intrinsics.checkNotNullParameter(playback, "playback");
        this.playback = playback;
        this.currentIndex = currentIndex;
        this.positionMs = positionMs;
        this.durationMs = durationMs;
        this.preparing = preparing;
        this.bufferedMs = bufferedMs;
    }

    // Bits of defaultsMask select the default for the matching argument
    public EngineSnapshot(final PlaybackState playback, final int currentIndex, final long positionMs, final long durationMs, final boolean preparing, final long bufferedMs, final int defaultsMask, final DefaultConstructorMarker marker) {
        // Defaults are IDLE, index 0, position 0, duration -1, not preparing and buffered -1. So
        // mask 63 gives an all-default snapshot, and mask 57 keeps only the index and position as
        // passed. The passed playback may be null when bit 1 is set.
        this((defaultsMask & 0x1) != 0x0 ? PlaybackState.IDLE : playback, (defaultsMask & 0x2) != 0x0 ? 0 : currentIndex,
                (defaultsMask & 0x4) != 0x0 ? 0L : positionMs, (defaultsMask & 0x8) != 0x0 ? -1L : durationMs,
                (defaultsMask & 0x10) != 0x0 ? false : preparing, (defaultsMask & 0x20) != 0x0 ? -1L : bufferedMs);
    }

    /**
     * Builds a new snapshot from all six values; playback must not be null.
     */
    public final EngineSnapshot copy(final PlaybackState playbackState, final int n, final long n2, final long n3, final boolean b, final long n4) {
        Intrinsics.checkNotNullParameter(playbackState, "playback");
        return new EngineSnapshot(playbackState, n, n2, n3, b, n4);
    }

    /**
     * Each set bit in n5 keeps that field from engineSnapshot instead of the argument, with bits
     * as in the mask constructor. Mask 57 (1+8+16+32) keeps playback, duration, preparing and
     * buffered and replaces index and position; mask 62 replaces only playback, so a null playback
     * is allowed only when bit 1 is set.
     */
    public static EngineSnapshot copy(final EngineSnapshot engineSnapshot, final PlaybackState playbackState, final int n, final long n2, final long n3, final boolean b, final long n4, final int n5, final Object o) {
        PlaybackState playback = playbackState;
        if ((n5 & 0x1) != 0x0) {
            playback = engineSnapshot.playback;
        }
        int currentIndex = n;
        if ((n5 & 0x2) != 0x0) {
            currentIndex = engineSnapshot.currentIndex;
        }
        long positionMs = n2;
        if ((n5 & 0x4) != 0x0) {
            positionMs = engineSnapshot.positionMs;
        }
        long durationMs = n3;
        if ((n5 & 0x8) != 0x0) {
            durationMs = engineSnapshot.durationMs;
        }
        boolean preparing = b;
        if ((n5 & 0x10) != 0x0) {
            preparing = engineSnapshot.preparing;
        }
        long bufferedMs = n4;
        if ((n5 & 0x20) != 0x0) {
            bufferedMs = engineSnapshot.bufferedMs;
        }
        return engineSnapshot.copy(playback, currentIndex, positionMs, durationMs, preparing, bufferedMs);
    }

    public final long getBufferedMs() {
        return this.bufferedMs;
    }

    public final int getCurrentIndex() {
        return this.currentIndex;
    }

    public final long getDurationMs() {
        return this.durationMs;
    }

    public final PlaybackState getPlayback() {
        return this.playback;
    }

    public final long getPositionMs() {
        return this.positionMs;
    }

    public final boolean isPreparing() {
        return this.preparing;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EngineSnapshot)) {
            return false;
        }
        final EngineSnapshot engineSnapshot = (EngineSnapshot)o;
        // Two snapshots are equal only when all six fields match; playback is an enum, so it is
        // compared by identity.
        return this.playback == engineSnapshot.playback && this.currentIndex == engineSnapshot.currentIndex && this.positionMs == engineSnapshot.positionMs && this.durationMs == engineSnapshot.durationMs && this.preparing == engineSnapshot.preparing && this.bufferedMs == engineSnapshot.bufferedMs;
    }

    @Override
    public int hashCode() {
        return ((((this.playback.hashCode() * 31 + Integer.hashCode(this.currentIndex)) * 31 + Long.hashCode(this.positionMs)) * 31 + Long.hashCode(this.durationMs)) * 31 + Boolean.hashCode(this.preparing)) * 31 + Long.hashCode(this.bufferedMs);
    }

    @Override
    public String toString() {
        return "EngineSnapshot(playback=" + this.playback + ", currentIndex=" + this.currentIndex + ", positionMs=" + this.positionMs + ", durationMs=" + this.durationMs + ", preparing=" + this.preparing + ", bufferedMs=" + this.bufferedMs + ")";
    }
}
