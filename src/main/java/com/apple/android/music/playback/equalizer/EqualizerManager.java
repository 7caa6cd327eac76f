/*
 * Keeps one process-wide equalizer state, created lazily by the first getInstance call. The
 * selected preset index, enabled flag and band count come from PlaybackSettings. The preset list
 * is read once, at construction, from a serialized file in the app's files directory. Later
 * settings changes show only in isEnabled and getBandCount, because nothing reassigns the stored
 * index or presets.
 */
package com.apple.android.music.playback.equalizer;

import android.content.Context;

import com.apple.android.music.playback.settings.PlaybackSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class EqualizerManager implements EqualizerState {
    private static final String TAG = "a";

    private static final String EQ_CONFIG_FILENAME = "eq_config";
    private static EqualizerManager instance;
    private final Context context;

    private PlaybackSettings settings;
    private int selectedIndex;
    private List<EqualizerRange> presets;

    private EqualizerManager(Context context) {
        this.context = context;
        settings = PlaybackSettings.getInstance(this.context);
        selectedIndex = settings.getEqualizerPreset();
        loadConfig(context);
    }

    public static EqualizerManager getInstance(Context context) {
        // Locking on the class makes the null check and the creation one step, so concurrent first
        // callers share one instance; the context passed on any later call is ignored.
        synchronized (EqualizerManager.class) {
            if (null == instance) {
                instance = new EqualizerManager(context);
            }
            return instance;
        }
    }

    private void loadConfig(Context context) {
        ObjectInputStream objectInputStream = null;
        try {
            objectInputStream = new ObjectInputStream(new FileInputStream(new File(context.getFilesDir(), EQ_CONFIG_FILENAME)));
            // the leading value is not used
            objectInputStream.readInt();
            int presetCount = objectInputStream.readInt();
            // A count of zero or less leaves presets null rather than empty; if reading fails
            // partway through the loop, the presets read so far stay in the list.
            if (presetCount > 0) {
                presets = new ArrayList<>(presetCount);
                for (int i = 0; i < presetCount; i++) {
                    presets.add((EqualizerRange)objectInputStream.readObject());
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            // a missing or unreadable config leaves the presets unset
        } finally {
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }


    @Override
    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public List<EqualizerRange> getPresets() {
        return presets;
    }

    @Override
    public boolean isDisabled() {
        // A stored index of -1 marks the equalizer as off, separately from isEnabled.
        return selectedIndex == -1;
    }

    @Override
    public boolean isEnabled() {
        return settings.isEqualizerEnabled();
    }

    @Override
    public int getBandCount() {
        return settings.getEqualizerBandCount();
    }
}
