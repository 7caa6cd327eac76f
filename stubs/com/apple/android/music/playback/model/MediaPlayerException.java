/*
 * Stand-in for the music SDK, which no registry serves. It carries only the members the project's
 * code calls, so the code compiles and runs in tests; it reaches no service and plays nothing.
 */
package com.apple.android.music.playback.model;

/** Types: 1 IO, 2 DRM, 3 QUEUE, 4 LEASE, 6 EXPLICIT. */
public class MediaPlayerException extends Exception {
    private final int type;

    public MediaPlayerException(int type, String message) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
