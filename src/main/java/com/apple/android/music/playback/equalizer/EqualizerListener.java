/*
 * Receives the settings a controller forwards, and reports whether the equalizer is enabled and
 * available.
 */
package com.apple.android.music.playback.equalizer;

import java.util.List;

public interface EqualizerListener {
    void setSelectedIndex(int selectedIndex);

    void setPresets(List<EqualizerRange> presets);

    void setEnabled(boolean enabled);

    boolean isEnabled();

    void setBandCount(int bandCount);

    boolean isAvailable();
}
