/*
 * Serializable bounds; stored presets are read back as these objects.
 */
package com.apple.android.music.playback.equalizer;

import java.io.Serializable;

public interface EqualizerRange extends Serializable {
    int getMinimum();

    int getMaximum();
}
