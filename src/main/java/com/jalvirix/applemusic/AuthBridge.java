package com.jalvirix.applemusic;

import android.content.Context;
import android.content.Intent;

/**
 * Seam around the Apple Music auth + engine SDK.
 */
public interface AuthBridge {

    /**
     * Whether the SDKs are available. The default implementation returns
     * {@code true}.
     */
    boolean isAvailable();

    /** Build the SDK sign-in intent for {@code developerToken}. */
    Intent buildIntent(Context context, String developerToken, AuthOptions options);

    /** Parse an SDK auth result into a sealed outcome. */
    AuthOutcome parseResult(Context context, int requestCode, Intent intent);

    /** Create the player engine. Only called when {@link #isAvailable()}. */
    MusicPlayer createEngine(Context context, TokenSource tokens);
}
