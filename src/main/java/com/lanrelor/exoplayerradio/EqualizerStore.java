/*
 * Persists the parametric EQ state as one versioned JSON document in SharedPreferences, with a
 * second slot holding the state as it was before the last update. loadState parses the main slot
 * through the shared codec; if that fails it falls back to the backup slot, then to built-in
 * defaults, and it reports whether anything was stored and whether it had to recover. Changes go
 * through applyUpdate, which checks the caller's expected revision, runs a State transform from
 * dispatchAction or setRouteConfig, bumps the revision and commits both slots through saveEntries.
 * The value types State, Preset, Profile and Settings are rebuilt with mask-driven copy helpers,
 * and one static lock serializes every read and write across instances.
 */
package com.lanrelor.exoplayerradio;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanrelor.exoplayerradio.ParametricEqProcessor.Band;
import com.lanrelor.exoplayerradio.ParametricEqProcessor.EqConfig;
import com.lanrelor.exoplayerradio.ParametricEqProcessor.FilterType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Owns the persisted parametric EQ state. */
public final class EqualizerStore {
  /**
   * Static, so two stores built over the same preferences still exclude each other; loadState,
   * seedIfEmpty and applyUpdate all synchronize on it.
   */
  private static final Object lock = new Object();
  /**
   * Holds state_v2 and backup_v2, plus the extra keys written by seedIfEmpty and by a recovering
   * applyUpdate.
   */
  private final SharedPreferences preferences;

  /**
   * Result of a load or an update: initialized is false only when loadState found nothing under
   * state_v2, and recovered is true when the stored text failed to parse and the state came from
   * backup_v2 or the defaults.
   */
  public static final class Loaded {
    private final State state;
    private final boolean initialized;
    private final boolean recovered;

    public Loaded(@NonNull State state, boolean initialized, boolean recovered) {
      this.state = state;
      this.initialized = initialized;
      this.recovered = recovered;
    }

    public boolean initialized() { return initialized; }

    public boolean recovered() { return recovered; }

    @NonNull
    public State state() { return state; }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Loaded)) return false;
      var other = (Loaded) o;
      if (!Objects.equals(state, other.state)) return false;
      if (initialized != other.initialized) return false;
      return recovered == other.recovered;
    }

    @Override
    public int hashCode() {
      return (state.hashCode() * 31 + Boolean.hashCode(initialized)) * 31
          + Boolean.hashCode(recovered);
    }

    @Override
    public String toString() {
      return "Loaded(state=" + state + ", initialized=" + initialized
          + ", recovered=" + recovered + ")";
    }
  }

  /** Parsed storage; all persisted values are validated by parseState. */
  public static final class State {
    /**
     * Each write from applyUpdate raises it by exactly one, and callers pass it back as
     * expectedRevision.
     */
    private final long revision;
    /**
     * Active preset for the global config; values set in this class include 'off', 'custom' and
     * 'user:' ids, and parseState maps the retired 'npodClassic5G' to 'off'.
     */
    private final String presetId;
    private final EqConfig config;
    /**
     * Holds user presets only, at most 100; parseState and savePreset both reject ids that do not
     * start with 'user:'.
     */
    private final List<Preset> presets;
    /**
     * Per-output overrides with unique keys, at most 24, consulted only while
     * settings.autoProfiles is true.
     */
    private final List<Profile> profiles;
    private final Settings settings;

    public State(
        long revision,
        @NonNull String presetId,
        @NonNull EqConfig config,
        @NonNull List<Preset> presets,
        @NonNull List<Profile> profiles,
        @NonNull Settings settings) {
      this.revision = revision;
      this.presetId = presetId;
      this.config = config;
      this.presets = presets;
      this.profiles = profiles;
      this.settings = settings;
    }

    /** Copies the state; each set bit of mask keeps the current value. */
    public static State copy(State state, long revision, String presetId, EqConfig config,
        List<Preset> presets, List<Profile> profiles, Settings settings, int mask) {
      // Mask bits follow field order: 1 revision, 2 presetId, 4 config, 8 presets, 0x10 profiles,
      // 0x20 settings. For example mask 47 (1+2+4+8+0x20) keeps everything but profiles, so only
      // the profiles argument is used and the nulls passed for the rest are ignored.
      return state.copy((mask & 1) != 0 ? state.revision : revision,
          (mask & 2) != 0 ? state.presetId : presetId,
          (mask & 4) != 0 ? state.config : config,
          (mask & 8) != 0 ? state.presets : presets,
          (mask & 0x10) != 0 ? state.profiles : profiles,
          (mask & 0x20) != 0 ? state.settings : settings);
    }

    @NonNull
    public State copy(long revision, @NonNull String presetId, @NonNull EqConfig config,
        @NonNull List<Preset> presets, @NonNull List<Profile> profiles,
        @NonNull Settings settings) {
      return new State(revision, presetId, config, presets, profiles, settings);
    }

    public long revision() { return revision; }

    @NonNull
    public String presetId() { return presetId; }

    @NonNull
    public EqConfig config() { return config; }

    @NonNull
    public List<Preset> presets() { return presets; }

    @NonNull
    public List<Profile> profiles() { return profiles; }

    @NonNull
    public Settings settings() { return settings; }

    @NonNull
    public EqConfig resolveConfig(@Nullable String key) {
      // Returns the matching profile's config; a null key, an unbound key, or autoProfiles being
      // off all fall back to the global config.
      var profile = findProfile(key);
      if (profile != null) return profile.config;
      return config;
    }

    @NonNull
    public String resolvePresetId(@Nullable String key) {
      // Resolves through the same findProfile call as resolveConfig, so the preset id and config
      // returned for one key always come from the same source.
      var profile = findProfile(key);
      if (profile != null) return profile.presetId;
      return presetId;
    }

    /** Output profiles are only looked up while automatic profiles are on. */
    @Nullable
    public Profile findProfile(@Nullable String key) {
      if (!settings.autoProfiles) return null;
      // Linear scan; parseState and bindOutput keep keys unique, so the first match is the only
      // one.
      for (var profile : profiles) {
        if (Objects.equals(profile.key, key)) return profile;
      }
      return null;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof State)) return false;
      var other = (State) o;
      // Revision takes part in equality, so applyUpdate's unchanged check compares the transformed
      // state before its revision is bumped, and every transform keeps the revision bit set.
      if (revision != other.revision) return false;
      if (!Objects.equals(presetId, other.presetId)) return false;
      if (!Objects.equals(config, other.config)) return false;
      if (!Objects.equals(presets, other.presets)) return false;
      if (!Objects.equals(profiles, other.profiles)) return false;
      return Objects.equals(settings, other.settings);
    }

    @Override
    public int hashCode() {
      return ((((Long.hashCode(revision) * 31 + presetId.hashCode()) * 31 + config.hashCode())
          * 31 + presets.hashCode()) * 31 + profiles.hashCode()) * 31 + settings.hashCode();
    }

    @Override
    public String toString() {
      return "State(revision=" + revision + ", presetId=" + presetId + ", config=" + config
          + ", presets=" + presets + ", profiles=" + profiles + ", settings=" + settings + ")";
    }
  }

  public static final class Preset {
    private final String id;
    private final String name;
    private final EqConfig config;
    /**
     * Optional free text, cut to 1000 characters on load and on save, and written as JSON null
     * when absent.
     */
    private final String provenance;

    public Preset(
        @NonNull String id,
        @NonNull String name,
        @NonNull EqConfig config,
        @Nullable String provenance) {
      this.id = id;
      this.name = name;
      this.config = config;
      this.provenance = provenance;
    }

    /** Copies the preset; each set bit of mask keeps the current value. */
    public static Preset copy(Preset preset, String id, String name, EqConfig config,
        String provenance, int mask) {
      // Bits: 1 id, 2 name, 4 config, 8 provenance; renamePreset passes 13 (1+4+8) so that only
      // the name is replaced.
      return preset.copy((mask & 1) != 0 ? preset.id : id,
          (mask & 2) != 0 ? preset.name : name,
          (mask & 4) != 0 ? preset.config : config,
          (mask & 8) != 0 ? preset.provenance : provenance);
    }

    @NonNull
    public Preset copy(@NonNull String id, @NonNull String name, @NonNull EqConfig config,
        @Nullable String provenance) {
      return new Preset(id, name, config, provenance);
    }

    @NonNull
    public EqConfig config() { return config; }

    @NonNull
    public String id() { return id; }

    @NonNull
    public String name() { return name; }

    @Nullable
    public String provenance() { return provenance; }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Preset)) return false;
      var other = (Preset) o;
      if (!Objects.equals(id, other.id)) return false;
      if (!Objects.equals(name, other.name)) return false;
      if (!Objects.equals(config, other.config)) return false;
      return Objects.equals(provenance, other.provenance);
    }

    @Override
    public int hashCode() {
      int result = ((id.hashCode() * 31 + name.hashCode()) * 31 + config.hashCode()) * 31;
      return result + (provenance == null ? 0 : provenance.hashCode());
    }

    @Override
    public String toString() {
      return "Preset(id=" + id + ", name=" + name + ", config=" + config
          + ", provenance=" + provenance + ")";
    }
  }

  public static final class Profile {
    /**
     * Route key of the output this profile binds to, checked like a preset id: non-blank and at
     * most 128 characters.
     */
    private final String key;
    private final String name;
    /**
     * Preset the profile was last set from; deletePreset switches it to 'custom' and keeps the
     * config.
     */
    private final String presetId;
    private final EqConfig config;

    public Profile(
        @NonNull String key, @NonNull String name,
        @NonNull String presetId, @NonNull EqConfig config) {
      this.key = key;
      this.name = name;
      this.presetId = presetId;
      this.config = config;
    }

    /** Copies the profile; each set bit of mask keeps the current value. */
    public static Profile copy(Profile profile, String key, String name, String presetId,
        EqConfig config, int mask) {
      // Bits: 1 key, 2 name, 4 presetId, 8 config. Mask 3 replaces presetId and config for
      // applyRouteConfig; mask 11 replaces only presetId for deletePreset.
      return profile.copy((mask & 1) != 0 ? profile.key : key,
          (mask & 2) != 0 ? profile.name : name,
          (mask & 4) != 0 ? profile.presetId : presetId,
          (mask & 8) != 0 ? profile.config : config);
    }

    @NonNull
    public Profile copy(@NonNull String key, @NonNull String name, @NonNull String presetId,
        @NonNull EqConfig config) {
      return new Profile(key, name, presetId, config);
    }

    @NonNull
    public EqConfig config() { return config; }

    @NonNull
    public String key() { return key; }

    @NonNull
    public String name() { return name; }

    @NonNull
    public String presetId() { return presetId; }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Profile)) return false;
      var other = (Profile) o;
      if (!Objects.equals(key, other.key)) return false;
      if (!Objects.equals(name, other.name)) return false;
      if (!Objects.equals(presetId, other.presetId)) return false;
      return Objects.equals(config, other.config);
    }

    @Override
    public int hashCode() {
      return ((key.hashCode() * 31 + name.hashCode()) * 31 + presetId.hashCode()) * 31
          + config.hashCode();
    }

    @Override
    public String toString() {
      return "Profile(key=" + key + ", name=" + name + ", presetId=" + presetId
          + ", config=" + config + ")";
    }
  }

  public static final class Settings {
    /**
     * One of off, track, album or auto, as parseSettings enforces.
     */
    private final String replayGainMode;
    /**
     * Finite and within -15 to 15 inclusive, as parseSettings enforces.
     */
    private final double replayGainPreampDb;
    private final boolean replayGainPreventClipping;
    private final boolean skipRemoteReplayGain;
    private final boolean applyRadio;
    private final boolean applyPodcasts;
    /**
     * Gates findProfile, so turning it off sends every route to the global config without deleting
     * any profile.
     */
    private final boolean autoProfiles;

    public Settings(
        @NonNull String replayGainMode,
        double replayGainPreampDb,
        boolean replayGainPreventClipping,
        boolean skipRemoteReplayGain,
        boolean applyRadio,
        boolean applyPodcasts,
        boolean autoProfiles) {
      this.replayGainMode = replayGainMode;
      this.replayGainPreampDb = replayGainPreampDb;
      this.replayGainPreventClipping = replayGainPreventClipping;
      this.skipRemoteReplayGain = skipRemoteReplayGain;
      this.applyRadio = applyRadio;
      this.applyPodcasts = applyPodcasts;
      this.autoProfiles = autoProfiles;
    }

    public boolean applyPodcasts() { return applyPodcasts; }

    public boolean applyRadio() { return applyRadio; }

    public boolean autoProfiles() { return autoProfiles; }

    @NonNull
    public String replayGainMode() { return replayGainMode; }

    public double replayGainPreampDb() { return replayGainPreampDb; }

    public boolean replayGainPreventClipping() { return replayGainPreventClipping; }

    public boolean skipRemoteReplayGain() { return skipRemoteReplayGain; }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Settings)) return false;
      var other = (Settings) o;
      if (!Objects.equals(replayGainMode, other.replayGainMode)) return false;
      // Double.compare keeps equals consistent with Double.hashCode, for instance treating 0.0 and
      // -0.0 as different.
      if (Double.compare(replayGainPreampDb, other.replayGainPreampDb) != 0) return false;
      if (replayGainPreventClipping != other.replayGainPreventClipping) return false;
      if (skipRemoteReplayGain != other.skipRemoteReplayGain) return false;
      if (applyRadio != other.applyRadio) return false;
      if (applyPodcasts != other.applyPodcasts) return false;
      return autoProfiles == other.autoProfiles;
    }

    @Override
    public int hashCode() {
      return (((((replayGainMode.hashCode() * 31 + Double.hashCode(replayGainPreampDb)) * 31
          + Boolean.hashCode(replayGainPreventClipping)) * 31
          + Boolean.hashCode(skipRemoteReplayGain)) * 31 + Boolean.hashCode(applyRadio)) * 31
          + Boolean.hashCode(applyPodcasts)) * 31 + Boolean.hashCode(autoProfiles);
    }

    @Override
    public String toString() {
      return "Settings(replayGainMode=" + replayGainMode + ", replayGainPreampDb="
          + replayGainPreampDb + ", replayGainPreventClipping=" + replayGainPreventClipping
          + ", skipRemoteReplayGain=" + skipRemoteReplayGain + ", applyRadio=" + applyRadio
          + ", applyPodcasts=" + applyPodcasts + ", autoProfiles=" + autoProfiles + ")";
    }
  }

  /**
   * JSON codec with no fields, shared through the static codec field; its private methods are
   * still callable from EqualizerStore because the enclosing class can reach a nested class's
   * private members.
   */
  public static final class EqStateCodec {
    private EqStateCodec() {}

    /**
     * Throws JSONException for missing or mistyped keys and IllegalArgumentException for
     * out-of-range values; loadState catches both and falls back.
     */
    @NonNull
    private State parseState(@NonNull String raw) throws JSONException {
      // Checked before parsing so an oversized string never builds a JSON tree; serializeState
      // enforces the same 2097152-character cap, so anything written passes this check.
      if (raw.length() > 2097152)
        throw new IllegalArgumentException("EQ state too large");
      var obj = new JSONObject(raw);
      var version = obj.getInt("version");
      // Accepts schemas 2 and 3; version 2 turns on strict legacy handling in parseConfig for
      // every config in the document.
      if (version < 2 || version >= 4)
        throw new IllegalArgumentException("Unsupported EQ schema");
      var revision = obj.getLong("revision");
      // applyUpdate refuses to bump from 9007199254740990 or above, so a bumped revision is at
      // most 9007199254740990 and still passes this bound.
      if (revision < 0 || revision >= 9007199254740991L)
        throw new IllegalArgumentException("Failed requirement.");
      var presetId = obj.getString("presetId");
      // The config is parsed against the raw presetId before resolveLegacyPresetId rewrites it, so
      // a stored 'npodClassic5G' both flattens the config and becomes 'off'.
      var config =
          parseConfigForPreset(obj.getJSONObject("config"), presetId, version == 2);
      // Missing preset and profile arrays count as empty; the caps of 100 and 24 match the limits
      // that savePreset and bindOutput enforce.
      var presetsJson = obj.optJSONArray("presets");
      if (presetsJson == null) presetsJson = new JSONArray();
      var profilesJson = obj.optJSONArray("profiles");
      if (profilesJson == null) profilesJson = new JSONArray();
      if (presetsJson.length() > 100 || profilesJson.length() > 24)
        throw new IllegalArgumentException("Failed requirement.");
      var presets = new ArrayList<Preset>();
      for (int i = 0; i < presetsJson.length(); i++) {
        var p = presetsJson.getJSONObject(i);
        var id = validatePresetId(p.getString("id"));
        // A single preset whose id lacks the 'user:' prefix makes the whole document invalid.
        if (!id.startsWith("user:"))
          throw new IllegalArgumentException("Failed requirement.");
        presets.add(new Preset(id, normalizeName(p.getString("name")),
            parseConfig(p.getJSONObject("config"), version == 2),
            p.isNull("provenance") ? null : take(p.getString("provenance"), 1000)));
      }
      var profiles = new ArrayList<Profile>();
      for (int i = 0; i < profilesJson.length(); i++) {
        var p = profilesJson.getJSONObject(i);
        // Each profile's config gets the same retired-preset handling as the top-level config,
        // keyed by the profile's raw presetId.
        profiles.add(new Profile(validatePresetId(p.getString("key")),
            normalizeName(p.getString("name")),
            resolveLegacyPresetId(p.getString("presetId")),
            parseConfigForPreset(p.getJSONObject("config"),
                p.getString("presetId"), version == 2)));
      }
      // Preset ids and profile keys must be unique.
      var presetIds = new HashSet<String>();
      for (var p : presets) presetIds.add(p.id);
      var profileKeys = new HashSet<String>();
      for (var p : profiles) profileKeys.add(p.key);
      // A set smaller than its list means a repeat; for example two presets with id 'user:a' give
      // a set of size 1 against a list of size 2.
      if (presetIds.size() != presets.size() || profileKeys.size() != profiles.size())
        throw new IllegalArgumentException("Failed requirement.");
      // A missing settings object is read as an empty one, so every setting takes its
      // parseSettings default.
      return new State(
          revision, resolveLegacyPresetId(presetId), config, presets, profiles,
          parseSettings(obj.optJSONObject("settings") == null
                  ? new JSONObject()
                  : obj.optJSONObject("settings")));
    }

    /**
     * seedIfEmpty and applyUpdate both serialize through here before saving, so an oversized state
     * fails before anything is committed.
     */
    @NonNull
    private String serializeState(@NonNull State state) throws JSONException {
      var result = stateToJson(state).toString();
      if (result.length() > 2097152)
        throw new IllegalArgumentException("EQ storage is full");
      return result;
    }

    /**
     * Floats are boxed as Float so the Object overload of put is used; types are written in lower
     * case, for example LOW_SHELF becomes 'low_shelf', which parseConfig maps back.
     */
    @NonNull
    public JSONObject configToJson(@NonNull EqConfig cfg) throws JSONException {
      var bands = new JSONArray();
      for (var b : cfg.getBands()) {
        bands.put(new JSONObject()
                      .put("id", b.getId())
                      .put("freqHz", (Float) b.getFreqHz())
                      .put("gainDb", (Float) b.getGainDb())
                      .put("q", (Float) b.getQ())
                      .put("type", b.getType().name().toLowerCase(Locale.ROOT))
                      .put("enabled", b.getEnabled())
                      .put("channel", b.getChannel()));
      }
      return new JSONObject()
          .put("enabled", cfg.getEnabled())
          .put("preampDb", (Float) cfg.getPreampDb())
          .put("autoHeadroom", cfg.getAutoHeadroom())
          .put("limiterEnabled", cfg.getLimiterEnabled())
          .put("balance", (Float) cfg.getBalance())
          .put("mono", cfg.getMono())
          .put("crossfeed", (Float) cfg.getCrossfeed())
          .put("bands", bands);
    }

    /**
     * Defaults fill the gaps, so a band needs only freqHz and gainDb: q 1, type peaking, id
     * 'band-' plus its index, enabled true, channel 'all'. A version key on the config itself must
     * also be 2 or 3.
     */
    @NonNull
    public EqConfig parseConfig(
        @NonNull JSONObject o, boolean strictSchema) throws JSONException {
      if (o.has("version")) {
        var schema = o.getInt("version");
        if (schema < 2 || schema >= 4)
          throw new IllegalArgumentException("Unsupported EQ schema");
      }
      var bandsJson = o.getJSONArray("bands");
      if (bandsJson.length() > 64)
        throw new IllegalArgumentException("Too many EQ bands");
      var bands = new ArrayList<Band>();
      for (int i = 0; i < bandsJson.length(); i++) {
        var bo = bandsJson.getJSONObject(i);
        // Type names match case-insensitively and accept both underscored and joined shelf
        // spellings; any other name rejects the whole config.
        var rawType = bo.optString("type", "peaking").toLowerCase(Locale.ROOT);
        FilterType type;
        switch (rawType) {
          case "peaking": type = FilterType.PEAKING; break;
          case "low_shelf": case "lowshelf": type = FilterType.LOW_SHELF; break;
          case "high_shelf": case "highshelf": type = FilterType.HIGH_SHELF; break;
          default: throw new IllegalArgumentException("Unsupported filter type");
        }
        bands.add(new Band((float) bo.getDouble("freqHz"),
            (float) bo.getDouble("gainDb"),
            bo.has("q") ? (float) bo.getDouble("q") : 1f,
            type,
            bo.optString("id", "band-" + i),
            bo.optBoolean("enabled", true),
            bo.optString("channel", "all")));
      }
      var preamp = o.has("preampDb") ? (float) o.getDouble("preampDb") : 0f;
      // Without an explicit flag the EQ counts as enabled when it has a band or a non-zero preamp,
      // so no bands with preampDb 0 gives false; autoHeadroom and limiterEnabled then default to
      // that same value.
      var enabled = o.has("enabled")
          ? o.getBoolean("enabled")
          : !bands.isEmpty() || preamp != 0f;
      // The legacy check below inspects the bands as returned by normalize, not as they were read.
      var normalized =
          ParametricEqProcessor.Companion.normalize(new EqConfig(bands, preamp, enabled,
              o.optBoolean("autoHeadroom", enabled),
              o.optBoolean("limiterEnabled", enabled), (float) o.optDouble("balance", 0.0),
              o.optBoolean("mono", false), (float) o.optDouble("crossfeed", 0.0)));
      // Legacy configs that start with the default coloration bands drop them.
      if ((strictSchema || o.optBoolean("legacyColoration", false))
          && normalized.getBands().size() >= 4) {
        // Runs only with at least four bands, so indices 0 to 3 exist; each must equal its default
        // band in frequency, gain, Q and type, be enabled and apply to channel 'all'.
        var legacy = true;
        for (int i = 0; i < defaultBands().size(); i++) {
          var b = normalized.getBands().get(i);
          var d = defaultBands().get(i);
          legacy = legacy && b.getFreqHz() == d.getFreqHz() && b.getGainDb() == d.getGainDb() &&
              b.getQ() == d.getQ() && b.getType() == d.getType() && b.getEnabled() &&
              Objects.equals(b.getChannel(), "all");
        }
        if (legacy) {
          // The band list becomes everything after the first four and the other fields stay as
          // they were; six bands with the defaults in front leave bands 5 and 6.
          normalized = EqConfig.copy$default(normalized,
              new ArrayList<>(normalized.getBands().subList(4, normalized.getBands().size())),
              0f, false, false, false, 0f, false, 0f, 254, null);
        }
      }
      return normalized;
    }

    /**
     * The preset id is only compared with the retired id here and is not validated.
     */
    private EqConfig parseConfigForPreset(@NonNull JSONObject o,
        @NonNull String sourcePresetId, boolean strictSchema) throws JSONException {
      var config = parseConfig(o, strictSchema);
      // The retired "npodClassic5G" preset loads as a disabled, flat config.
      return Objects.equals(sourcePresetId, "npodClassic5G")
          ? EqConfig.copy$default(config, Collections.emptyList(), 0f, false, false,
                false, 0f, false, 0f, 248, null)
          : config;
    }

    /**
     * Used for both preset ids and route keys. Rejects an empty or whitespace-only value,
     * including Unicode space separators, and anything over 128 characters; returns the input
     * untrimmed.
     */
    private String validatePresetId(@NonNull String id) {
      if (isBlank(id) || id.length() > 128)
        throw new IllegalArgumentException("Invalid preset id");
      return id;
    }
    /**
     * Trims with trimWhitespace and then requires 1 to 100 characters, so '  Bass  ' becomes
     * 'Bass' and a name made only of spaces fails.
     */
    private String normalizeName(@NonNull String name) {
      var n = trimWhitespace(name);
      if (n.length() < 1 || n.length() > 100)
        throw new IllegalArgumentException("Invalid name");
      return trimWhitespace(name);
    }

    /**
     * Always writes version 3, so a loaded version 2 document is saved as version 3, and its
     * configs are no longer stripped of legacy bands on later loads unless legacyColoration is
     * set.
     */
    @NonNull
    public JSONObject stateToJson(@NonNull State state) throws JSONException {
      var presets = new JSONArray();
      for (var p : state.presets) {
        // A null provenance is written as JSONObject.NULL so that parseState's isNull check reads
        // it back as null.
        presets.put(new JSONObject()
                        .put("id", p.id).put("name", p.name)
                        .put("config", configToJson(p.config))
                        .put("provenance", p.provenance == null
                                ? (Object) JSONObject.NULL : p.provenance));
      }
      var profiles = new JSONArray();
      for (var p : state.profiles) {
        profiles.put(new JSONObject()
                         .put("key", p.key).put("name", p.name)
                         .put("presetId", p.presetId)
                         .put("config", configToJson(p.config)));
      }
      return new JSONObject()
          .put("version", 3)
          .put("revision", state.revision)
          .put("presetId", state.presetId)
          .put("config", configToJson(state.config))
          .put("settings", settingsToJson(state.settings))
          .put("presets", presets)
          .put("profiles", profiles);
    }

    /**
     * Missing keys fall back to the same values loadState and seedIfEmpty build directly: mode
     * off, preamp 0, clipping prevention on, remote skipping off, radio and podcasts off,
     * automatic profiles on.
     */
    @NonNull
    public Settings parseSettings(@NonNull JSONObject o) {
        var mode = o.optString("replayGainMode", "off");
        if (!List.of("off", "track", "album", "auto").contains(mode))
            throw new IllegalArgumentException("Failed requirement.");
        var preamp = o.optDouble("replayGainPreampDb", 0.0);
        // Math.abs(preamp) <= Double.MAX_VALUE is false for NaN and both infinities, so only
        // finite values from -15 to 15 pass; 15.0 is kept and 15.5 throws.
        if (!(Math.abs(preamp) <= Double.MAX_VALUE &&
            -15.0 <= preamp && preamp <= 15.0))
          throw new IllegalArgumentException("Failed requirement.");
        return new Settings(mode, preamp,
            o.optBoolean("replayGainPreventClipping", true),
            o.optBoolean("skipRemoteReplayGain", false),
            o.optBoolean("applyRadio", false),
            o.optBoolean("applyPodcasts", false),
            o.optBoolean("autoProfiles", true));
    }
    /**
     * Writes every field, so parseSettings reads back the same values without relying on its
     * defaults.
     */
    @NonNull
    public JSONObject settingsToJson(@NonNull Settings s) throws JSONException {
        return new JSONObject()
            .put("replayGainMode", s.replayGainMode)
            .put("replayGainPreampDb", s.replayGainPreampDb)
            .put("replayGainPreventClipping", s.replayGainPreventClipping)
            .put("skipRemoteReplayGain", s.skipRemoteReplayGain)
            .put("applyRadio", s.applyRadio)
            .put("applyPodcasts", s.applyPodcasts)
            .put("autoProfiles", s.autoProfiles);
    }
    /**
     * Maps the retired id to 'off' and validates any other id; used for stored preset ids, not for
     * profile keys.
     */
    private String resolveLegacyPresetId(String id) {
      return Objects.equals(id, "npodClassic5G")
          ? "off"
          : validatePresetId(id);
    }
  }

  /**
   * The store caches nothing; every load reads the given preferences again.
   */
  public EqualizerStore(@NonNull SharedPreferences preferences) {
    this.preferences = preferences;
  }

  /**
   * Returns the shared fixed-size list itself; parseConfig compares the first four normalized
   * bands against it.
   */
  @NonNull
  public static List<Band> defaultBands() {
    return DEFAULT_BANDS;
  }

  @NonNull
  public Loaded loadState() {
    // The lock is static, so every instance shares it. seedIfEmpty and applyUpdate call this
    // while already holding it, which works because Java monitors are reentrant.
    synchronized (lock) {
      // A value of another type comes back from readPref as text that is not JSON, so it is
      // handled like damaged data.
      var raw = readPref("state_v2");
      // With nothing stored, initialized is false, revision is 0 and nothing is written. These
      // default settings match parseSettings and seedIfEmpty and must stay in step with them.
      if (raw == null)
        return new Loaded(new State(0, "off",
            EqConfig.Companion.getDefaultConfig(),
            Collections.emptyList(),
            Collections.emptyList(),
            new Settings("off", 0.0, true, false, false, false, true)), false, false);
      // A failed parse falls back first to backup_v2, then to the defaults, and either way
      // recovered is true, so the next applyUpdate rewrites both slots.
      try {
        return new Loaded(codec.parseState(raw), true, false);
      } catch (Exception ignored) {
        State backup;
        try {
          var backupRaw = readPref("backup_v2");
          backup = backupRaw == null
              ? null : codec.parseState(backupRaw);
        } catch (Exception ignoredBackup) {
          backup = null;
        }
        // A backup keeps its own revision, which callers must then pass to applyUpdate; the
        // default fallback has revision 0.
        return new Loaded(backup == null
                ? new State(0, "off",
                      EqConfig.Companion.getDefaultConfig(),
                      Collections.emptyList(),
                      Collections.emptyList(),
                      new Settings("off", 0.0, true, false, false, false, true))
                : backup, true, true);
      }
    }
  }

  /**
   * Writes an initial state at revision 1 only when state_v2 is absent; a stored or recovered
   * state is returned as it is and nothing is written.
   */
  @NonNull
  public Loaded seedIfEmpty(@NonNull EqConfig config, @NonNull String presetId)
      throws JSONException {
    synchronized (lock) {
      var loaded = loadState();
      if (loaded.initialized) return loaded;
      // The id is validated and the config normalized before anything is written, so a blank id
      // throws and leaves storage untouched.
      var state = new State(1,
          codec.validatePresetId(presetId),
          ParametricEqProcessor.Companion.normalize(config),
          Collections.emptyList(),
          Collections.emptyList(),
          new Settings("off", 0.0, true, false, false, false, true));
      var encoded = codec.serializeState(state);
      // Backups are written only when no EQ state exists yet.
      var writes = new LinkedHashMap<String, String>();
      writes.put("state_v2", encoded);
      writes.put("backup_v2", encoded);
      // This key holds the plain preset id, while the other three keys hold the same encoded
      // state.
      writes.put("legacy_preset_backup", presetId);
      writes.put("migration_backup_v2", encoded);
      // All four keys go into one commit, and saveEntries attempts a rollback if that commit
      // fails.
      saveEntries(writes);
      return new Loaded(state, true, false);
    }
  }

  /**
   * Null means the key is absent; a ClassCastException from a non-string value yields a marker
   * string instead, which parseState rejects because it is not JSON.
   */
  @Nullable
  private String readPref(String key) {
    try { return preferences.getString(key, null); }
    catch (ClassCastException ignored) { return "invalid storage type"; }
  }

  /**
   * Runs one named applyAction branch under the revision check; routeKey and routeName describe
   * the current output for the bind and unbind actions.
   */
  @NonNull
  public Loaded dispatchAction(@NonNull String action, @NonNull JSONObject data,
      long expectedRevision, @NonNull String routeKey, @NonNull String routeName)
      throws JSONException {
    return applyUpdate(expectedRevision,
        s -> applyAction(action, data, routeKey, routeName, s));
  }

  /**
   * Stores a config edit for the current route: into that route's profile when one is bound and
   * automatic profiles are on, otherwise into the global config.
   */
  @NonNull
  public Loaded setRouteConfig(@NonNull EqConfig config, @NonNull String presetId,
      long expectedRevision, @Nullable String routeKey) throws JSONException {
    return applyUpdate(expectedRevision,
        s -> applyRouteConfig(config, presetId, routeKey, s));
  }

  @NonNull
  private static State applyRouteConfig(@NonNull EqConfig config,
      @NonNull String presetId, @Nullable String routeKey, @NonNull State s) {
    // Both values are checked before any state is built, so an invalid id throws inside
    // applyUpdate and nothing is written.
    var normalized = ParametricEqProcessor.Companion.normalize(config);
    var normalizedPresetId = codec.validatePresetId(presetId);
    if (s.findProfile(routeKey) != null) {
      // Mask 47 replaces only the profiles; inside the list, mask 3 keeps key and name and
      // replaces the matching profile's presetId and config.
      return State.copy(s, 0, null, null, null,
          s.profiles.stream()
              .map(p -> Objects.equals(p.key, routeKey)
                  ? Profile.copy(p, null, null, normalizedPresetId, normalized, 3) : p)
              .collect(Collectors.toList()), null, 47);
    }
    // Mask 57 (1+8+0x10+0x20) replaces only presetId and config and leaves the profiles as they
    // were.
    return State.copy(s, 0, normalizedPresetId, normalized, null, null, null, 57);
  }

  @FunctionalInterface
  private interface StateTransform {
    /**
     * An exception from a transform propagates out of applyUpdate before saveEntries runs.
     */
    @NonNull State apply(@NonNull State state) throws JSONException;
  }

  /**
   * Under the lock, compares expectedRevision with the loaded revision, transforms, then commits
   * the old state as backup_v2 and the new one as state_v2. Example: loaded revision 4 and
   * expectedRevision 4, a changed state is stored as revision 5 with revision 4 in the backup.
   */
  @NonNull
  private Loaded applyUpdate(long expectedRevision, @NonNull StateTransform transform)
      throws JSONException {
    synchronized (lock) {
      // A stored state written by a newer schema is left untouched.
      Integer backupVersion;
      try {
        // Only the version field is read; text that is not JSON is left to loadState's recovery,
        // and a missing version counts as 2.
        var backupRaw = readPref("state_v2");
        backupVersion = backupRaw == null
            ? null : new JSONObject(backupRaw).optInt("version", 2);
      } catch (Exception ignoredCorruptBackup) { backupVersion = null; }
      if (backupVersion != null && backupVersion > 3)
          throw new IllegalArgumentException("Unsupported future EQ schema");
      var loaded = loadState();
      // A stale revision fails instead of overwriting a newer change; with nothing stored, the
      // expected revision must be 0.
      if (expectedRevision != loaded.state.revision)
        throw new IllegalArgumentException("eq_revision_conflict");
      var next = transform.apply(loaded.state);
      // An unchanged state needs no write unless it is missing or was recovered.
      if (Objects.equals(next, loaded.state) && loaded.initialized && !loaded.recovered)
        return loaded;
      // Checked only once a write is certain, so an unchanged update still succeeds at this limit.
      if (loaded.state.revision >= 9007199254740990L)
        throw new IllegalArgumentException("Invalid revision");
      // Mask 62 replaces only the revision.
      next = State.copy(next, loaded.state.revision + 1, null, null, null, null, null, 62);
      // Map.of has no fixed order, but both entries go into the same commit.
      var writes = new LinkedHashMap<String, String>(Map.of(
          "backup_v2",
          codec.serializeState(loaded.state),
          "state_v2",
          codec.serializeState(next)));
      if (loaded.recovered) {
        // Keep the damaged bytes before both slots are overwritten.
        var damaged = readPref("state_v2");
        // Keeps at most 2097152 characters of the damaged text, the same cap parseState applies.
        writes.put("damaged_state",
            damaged == null ? null : take(damaged, 2097152));
      }
      saveEntries(writes);
      return new Loaded(next, true, false);
    }
  }

  /**
   * Applies every entry through one editor and commits synchronously, removing the key for a null
   * value; if commit reports failure it writes back the earlier values and throws
   * IllegalStateException.
   */
  private void saveEntries(@NonNull Map<String, String> writes) {
    var previous = new LinkedHashMap<String, String>();
    // The snapshot is taken before editing so the rollback can restore each key, or remove one
    // that was absent.
    for (var key : writes.keySet()) previous.put(key, readPref(key));
    var editor = preferences.edit();
    for (var entry : writes.entrySet()) {
      if (entry.getValue() == null) editor.remove(entry.getKey());
      else editor.putString(entry.getKey(), entry.getValue());
    }
    if (!editor.commit()) {
      var rollback = preferences.edit();
      for (var entry : previous.entrySet()) {
        if (entry.getValue() == null) rollback.remove(entry.getKey());
        else rollback.putString(entry.getKey(), entry.getValue());
      }
      rollback.commit();
      throw new IllegalStateException("Could not save EQ");
    }
  }

  /**
   * Each branch keeps the revision bit set in its copy mask, because applyUpdate bumps the
   * revision afterwards; any exception aborts the whole update.
   */
  @NonNull
  private static State applyAction(@NonNull String action, @NonNull JSONObject data,
      @NonNull String routeKey, @NonNull String routeName, @NonNull State s)
      throws JSONException {
    switch (action) {
      case "bindOutput":
          // No profile can be bound to these two route keys.
          if (routeKey.equals("unknown") || routeKey.equals("cast"))
            throw new IllegalArgumentException("Output cannot be identified");
          // The route name is cut to 100 characters before trimming, so an overlong name is
          // shortened rather than rejected.
          var name = codec.normalizeName(take(routeName, 100));
          // The new profile copies what the route resolves to now: its existing profile while
          // automatic profiles are on, otherwise the global preset and config.
          var profile = new Profile(codec.validatePresetId(routeKey), name,
              s.resolvePresetId(routeKey), s.resolveConfig(routeKey));
          // An old profile with this key is dropped and the new one appended, so rebinding moves
          // it to the end and the 24-profile cap counts it once.
          var profiles = new ArrayList<>(s.profiles.stream()
              .filter(p -> !Objects.equals(p.key, routeKey)).collect(Collectors.toList()));
          profiles.add(profile);
          if (profiles.size() > 24)
            throw new IllegalArgumentException("Maximum 24 output profiles");
          return State.copy(s, 0, null, null, null, profiles, null, 47);
        case "unbindOutput":
          // The key comes from data and defaults to the current route; removing an unbound key
          // leaves the state equal, so an initialized, unrecovered store writes nothing.
          return State.copy(s, 0, null, null, null,
              s.profiles.stream().filter(
                  p -> !Objects.equals(p.key, data.optString("key", routeKey)))
                  .collect(Collectors.toList()), null, 47);
        case "deletePreset":
          var deleteId = data.getString("id");
          if (s.presets.stream().noneMatch(p -> Objects.equals(p.id, deleteId)))
            throw new IllegalArgumentException("Preset not found");
          var presets = s.presets.stream().filter(p -> !Objects.equals(p.id, deleteId))
              .collect(Collectors.toList());
          // Deleting the active preset keeps the current config but labels it 'custom'; mask 37
          // replaces presetId, presets and profiles.
          var activeId = Objects.equals(s.presetId, deleteId) ? "custom" : s.presetId;
          // Profiles that used the deleted preset keep their config and switch to 'custom'.
          var updatedProfiles = s.profiles.stream().map(p -> Objects.equals(p.presetId, deleteId)
              ? Profile.copy(p, null, null, "custom", null, 11) : p)
              .collect(Collectors.toList());
          return State.copy(s, 0, activeId, null, presets, updatedProfiles, null, 37);
        case "savePreset":
          var savedId = codec.validatePresetId(data.getString("id"));
          // Only 'user:' ids can be saved; any other id is refused as read-only.
          if (!savedId.startsWith("user:"))
            throw new IllegalArgumentException("Factory presets are read-only");
          // The config is parsed with strictSchema false, so legacy bands are dropped only when
          // the payload sets legacyColoration.
          var saved = new Preset(savedId,
              codec.normalizeName(data.getString("name")),
              codec.parseConfig(data.getJSONObject("config"), false),
              data.isNull("provenance") ? null :
                  take(data.getString("provenance"), 1000));
          // Replacing an existing user preset moves it to the end instead of
          // adding a second entry.
          var savedPresets = new ArrayList<>(
              s.presets.stream().filter(p -> !Objects.equals(p.id, savedId))
                  .collect(Collectors.toList()));
          savedPresets.add(saved);
          // Checked after replacement, so overwriting an existing preset while at 100 still
          // succeeds.
          if (savedPresets.size() > 100) throw new IllegalArgumentException("Maximum 100 saved presets");
          return State.copy(s, 0, null, null, savedPresets, null, null, 55);
        case "renamePreset":
          var renameId = data.getString("id");
          if (s.presets.stream().noneMatch(p -> Objects.equals(p.id, renameId)))
            throw new IllegalArgumentException("Preset not found");
          // The name is validated only after the preset is found; mask 13 then changes the name
          // and keeps id, config and provenance.
          var renamed = codec.normalizeName(data.getString("name"));
          var renamedPresets = s.presets.stream()
              .map(p -> Objects.equals(p.id, renameId) ? Preset.copy(p, null, renamed, null, null, 13) : p)
              .collect(Collectors.toList());
          return State.copy(s, 0, null, null, renamedPresets, null, null, 55);
        case "settings":
          // The whole settings object is replaced from data, so missing keys take the
          // parseSettings defaults rather than the current values.
          return State.copy(s, 0, null, null, null, null,
              codec.parseSettings(data.getJSONObject("settings")), 31);
        default: throw new IllegalArgumentException("Unknown EQ action");
    }
  }

  /** Returns at most the first {@code n} characters of {@code s}. */
  private static String take(String s, int n) {
    // Counts UTF-16 chars; a string of exactly n chars is returned as it is.
    return s.length() <= n ? s : s.substring(0, n);
  }

  private static boolean isWhitespaceChar(char ch) {
    // Also counts Unicode space separators such as the no-break space, which
    // Character.isWhitespace alone excludes.
    return Character.isWhitespace(ch) || Character.isSpaceChar(ch);
  }

  /**
   * An empty string counts as blank because the loop finds no non-whitespace char.
   */
  private static boolean isBlank(String s) {
    for (int i = 0; i < s.length(); i++) {
      if (!isWhitespaceChar(s.charAt(i))) return false;
    }
    return true;
  }

  /**
   * Unlike String.trim, strips every char that isWhitespaceChar accepts from both ends, so an
   * all-space string becomes empty.
   */
  private static String trimWhitespace(String s) {
    int start = 0;
    int end = s.length();
    while (start < end && isWhitespaceChar(s.charAt(start))) start++;
    while (end > start && isWhitespaceChar(s.charAt(end - 1))) end--;
    return s.substring(start, end);
  }

  /**
   * The four bands parseConfig treats as legacy coloration, in this order: a low shelf, two
   * peaking bands and a high shelf.
   */
  private static final List<Band> DEFAULT_BANDS = Arrays.asList(
      new Band(80f, 2f, 0.7f, FilterType.LOW_SHELF, null, false, null, 112, null),
      new Band(200f, -0.8f, 1.2f, FilterType.PEAKING, null, false, null, 112, null),
      new Band(1_500f, 1f, 1.2f, FilterType.PEAKING, null, false, null, 112, null),
      new Band(10_000f, -1.5f, 0.7f, FilterType.HIGH_SHELF, null, false, null, 112, null));

  /**
   * The single codec instance that every load, update and transform in the store uses.
   */
  public static final EqStateCodec codec = new EqStateCodec();
}
