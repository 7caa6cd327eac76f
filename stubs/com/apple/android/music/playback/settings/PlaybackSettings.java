/*
 * Stand-in for the music SDK, which no registry serves. It carries only the members the project's
 * code calls, so the code compiles and runs in tests; it reaches no service and plays nothing.
 */
package com.apple.android.music.playback.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's settings, read from the app's preferences file "playback_settings". Unset, there is no
 * equalizer preset (-1), the equalizer is off and it has no bands (the stand-in has no renderer).
 */
public final class PlaybackSettings {
    private static PlaybackSettings instance;
    private final SharedPreferences prefs;

    private PlaybackSettings(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("playback_settings", Context.MODE_PRIVATE);
    }

    public static synchronized PlaybackSettings getInstance(Context context) {
        if (instance == null) {
            instance = new PlaybackSettings(context);
        }
        return instance;
    }

    public int getEqualizerPreset() {
        return prefs.getInt("equalizer_preset", -1);
    }

    public boolean isEqualizerEnabled() {
        return prefs.getBoolean("equalizer_enabled", false);
    }

    public int getEqualizerBandCount() {
        return prefs.getInt("equalizer_band_count", 0);
    }
}
