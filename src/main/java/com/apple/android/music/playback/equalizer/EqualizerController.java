/*
 * Forwards each equalizer command and query to the listener given at construction. When that
 * listener is null, the setters do nothing and both queries return false, so a controller can be
 * built before any equalizer exists.
 */
package com.apple.android.music.playback.equalizer;

import java.util.List;

public class EqualizerController {
    /**
     * Set only in the constructor, so a null listener keeps every later call a no-op.
     */
    private EqualizerListener listener;

    public EqualizerController(EqualizerListener equalizerListener) {
        this.listener = equalizerListener;
    }

    public void setSelectedIndex(int selectedIndex) {
        if (listener != null) {
            listener.setSelectedIndex(selectedIndex);
        }
    }

    public void setPresets(List<EqualizerRange> presets) {
        if (listener != null) {
            listener.setPresets(presets);
        }
    }

    public void setEnabled(boolean enabled) {
        if (listener != null) {
            listener.setEnabled(enabled);
        }
    }

    public boolean isEnabled() {
        if (listener != null) {
            return listener.isEnabled();
        }

        return false;
    }

    public void setBandCount(int bandCount) {
        if (listener != null) {
            listener.setBandCount(bandCount);
        }
    }

    public boolean isAvailable() {
        if (listener != null) {
            return listener.isAvailable();
        }
        return false;
    }
}
