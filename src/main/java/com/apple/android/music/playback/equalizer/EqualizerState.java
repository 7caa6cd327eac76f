/*
 * Read-only view of equalizer selection, presets, enabled flag and band count.
 */
package com.apple.android.music.playback.equalizer;

import java.util.List;

public interface EqualizerState {
    int getSelectedIndex();

    List<EqualizerRange> getPresets();

    boolean isDisabled();

    boolean isEnabled();

    int getBandCount();
}
