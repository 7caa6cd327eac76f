/*
 * Reads and writes playback settings in two SharedPreferences files: "npod_playback" holds
 * keep-playing-on-close, app volume and a legacy custom EQ curve stored as JSON, while "flow_eq"
 * holds the float-output flag and backs the EqualizerStore. Loaders fall back to defaults or null
 * when a value is missing or out of range. createFlowEqStore is where the two files meet: it reads
 * the legacy curve through loadEqCurve and parseEqCurve and hands it to the new store once.
 */
package com.lanrelor.exoplayerradio;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrelor.exoplayerradio.ParametricEqProcessor.Band;
import com.lanrelor.exoplayerradio.ParametricEqProcessor.EqConfig;
import com.lanrelor.exoplayerradio.ParametricEqProcessor.FilterType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlaybackPrefs {

    public static final PlaybackPrefs INSTANCE = new PlaybackPrefs();

    private static final String PLAYBACK_PREFS = "npod_playback";
    private static final String FLOW_EQ_PREFS = "flow_eq";
    private static final String KEY_EQ_CURVE_JSON = "eq_curve_json";
    private static final String KEY_KEEP_PLAYING_ON_CLOSE = "keep_playing_on_close";
    private static final String KEY_FLOAT_OUTPUT_EXPERIMENTAL = "float_output_experimental";
    private static final String KEY_APP_VOLUME = "app_volume";

    private PlaybackPrefs() {
    }

    /**
     * The -1 default cannot pass the 0..1 check, so null means either no stored volume or an
     * out-of-range one; a stored 0.5 comes back as 0.5.
     */
    public Float loadAppVolume(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PLAYBACK_PREFS, Context.MODE_PRIVATE);
        float v = prefs.getFloat(KEY_APP_VOLUME, -1f);
        if (0f <= v && v <= 1f) {
            return v;
        }
        return null;
    }

    public EqConfig loadEqCurve(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PLAYBACK_PREFS, Context.MODE_PRIVATE);
        String v = prefs.getString(KEY_EQ_CURVE_JSON, null);
        return parseEqCurve(v);
    }

    public boolean isFloatOutputExperimental(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(FLOW_EQ_PREFS, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_FLOAT_OUTPUT_EXPERIMENTAL, false);
    }

    /**
     * Parse the stored custom-curve JSON into an [EqConfig]. Returns null for
     * empty or invalid input; an unknown band type falls back to PEAKING.
     */
    public EqConfig parseEqCurve(String json) {
        // Null and empty input skip parsing. Malformed JSON, a missing bands array, or a band
        // without freqHz or gainDb throws into the catch, so one bad band discards the whole
        // curve.
        if (json == null || json.length() == 0) return null;

        try {
            JSONObject root = new JSONObject(json);
            JSONArray bandsJson = root.getJSONArray("bands");
            List<Band> parsedBands = new ArrayList<>();

            int count = bandsJson.length();
            for (int i = 0; i < count; i += 1) {
                JSONObject b = bandsJson.getJSONObject(i);
                float freqHz = (float) b.getDouble("freqHz");
                float gainDb = (float) b.getDouble("gainDb");
                // q is optional and defaults to 1.0: {"freqHz":1000,"gainDb":3} becomes a 1000 Hz,
                // +3 dB band with q 1.0.
                float q = (float) b.optDouble("q", 1.0);
                FilterType type;
                try {
                    // A missing type gives an empty string from optString, which valueOf rejects,
                    // so absent and unrecognized types both become PEAKING.
                    type = FilterType.valueOf(b.optString("type"));
                } catch (Throwable t) {
                    type = FilterType.PEAKING;
                }
                parsedBands.add(new Band(freqHz, gainDb, q, type, null, false, null, 112, null));
            }

            // preampDb is optional and defaults to 0 dB; every other EqConfig setting gets a fixed
            // value here.
            return new EqConfig(
                    parsedBands,
                    (float) root.optDouble("preampDb", 0.0),
                    false,
                    false,
                    false,
                    0f,
                    false,
                    0f,
                    252,
                    null
            );
        } catch (Throwable ignore) {
            return null;
        }
    }

    public EqualizerStore createFlowEqStore(Context ctx) {
        EqualizerStore store = new EqualizerStore(
                ctx.getSharedPreferences(FLOW_EQ_PREFS, Context.MODE_PRIVATE)
        );

        // One-time migration of the legacy custom-curve blob: only applied when
        // the store holds no state yet; the legacy key is removed after the
        // curve was handed to the store.
        try {
            // The key is removed only after seedIfEmpty returns. If seedIfEmpty throws, the
            // legacy curve stays stored and the next call tries the migration again.
            if (!store.loadState().initialized()) {
                // A curve with no bands is not migrated, and its legacy key stays stored.
                EqConfig legacy = loadEqCurve(ctx);
                if (legacy != null && !legacy.getBands().isEmpty()) {
                    store.seedIfEmpty(legacy, "custom");

                    // The legacy key lives in the playback file, not in the flow_eq file that
                    // backs the store.
                    SharedPreferences legacyPrefs = ctx.getSharedPreferences(
                            PLAYBACK_PREFS,
                            Context.MODE_PRIVATE
                    );
                    legacyPrefs.edit().remove(KEY_EQ_CURVE_JSON).apply();
                }
            }
        } catch (Throwable ignore) {
            // Migration is best-effort; corrupt legacy storage must not
            // prevent the store from being returned.
        }

        return store;
    }

    /**
     * Defaults to true when no choice was ever stored.
     */
    public boolean isKeepPlayingOnClose(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PLAYBACK_PREFS, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_KEEP_PLAYING_ON_CLOSE, true);
    }

    public void setKeepPlayingOnClose(Context ctx, boolean keepPlaying) {
        SharedPreferences prefs = ctx.getSharedPreferences(PLAYBACK_PREFS, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(KEY_KEEP_PLAYING_ON_CLOSE, keepPlaying).apply();
    }

    /**
     * Clamped into 0..1 before storing: 1.5 stores 1.0 and -0.2 stores 0.0. NaN passes through the
     * clamp and loads back as null.
     */
    public void setAppVolume(Context ctx, float volume) {
        SharedPreferences prefs = ctx.getSharedPreferences(PLAYBACK_PREFS, Context.MODE_PRIVATE);
        float v = Math.max(0f, Math.min(1f, volume));
        prefs.edit().putFloat(KEY_APP_VOLUME, v).apply();
    }
}
