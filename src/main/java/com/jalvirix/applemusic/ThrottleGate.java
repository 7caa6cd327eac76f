package com.jalvirix.applemusic;

/**
 * Throttle keyed by a pair of values.
 *
 * While active, a new key pair only records the time and is not let
 * through; the same key pair seen again passes at most once per
 * {@code minIntervalMs}. An inactive call resets the state.
 */
public final class ThrottleGate {
    private long lastKeyA;
    private long lastKeyB;
    private long lastTime;
    private final long minIntervalMs;

    public ThrottleGate(long minIntervalMs) {
        this.minIntervalMs = minIntervalMs;
        // Long.MIN_VALUE serves as the no-key-yet marker.
        this.lastKeyA = Long.MIN_VALUE;
        this.lastKeyB = Long.MIN_VALUE;
    }

    /**
     * Returns true only for a repeat of the last key pair at least minIntervalMs after the last
     * recorded time. With 1000 ms, a pair first seen at 0 gives false at 500 and true at 1000. A
     * rejected repeat does not move the recorded time.
     */
    public final boolean tryAcquire(long nowMs, boolean stateLoaded, long keyA, long keyB) {
        if (!stateLoaded) {
            reset();
            return false;
        }
        if (keyA == this.lastKeyA && keyB == this.lastKeyB) {
            if (nowMs - this.lastTime < minIntervalMs) {
                return false;
            }
            this.lastTime = nowMs;
            return true;
        }

        this.lastKeyA = keyA;
        this.lastKeyB = keyB;
        this.lastTime = nowMs;
        return false;
    }

    public final void reset() {
        this.lastKeyA = Long.MIN_VALUE;
        this.lastKeyB = Long.MIN_VALUE;
        this.lastTime = 0L;
    }
}
