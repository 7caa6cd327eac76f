/*
 * Runs a Media3 audio processor that filters PCM through a cascade of biquad bands, applies
 * preamp, automatic headroom, stereo mono/crossfeed/balance, a ramped per-track gain and a peak
 * limiter, then writes 16-bit or float output. setConfig and setBypassed validate and compile an
 * EqConfig into a PreparedEq, wrap it in a fresh ChannelState and publish it through pendingState.
 * queueInput picks that up on the audio thread and crossfades from the old state. setTrackGain
 * hands a TrackGain over through an AtomicReference the same way. onConfigure must run before
 * onFlush, which builds the first activeState, and each processed buffer refreshes the volatile
 * Status snapshot.
 */
package com.lanrelor.exoplayerradio;

import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class ParametricEqProcessor extends BaseAudioProcessor {
    /**
     * Shared validator; setConfig runs every incoming config through its normalize before anything
     * is prepared.
     */
    public static final ConfigValidator Companion = new ConfigValidator(null);
    /**
     * Limiter ceiling: 10^(-0.005) ≈ 0.98855 of full scale, so a frame peak of 1.0 is pulled down
     * to about 0.9886.
     */
    private static final double HEADROOM_SCALE = Math.pow(10.0d, (-0.5d) / 100.0d);
    /**
     * When true, onConfigure also accepts encodings 21 and 22 and always reports float output
     * (encoding 4); when false the output encoding equals the input encoding.
     */
    private final boolean floatMode;
    /**
     * Per-frame increment added to currentGain while a track-gain ramp runs; set in queueInput as
     * (target − current) / fadeLength.
     */
    private double gainStep;
    /**
     * Frames left in the current track-gain ramp; 0 means currentGain is settled on targetGain.
     */
    private int rampSamplesLeft;
    /**
     * Forces the limiter on in updateLimiter even when the config has it off; during a ramp it
     * holds the OR of the old and new TrackGain flags.
     */
    private boolean protect;
    /**
     * State whose output is heard; during a crossfade it is the incoming state and fadingState is
     * the outgoing one.
     */
    private ChannelState activeState;
    private ChannelState fadingState;
    /**
     * Frames of the current crossfade already written; compared against fadeLength to end the
     * fade.
     */
    private int fadeCounter;
    /**
     * Zero until the first onFlush; setConfig and setBypassed only build a pending ChannelState
     * once this is positive.
     */
    private volatile int sampleRate;
    /**
     * Compiled config for the format last accepted by onConfigure; onFlush turns it into
     * activeState.
     */
    private PreparedEq prepared;
    private volatile boolean bypassed;
    /**
     * Mask 7 sets all three defaults: 0 dB, reason "off", protect false.
     */
    private TrackGain trackGain = new TrackGain(0.0d, null, false, 7, null);
    /**
     * Length in frames of both the state crossfade and the track-gain ramp; onFlush sets it to
     * sampleRate / 50, at least 1.
     */
    private int fadeLength = 1;
    /**
     * Written by setTrackGain from any thread without locking and read once per buffer by
     * queueInput.
     */
    private final AtomicReference<TrackGain> pendingTrackGain = new AtomicReference<>(new TrackGain(0.0d, null, false, 7, null));
    private double currentGain = 1.0d;
    private double targetGain = 1.0d;
    /**
     * Latest ChannelState published by setConfig or setBypassed; queueInput swaps it in when it
     * differs from activeState by reference.
     */
    private final AtomicReference<ChannelState> pendingState = new AtomicReference<>(null);
    private volatile EqConfig config = EqConfig.Companion.getDefaultConfig();
    private int channelCount;
    /**
     * Count of non-finite input samples and filter outputs replaced by silence; onReset keeps it.
     */
    private long faults;
    /**
     * Mask 2047 has all eleven default bits set, so the initial snapshot is all zeros, an empty
     * band list and "off".
     */
    private volatile Status status = new Status(0, 0, 0, null, 0.0d, false, 0, false, 0.0d, null, 0, 2047, null);

    /**
     * Immutable EQ settings; value equality lets setConfig skip work when an equal config arrives.
     */
    public static final class EqConfig {

        public static final EqConfig.Companion Companion = new Companion(null);

        /**
         * Mask 250 sets defaults for every field except bands (bit 1) and enabled (bit 4), so the
         * default config has no bands and enabled is false.
         */
        private static final EqConfig defaultConfig = new EqConfig(Collections.<Band>emptyList(), 0.0f, false, false, false, 0.0f, false, 0.0f, 250, null);

        private final List<Band> bands;
        private final float preampDb;
        private final boolean enabled;
        private final boolean autoHeadroom;
        private final boolean limiterEnabled;
        private final float balance;
        private final boolean mono;
        private final float crossfeed;

        public final List<Band> getBands() {
            return this.bands;
        }

        public final float getPreampDb() {
            return this.preampDb;
        }

        public final boolean getEnabled() {
            return this.enabled;
        }

        public final boolean getAutoHeadroom() {
            return this.autoHeadroom;
        }

        public final boolean getLimiterEnabled() {
            return this.limiterEnabled;
        }

        public final float getBalance() {
            return this.balance;
        }

        public final boolean getMono() {
            return this.mono;
        }

        public final float getCrossfeed() {
            return this.crossfeed;
        }

        public EqConfig(List<Band> bands, float preampDb, boolean enabled, boolean autoHeadroom, boolean limiterEnabled, float balance, boolean mono, float crossfeed) {
            this.bands = bands;
            this.preampDb = preampDb;
            this.enabled = enabled;
            this.autoHeadroom = autoHeadroom;
            this.limiterEnabled = limiterEnabled;
            this.balance = balance;
            this.mono = mono;
            this.crossfeed = crossfeed;
        }

        /**
         * Each set bit replaces that argument with its default: preamp 0, enabled true, headroom,
         * limiter and mono false, balance and crossfeed 0; bands has no default.
         */
        public EqConfig(List<Band> bands, float preampDb, boolean enabled, boolean autoHeadroom, boolean limiterEnabled, float balance, boolean mono, float crossfeed, int mask, DefaultConstructorMarker marker) {
            this(bands, (mask & 2) != 0 ? 0.0f : preampDb, (mask & 4) != 0 ? true : enabled, (mask & 8) != 0 ? false : autoHeadroom, (mask & 16) != 0 ? false : limiterEnabled, (mask & 32) != 0 ? 0.0f : balance, (mask & 64) != 0 ? false : mono, (mask & 128) != 0 ? 0.0f : crossfeed);
        }

        public final EqConfig copy(List<Band> bands, float preampDb, boolean enabled, boolean autoHeadroom, boolean limiterEnabled, float balance, boolean mono, float crossfeed) {
            return new EqConfig(bands, preampDb, enabled, autoHeadroom, limiterEnabled, balance, mono, crossfeed);
        }

        /**
         * Each set bit keeps the existing field value instead of the argument, so a caller passes
         * a mask with the bits of the fields it is not changing.
         */
        public static EqConfig copy$default(EqConfig eqConfig, List<Band> bands, float preampDb, boolean enabled, boolean autoHeadroom, boolean limiterEnabled, float balance, boolean mono, float crossfeed, int mask, Object marker) {
            if ((mask & 1) != 0) {
                bands = eqConfig.bands;
            }
            if ((mask & 2) != 0) {
                preampDb = eqConfig.preampDb;
            }
            if ((mask & 4) != 0) {
                enabled = eqConfig.enabled;
            }
            if ((mask & 8) != 0) {
                autoHeadroom = eqConfig.autoHeadroom;
            }
            if ((mask & 16) != 0) {
                limiterEnabled = eqConfig.limiterEnabled;
            }
            if ((mask & 32) != 0) {
                balance = eqConfig.balance;
            }
            if ((mask & 64) != 0) {
                mono = eqConfig.mono;
            }
            if ((mask & 128) != 0) {
                crossfeed = eqConfig.crossfeed;
            }
            return eqConfig.copy(bands, preampDb, enabled, autoHeadroom, limiterEnabled, balance, mono, crossfeed);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof EqConfig)) {
                return false;
            }
            EqConfig eqConfig = (EqConfig) obj;
            // Float.compare treats NaN as equal to NaN but 0.0f and -0.0f as different, so a
            // sign-flipped zero balance counts as a change.
            return Intrinsics.areEqual(this.bands, eqConfig.bands) && Float.compare(this.preampDb, eqConfig.preampDb) == 0 && this.enabled == eqConfig.enabled && this.autoHeadroom == eqConfig.autoHeadroom && this.limiterEnabled == eqConfig.limiterEnabled && Float.compare(this.balance, eqConfig.balance) == 0 && this.mono == eqConfig.mono && Float.compare(this.crossfeed, eqConfig.crossfeed) == 0;
        }

        @Override
        public int hashCode() {
            return (((((((((((((this.bands.hashCode() * 31) + Float.hashCode(this.preampDb)) * 31) + Boolean.hashCode(this.enabled)) * 31) + Boolean.hashCode(this.autoHeadroom)) * 31) + Boolean.hashCode(this.limiterEnabled)) * 31) + Float.hashCode(this.balance)) * 31) + Boolean.hashCode(this.mono)) * 31) + Float.hashCode(this.crossfeed);
        }

        @Override
        public String toString() {
            return "EqConfig(bands=" + this.bands + ", preampDb=" + this.preampDb + ", enabled=" + this.enabled + ", autoHeadroom=" + this.autoHeadroom + ", limiterEnabled=" + this.limiterEnabled + ", balance=" + this.balance + ", mono=" + this.mono + ", crossfeed=" + this.crossfeed + ")";
        }

        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }

            public final EqConfig getDefaultConfig() {
                return EqConfig.defaultConfig;
            }
        }
    }

    /**
     * One filter band; normalize checks its ranges and channel and gives it a unique id before it
     * reaches prepare.
     */
    public static final class Band {
        private final float freqHz;
        private final float gainDb;
        private final float q;
        private final FilterType type;
        private final String id;
        private final boolean enabled;
        /**
         * Channel routing; normalize accepts only "all", "left" or "right", and prepare maps them
         * to masks 0, 1 and 2.
         */
        private final String channel;

        public final float getFreqHz() {
            return this.freqHz;
        }

        public final float getGainDb() {
            return this.gainDb;
        }

        public final float getQ() {
            return this.q;
        }

        public final FilterType getType() {
            return this.type;
        }

        public final boolean getEnabled() {
            return this.enabled;
        }

        public final String getId() {
            return this.id;
        }

        public final String getChannel() {
            return this.channel;
        }

        public Band(float freqHz, float gainDb, float q, FilterType type, String id, boolean enabled, String channel) {
            this.freqHz = freqHz;
            this.gainDb = gainDb;
            this.q = q;
            this.type = type;
            this.id = id;
            this.enabled = enabled;
            this.channel = channel;
        }

        /**
         * Mask bits 16, 32 and 64 default the id to empty, enabled to true and channel to "all";
         * frequency, gain, Q and type are always passed through.
         */
        public Band(float freqHz, float gainDb, float q, FilterType type, String id, boolean enabled, String channel, int mask, DefaultConstructorMarker marker) {
            this(freqHz, gainDb, q, type, (mask & 16) != 0 ? "" : id, (mask & 32) != 0 ? true : enabled, (mask & 64) != 0 ? "all" : channel);
        }

        public final Band copy(float freqHz, float gainDb, float q, FilterType type, String id, boolean enabled, String channel) {
            return new Band(freqHz, gainDb, q, type, id, enabled, channel);
        }

        public static Band copy$default(Band band, float freqHz, float gainDb, float q, FilterType type, String id, boolean enabled, String channel, int mask, Object marker) {
            if ((mask & 1) != 0) {
                freqHz = band.freqHz;
            }
            if ((mask & 2) != 0) {
                gainDb = band.gainDb;
            }
            if ((mask & 4) != 0) {
                q = band.q;
            }
            if ((mask & 8) != 0) {
                type = band.type;
            }
            if ((mask & 16) != 0) {
                id = band.id;
            }
            if ((mask & 32) != 0) {
                enabled = band.enabled;
            }
            if ((mask & 64) != 0) {
                channel = band.channel;
            }
            return band.copy(freqHz, gainDb, q, type, id, enabled, channel);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Band)) {
                return false;
            }
            Band band = (Band) obj;
            return Float.compare(this.freqHz, band.freqHz) == 0 && Float.compare(this.gainDb, band.gainDb) == 0 && Float.compare(this.q, band.q) == 0 && this.type == band.type && Intrinsics.areEqual(this.id, band.id) && this.enabled == band.enabled && Intrinsics.areEqual(this.channel, band.channel);
        }

        @Override
        public int hashCode() {
            return (((((((((((Float.hashCode(this.freqHz) * 31) + Float.hashCode(this.gainDb)) * 31) + Float.hashCode(this.q)) * 31) + this.type.hashCode()) * 31) + this.id.hashCode()) * 31) + Boolean.hashCode(this.enabled)) * 31) + this.channel.hashCode();
        }

        @Override
        public String toString() {
            return "Band(freqHz=" + this.freqHz + ", gainDb=" + this.gainDb + ", q=" + this.q + ", type=" + this.type + ", id=" + this.id + ", enabled=" + this.enabled + ", channel=" + this.channel + ")";
        }
    }

    /**
     * Read-only snapshot published through the volatile status field; updateStatus replaces it
     * with a new instance rather than changing it.
     */
    public static final class Status {
        private final int sampleRate;
        private final int inputEncoding;
        private final int outputEncoding;
        private final List<String> inactiveBands;
        private final double headroomDb;
        private final boolean applied;
        private final long faults;
        private final boolean stereoToolsInactive;
        private final double replayGainDb;
        private final String replayGainStatus;
        private final int channelCount;

        public final int getSampleRate() {
            return this.sampleRate;
        }

        public final int getInputEncoding() {
            return this.inputEncoding;
        }

        public final int getOutputEncoding() {
            return this.outputEncoding;
        }

        public final List<String> getInactiveBands() {
            return this.inactiveBands;
        }

        public final double getHeadroomDb() {
            return this.headroomDb;
        }

        public final boolean getApplied() {
            return this.applied;
        }

        public final long getFaults() {
            return this.faults;
        }

        public final boolean getStereoToolsInactive() {
            return this.stereoToolsInactive;
        }

        public final double getReplayGainDb() {
            return this.replayGainDb;
        }

        public final String getReplayGainStatus() {
            return this.replayGainStatus;
        }

        public final int getChannelCount() {
            return this.channelCount;
        }

        public Status(int sampleRate, int inputEncoding, int outputEncoding, List<String> inactiveBands, double headroomDb, boolean applied, long faults, boolean stereoToolsInactive, double replayGainDb, String replayGainStatus, int channelCount) {
            this.sampleRate = sampleRate;
            this.inputEncoding = inputEncoding;
            this.outputEncoding = outputEncoding;
            this.inactiveBands = inactiveBands;
            this.headroomDb = headroomDb;
            this.applied = applied;
            this.faults = faults;
            this.stereoToolsInactive = stereoToolsInactive;
            this.replayGainDb = replayGainDb;
            this.replayGainStatus = replayGainStatus;
            this.channelCount = channelCount;
        }

        public Status(int sampleRate, int inputEncoding, int outputEncoding, List<String> inactiveBands, double headroomDb, boolean applied, long faults, boolean stereoToolsInactive, double replayGainDb, String replayGainStatus, int channelCount, int mask, DefaultConstructorMarker marker) {
            // Mask bits 1 through 1024 map in order to the eleven fields; for example bit 64
            // defaults faults to 0 and bit 512 defaults the reason to "off".
            this((mask & 1) != 0 ? 0 : sampleRate, (mask & 2) != 0 ? 0 : inputEncoding, (mask & 4) != 0 ? 0 : outputEncoding, (mask & 8) != 0 ? Collections.<String>emptyList() : inactiveBands, (mask & 16) != 0 ? 0.0d : headroomDb, (mask & 32) != 0 ? false : applied, (mask & 64) != 0 ? 0L : faults, (mask & 128) != 0 ? false : stereoToolsInactive, (mask & 256) != 0 ? 0.0d : replayGainDb, (mask & 512) != 0 ? "off" : replayGainStatus, (mask & 1024) != 0 ? 0 : channelCount);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Status)) {
                return false;
            }
            Status status = (Status) obj;
            return this.sampleRate == status.sampleRate && this.inputEncoding == status.inputEncoding && this.outputEncoding == status.outputEncoding && Intrinsics.areEqual(this.inactiveBands, status.inactiveBands) && Double.compare(this.headroomDb, status.headroomDb) == 0 && this.applied == status.applied && this.faults == status.faults && this.stereoToolsInactive == status.stereoToolsInactive && Double.compare(this.replayGainDb, status.replayGainDb) == 0 && Intrinsics.areEqual(this.replayGainStatus, status.replayGainStatus) && this.channelCount == status.channelCount;
        }

        @Override
        public int hashCode() {
            return (((((((((((((((((((Integer.hashCode(this.sampleRate) * 31) + Integer.hashCode(this.inputEncoding)) * 31) + Integer.hashCode(this.outputEncoding)) * 31) + this.inactiveBands.hashCode()) * 31) + Double.hashCode(this.headroomDb)) * 31) + Boolean.hashCode(this.applied)) * 31) + Long.hashCode(this.faults)) * 31) + Boolean.hashCode(this.stereoToolsInactive)) * 31) + Double.hashCode(this.replayGainDb)) * 31) + this.replayGainStatus.hashCode()) * 31) + Integer.hashCode(this.channelCount);
        }

        @Override
        public String toString() {
            return "Status(sampleRate=" + this.sampleRate + ", inputEncoding=" + this.inputEncoding + ", outputEncoding=" + this.outputEncoding + ", inactiveBands=" + this.inactiveBands + ", headroomDb=" + this.headroomDb + ", applied=" + this.applied + ", faults=" + this.faults + ", stereoToolsInactive=" + this.stereoToolsInactive + ", replayGainDb=" + this.replayGainDb + ", replayGainStatus=" + this.replayGainStatus + ", channelCount=" + this.channelCount + ")";
        }
    }

    /**
     * Requested per-track gain in dB with a label shown in Status and a flag that forces the
     * limiter on.
     */
    private static final class TrackGain {
        private final double db;
        private final String reason;
        private final boolean protect;

        public final double getDb() {
            return this.db;
        }

        public final boolean getProtect() {
            return this.protect;
        }

        public final String getReason() {
            return this.reason;
        }

        public TrackGain(double db, String reason, boolean protect) {
            this.db = db;
            this.reason = reason;
            this.protect = protect;
        }

        public TrackGain(double db, String reason, boolean protect, int mask, DefaultConstructorMarker marker) {
            // Mask bits 1, 2 and 4 default db to 0, reason to "off" and protect to false.
            this((mask & 1) != 0 ? 0.0d : db, (mask & 2) != 0 ? "off" : reason, (mask & 4) != 0 ? false : protect);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof TrackGain)) {
                return false;
            }
            TrackGain trackGain = (TrackGain) obj;
            return Double.compare(this.db, trackGain.db) == 0 && Intrinsics.areEqual(this.reason, trackGain.reason) && this.protect == trackGain.protect;
        }

        @Override
        public int hashCode() {
            return (((Double.hashCode(this.db) * 31) + this.reason.hashCode()) * 31) + Boolean.hashCode(this.protect);
        }

        @Override
        public String toString() {
            return "TrackGain(db=" + this.db + ", reason=" + this.reason + ", protect=" + this.protect + ")";
        }
    }

    /**
     * Stateless validator reached as ParametricEqProcessor.Companion.
     */
    public static final class ConfigValidator {
        private ConfigValidator() {
        }

        public ConfigValidator(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Throws IllegalArgumentException on the first value out of range, so a config is either
         * returned whole with its ids filled in or rejected.
         */
        public final EqConfig normalize(EqConfig config) {
            if (config.getBands().size() > 64) {
                throw new IllegalArgumentException("Too many EQ bands");
            }
            // Any comparison with NaN is false, so the negated form rejects NaN and infinities
            // along with values outside −60..12 dB.
            if (!(Math.abs(config.getPreampDb()) <= Float.MAX_VALUE) || config.getPreampDb() < -60.0f || config.getPreampDb() > 12.0f) {
                throw new IllegalArgumentException("Invalid preamp");
            }
            if (!(Math.abs(config.getBalance()) <= Float.MAX_VALUE) || config.getBalance() < -1.0f || config.getBalance() > 1.0f) {
                throw new IllegalArgumentException("Invalid balance");
            }
            if (!(Math.abs(config.getCrossfeed()) <= Float.MAX_VALUE) || config.getCrossfeed() < 0.0f || config.getCrossfeed() > 0.5f) {
                throw new IllegalArgumentException("Invalid crossfeed");
            }
            Set<String> ids = new LinkedHashSet<>();
            List<Band> bands = config.getBands();
            ArrayList<Band> sanitized = new ArrayList<>(bands.size());
            int index = 0;
            for (Band band : bands) {
                // Bands must lie in 5..96000 Hz, −24..24 dB and Q 0.1..20; frequencies above the
                // stream's limit are not rejected here but skipped later by prepare.
                if (!(Math.abs(band.getFreqHz()) <= Float.MAX_VALUE) || band.getFreqHz() < 5.0f || band.getFreqHz() > 96000.0f) {
                    throw new IllegalArgumentException("Invalid frequency");
                }
                if (!(Math.abs(band.getGainDb()) <= Float.MAX_VALUE) || band.getGainDb() < -24.0f || band.getGainDb() > 24.0f) {
                    throw new IllegalArgumentException("Invalid gain");
                }
                if (!(Math.abs(band.getQ()) <= Float.MAX_VALUE) || band.getQ() < 0.1f || band.getQ() > 20.0f) {
                    throw new IllegalArgumentException("Invalid Q");
                }
                if (!Arrays.asList("all", "left", "right").contains(band.getChannel())) {
                    throw new IllegalArgumentException("Invalid channel");
                }
                String id = band.getId();
                // The generated id uses the band's list position, so the third band becomes
                // "band-2"; an explicit id of that value elsewhere makes the set reject the
                // duplicate.
                if (id.length() == 0) {
                    id = "band-" + index;
                }
                // LinkedHashSet.add returns false for an id already seen, which rejects duplicates
                // as well as ids longer than 80 characters.
                if (id.length() > 80 || !ids.add(id)) {
                    throw new IllegalArgumentException("Invalid or duplicate band id");
                }
                // Only the id is replaced.
                sanitized.add(Band.copy$default(band, 0.0f, 0.0f, 0.0f, null, id, false, null, 111, null));
                index++;
            }
            // Only the band list is replaced.
            return EqConfig.copy$default(config, sanitized, 0.0f, false, false, false, 0.0f, false, 0.0f, 254, null);
        }
    }

    /**
     * Running state for one PreparedEq: filter memories, the current frame, limiter gain and
     * crossfeed smoothing levels; a crossfade runs two of these side by side.
     */
    private static final class ChannelState {
        private final PreparedEq prepared;
        private final double smoothingCoeff;
        private final double[] samples;
        private final double[][][] filterState;
        private double leftLevel;
        private double gain;
        private final double releaseCoeff;
        private double rightLevel;

        public final PreparedEq getPrepared() {
            return this.prepared;
        }

        public ChannelState(PreparedEq prepared) {
            this.prepared = prepared;
            int channels = prepared.getChannels();
            // Every channel gets four history slots for every filter, even for filters masked to
            // the other channel.
            double[][][] state = new double[channels][][];
            for (int channel = 0; channel < channels; channel++) {
                int filterCount = this.prepared.getCoeffs().length;
                double[][] channelFilters = new double[filterCount][];
                for (int filter = 0; filter < filterCount; filter++) {
                    channelFilters[filter] = new double[4];
                }
                state[channel] = channelFilters;
            }
            this.filterState = state;
            this.samples = new double[this.prepared.getChannels()];
            this.gain = 1.0d;
            // Release multiplier with a 0.08 s time constant; at 48000 Hz it is exp(−1/3840) ≈
            // 0.99974 per frame.
            this.releaseCoeff = Math.exp(-1.0d / (this.prepared.getSampleRate() * 0.08d));
            // One-pole smoothing factor for the crossfeed levels; it depends on the sample rate so
            // the smoothing behaves alike at every rate.
            this.smoothingCoeff = 1.0d - Math.exp(-4398.22971502571d / this.prepared.getSampleRate());
        }

        /**
         * Called after a non-finite filter output so the cascade restarts from silence instead of
         * feeding NaN forward.
         */
        public final void clearFilters() {
            for (double[][] channelFilters : this.filterState) {
                for (double[] filter : channelFilters) {
                    Arrays.fill(filter, 0.0d);
                }
            }
        }

        public final double[] getSamples() {
            return this.samples;
        }

        // Peak limiter: instant attack towards HEADROOM_SCALE, exponential release.
        public final void updateLimiter(double peak, boolean protect) {
            // Taking the smaller of the instant target and the released gain gives instant attack
            // and slow recovery. Example: peak 1.5 gives 0.98855 / 1.5 ≈ 0.659; if the next peak
            // is 0.5 the gain only rises to 1 − 0.341 × 0.99974 ≈ 0.6591.
            if ((this.prepared.getConfig().getEnabled() && this.prepared.getConfig().getLimiterEnabled()) || protect) {
                this.gain = Math.min(peak > ParametricEqProcessor.HEADROOM_SCALE ? ParametricEqProcessor.HEADROOM_SCALE / peak : 1.0d, 1.0d - ((1.0d - this.gain) * this.releaseCoeff));
                return;
            }
            // With the limiter off and protect false, gain jumps straight back to 1.
            this.gain = 1.0d;
        }

        public final double getLimitedSample(int channel) {
            return this.samples[channel] * this.gain;
        }

        /**
         * Runs the sample through each filter in order as a direct-form-I biquad; a filter is used
         * when its mask is 0 or equals channel + 1, so mask 1 hits channel 0 and mask 2 hits
         * channel 1.
         */
        public final double applyFilters(double input, int channel) {
            if (this.prepared.getIdentity()) {
                return input;
            }
            double value = input;
            int length = this.prepared.getCoeffs().length;
            for (int filter = 0; filter < length; filter++) {
                if (this.prepared.getMasks()[filter] == 0 || this.prepared.getMasks()[filter] == channel + 1) {
                    double[] coeffs = this.prepared.getCoeffs()[filter];
                    // state: x[n-1], x[n-2], y[n-1], y[n-2]
                    double[] state = this.filterState[channel][filter];
                    double output = (((coeffs[0] * value) + (coeffs[1] * state[0]) + (coeffs[2] * state[1])) - (coeffs[3] * state[2])) - (coeffs[4] * state[3]);
                    state[1] = state[0];
                    state[0] = value;
                    state[3] = state[2];
                    state[2] = output;
                    value = output;
                }
            }
            // The preamp-and-headroom gain is applied once after the cascade, also when there are
            // no filters but the state is not an identity.
            return value * this.prepared.getGain();
        }

        /**
         * Mixes the current frame in place, in the order mono, crossfeed, balance; frames that are
         * not stereo are left untouched.
         */
        public final void applyCrossfeed() {
            if (this.prepared.getChannels() != 2) {
                return;
            }
            EqConfig config = this.prepared.getConfig();
            if (config.getMono()) {
                // Mono replaces both channels with their average.
                this.samples[0] = this.samples[1] = 0.5d * (this.samples[0] + this.samples[1]);
            }
            if (config.getCrossfeed() > 0.0f) {
                // Each level is a low-passed copy of its channel; the smoothed opposite channel is
                // added and the sum divided by 1 + crossfeed. With crossfeed 0.5 and a steady L=1,
                // R=0 the output tends to L≈0.667, R≈0.333.
                this.leftLevel += this.smoothingCoeff * (this.samples[0] - this.leftLevel);
                this.rightLevel += this.smoothingCoeff * (this.samples[1] - this.rightLevel);
                double crossfeed = config.getCrossfeed();
                this.samples[0] = (this.samples[0] + (this.rightLevel * crossfeed)) / (1 + crossfeed);
                this.samples[1] = (this.samples[1] + (crossfeed * this.leftLevel)) / (1 + crossfeed);
            }
            // Positive balance attenuates the left channel and any other value scales the right
            // one by balance + 1; balance 0 therefore multiplies the right by exactly 1. For
            // example 0.25 scales left by 0.75 and −0.25 scales right by 0.75.
            if (config.getBalance() > 0.0f) {
                double[] samples = this.samples;
                samples[0] = samples[0] * (1.0d - config.getBalance());
            } else {
                double[] samples = this.samples;
                samples[1] = samples[1] * (config.getBalance() + 1.0d);
            }
        }
    }

    /**
     * Compiled EqConfig for one sample rate and channel count: filter coefficients, channel masks,
     * overall gain and headroom, skipped band ids and an identity flag.
     */
    private static final class PreparedEq {
        private final EqConfig config;
        private final int sampleRate;
        private final int channels;
        private final double[][] coeffs;
        /**
         * Parallel to coeffs: entry i routes filter i to both channels (0), left (1) or right (2).
         */
        private final int[] masks;
        private final double gain;
        private final double headroom;
        private final List<String> inactive;
        /**
         * True when processing would leave samples unchanged, which lets queueInput copy bytes
         * straight through.
         */
        private final boolean identity;

        public final EqConfig getConfig() {
            return this.config;
        }

        public final int getSampleRate() {
            return this.sampleRate;
        }

        public final int getChannels() {
            return this.channels;
        }

        public final double[][] getCoeffs() {
            return this.coeffs;
        }

        public final int[] getMasks() {
            return this.masks;
        }

        public final double getGain() {
            return this.gain;
        }

        public final double getHeadroom() {
            return this.headroom;
        }

        public final List<String> getInactive() {
            return this.inactive;
        }

        public final boolean getIdentity() {
            return this.identity;
        }

        public PreparedEq(EqConfig config, int sampleRate, int channels, double[][] coeffs, int[] masks, double gain, double headroom, List<String> inactive, boolean identity) {
            this.config = config;
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.coeffs = coeffs;
            this.masks = masks;
            this.gain = gain;
            this.headroom = headroom;
            this.inactive = inactive;
            this.identity = identity;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof PreparedEq)) {
                return false;
            }
            PreparedEq preparedEq = (PreparedEq) obj;
            // Intrinsics.areEqual falls back to equals, which compares the coefficient and mask
            // arrays by reference, not by content.
            return Intrinsics.areEqual(this.config, preparedEq.config) && this.sampleRate == preparedEq.sampleRate && this.channels == preparedEq.channels && Intrinsics.areEqual(this.coeffs, preparedEq.coeffs) && Intrinsics.areEqual(this.masks, preparedEq.masks) && Double.compare(this.gain, preparedEq.gain) == 0 && Double.compare(this.headroom, preparedEq.headroom) == 0 && Intrinsics.areEqual(this.inactive, preparedEq.inactive) && this.identity == preparedEq.identity;
        }

        @Override
        public int hashCode() {
            return (((((((((((((((this.config.hashCode() * 31) + Integer.hashCode(this.sampleRate)) * 31) + Integer.hashCode(this.channels)) * 31) + Arrays.hashCode(this.coeffs)) * 31) + Arrays.hashCode(this.masks)) * 31) + Double.hashCode(this.gain)) * 31) + Double.hashCode(this.headroom)) * 31) + this.inactive.hashCode()) * 31) + Boolean.hashCode(this.identity);
        }

        @Override
        public String toString() {
            return "Prepared(config=" + this.config + ", sampleRate=" + this.sampleRate + ", channels=" + this.channels + ", coeffs=" + Arrays.toString(this.coeffs) + ", masks=" + Arrays.toString(this.masks) + ", gain=" + this.gain + ", headroom=" + this.headroom + ", inactive=" + this.inactive + ", identity=" + this.identity + ")";
        }
    }

    /**
     * Shapes handled by computeCoefficients.
     */
    public enum FilterType {
        LOW_SHELF,
        PEAKING,
        HIGH_SHELF
    }

    public ParametricEqProcessor(boolean floatMode) {
        this.floatMode = floatMode;
    }

    /**
     * Mask bit 1 defaults floatMode to false.
     */
    public ParametricEqProcessor(boolean floatMode, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? false : floatMode);
    }

    public final Status getStatus() {
        return this.status;
    }

    @Override
    protected synchronized AudioProcessor.AudioFormat onConfigure(AudioProcessor.AudioFormat inputAudioFormat) throws AudioProcessor.UnhandledAudioFormatException {
        int encoding = inputAudioFormat.encoding;
        if ((encoding == 2 || encoding == 4 || (this.floatMode && (encoding == 21 || encoding == 22))) && 8000 <= inputAudioFormat.sampleRate && inputAudioFormat.sampleRate < 384001 && 1 <= inputAudioFormat.channelCount && inputAudioFormat.channelCount < 9) {
            // Only the compiled form is stored; the running ChannelState is built later in
            // onFlush.
            this.prepared = prepare(this.config, inputAudioFormat.sampleRate, inputAudioFormat.channelCount, this.bypassed);
            return new AudioProcessor.AudioFormat(inputAudioFormat.sampleRate, inputAudioFormat.channelCount, this.floatMode ? 4 : encoding);
        }
        throw new AudioProcessor.UnhandledAudioFormatException(inputAudioFormat);
    }

    @Override
    protected synchronized void onFlush() {
        PreparedEq preparedEq;
        PreparedEq preparedEq2;
        this.activeState = this.prepared != null ? new ChannelState(this.prepared) : null;
        ChannelState channelState = this.activeState;
        this.sampleRate = (channelState == null || (preparedEq2 = channelState.getPrepared()) == null) ? 0 : preparedEq2.getSampleRate();
        ChannelState channelState2 = this.activeState;
        this.channelCount = (channelState2 == null || (preparedEq = channelState2.getPrepared()) == null) ? 0 : preparedEq.getChannels();
        // Publishing the new state as pending means queueInput sees no change and starts no
        // crossfade.
        this.pendingState.set(this.activeState);
        this.fadingState = null;
        this.fadeCounter = 0;
        // The fade lasts 20 ms: 48000 / 50 = 960 frames; the floor of 1 keeps later divisions by
        // fadeLength valid when sampleRate is 0.
        this.fadeLength = Math.max(1, this.sampleRate / 50);
        this.trackGain = this.pendingTrackGain.get();
        this.currentGain = Math.pow(10.0d, this.trackGain.getDb() / 20.0d);
        this.targetGain = this.currentGain;
        this.rampSamplesLeft = 0;
        this.protect = this.trackGain.getProtect();
        updateStatus();
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        if (inputBuffer.hasRemaining()) {
            ChannelState pending = this.pendingState.get();
            // A new state is taken only when no fade is running, so a change that arrives mid-fade
            // waits; if several arrive, only the latest published one is used.
            if (this.fadingState == null && pending != null && this.activeState != pending) {
                this.fadingState = this.activeState;
                this.activeState = pending;
                this.fadeCounter = 0;
            }
            ChannelState active = this.activeState;
            // Before the first flush there is no state, so nothing is read or written for this
            // buffer.
            if (active == null) {
                return;
            }
            TrackGain trackGain = this.pendingTrackGain.get();
            if (!Intrinsics.areEqual(trackGain, this.trackGain)) {
                // Limiting stays forced for the whole ramp if either the old or the new gain asked
                // for it.
                this.protect = this.trackGain.getProtect() || trackGain.getProtect();
                this.trackGain = trackGain;
                this.targetGain = Math.pow(10.0d, trackGain.getDb() / 20.0d);
                this.rampSamplesLeft = this.fadeLength;
                // Example: current 1.0 and +6 dB gives a target of 10^(6/20) ≈ 1.995; over 960
                // frames the step is ≈ 0.001037 per frame.
                this.gainStep = (this.targetGain - this.currentGain) / this.rampSamplesLeft;
            }
            // Encoding 2 is read as 2-byte shorts, 21 as 3 packed bytes, and 4 and 22 as 4-byte
            // values.
            int inputEncoding = this.inputAudioFormat.encoding;
            int bytesPerSample;
            if (inputEncoding == 2) {
                bytesPerSample = 2;
            } else if (inputEncoding == 21) {
                bytesPerSample = 3;
            } else {
                bytesPerSample = 4;
            }
            // The buffer must hold whole frames; stereo 16-bit input, for instance, needs a
            // multiple of 4 bytes.
            if (inputBuffer.remaining() % (this.channelCount * bytesPerSample) != 0) {
                throw new IllegalArgumentException("Unaligned PCM frame");
            }
            int sampleCount = inputBuffer.remaining() / bytesPerSample;
            int channels = this.channelCount;
            int frameCount = sampleCount / channels;
            // Output samples are 4-byte floats only when the output encoding is 4, otherwise
            // 16-bit shorts.
            int outputBytesPerSample = this.outputAudioFormat.encoding == 4 ? 4 : 2;
            // Both buffers are read and written little-endian.
            ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
            ByteBuffer output = replaceOutputBuffer(channels * frameCount * outputBytesPerSample).order(byteOrder);
            inputBuffer.order(byteOrder);
            // Nothing to process: copy the input through unchanged.
            if (active.getPrepared().getIdentity() && this.fadingState == null && this.rampSamplesLeft == 0 && this.currentGain == 1.0d && !this.trackGain.getProtect() && this.inputAudioFormat.encoding == this.outputAudioFormat.encoding) {
                // put copies every remaining input byte, which also moves the input position to
                // its limit so the whole buffer counts as consumed.
                output.put(inputBuffer);
                ((Buffer) output).flip();
                updateStatus();
                return;
            }
            for (int frame = 0; frame < frameCount; frame++) {
                ChannelState fading = this.fadingState;
                // The incoming state's weight rises linearly and reaches exactly 1 on the last
                // fade frame; with fadeLength 960 it goes 1/960, 2/960, …, 960/960.
                final double weight = fading != null ? (double) (this.fadeCounter + 1) / this.fadeLength : 1.0d;
                int ramp = this.rampSamplesLeft;
                // The ramp advances once per frame, not per sample, so every channel of a frame
                // gets the same gain.
                if (ramp > 0) {
                    this.currentGain += this.gainStep;
                    ramp--;
                    this.rampSamplesLeft = ramp;
                    if (ramp == 0) {
                        // Snapping to the target removes rounding drift left by the repeated
                        // additions; only now does protect fall back to the new TrackGain's own
                        // flag.
                        this.currentGain = this.targetGain;
                        this.protect = this.trackGain.getProtect();
                    }
                }
                int frameChannels = this.channelCount;
                for (int channel = 0; channel < frameChannels; channel++) {
                    int encoding = this.inputAudioFormat.encoding;
                    double sample;
                    if (encoding == 2) {
                        // Division by 32768 maps 16-bit values onto [−1, 1).
                        sample = inputBuffer.getShort() / 32768.0d;
                    } else if (encoding == 21) {
                        // 24-bit little-endian, sign taken from the top byte.
                        sample = (inputBuffer.get() & 0xff | (inputBuffer.get() & 0xff) << 8 | inputBuffer.get() << 16) / 8388608.0d;
                    } else if (encoding == 22) {
                        // Division by 2^31 maps 32-bit values onto [−1, 1).
                        sample = inputBuffer.getInt() / 2.147483648E9d;
                    } else {
                        sample = inputBuffer.getFloat();
                    }
                    // NaN or infinite input is counted as a fault and replaced with silence before
                    // it reaches any filter.
                    if (!(Math.abs(sample) <= Double.MAX_VALUE)) {
                        this.faults++;
                        sample = 0.0d;
                    }
                    // Both states get the same input so the outgoing state's filter history stays
                    // current for the length of the fade.
                    double filtered = active.applyFilters(sample, channel);
                    double fadingFiltered = fading != null ? fading.applyFilters(sample, channel) : 0.0d;
                    double value = 0.0d;
                    // If either output is non-finite, both cascades are cleared and both
                    // contributions for this channel become 0, so one blown filter silences only a
                    // sample rather than the rest of the stream.
                    if (Math.abs(filtered) <= Double.MAX_VALUE && Math.abs(fadingFiltered) <= Double.MAX_VALUE) {
                        value = filtered;
                    } else {
                        active.clearFilters();
                        if (fading != null) {
                            fading.clearFilters();
                        }
                        this.faults++;
                        fadingFiltered = 0.0d;
                    }
                    active.getSamples()[channel] = value;
                    if (fading != null) {
                        fading.getSamples()[channel] = fadingFiltered;
                    }
                }
                // Stereo mixing runs only after every channel of the frame has been filtered,
                // because it reads both channels.
                active.applyCrossfeed();
                if (fading != null) {
                    fading.applyCrossfeed();
                }
                int gainChannels = this.channelCount;
                double peak = 0.0d;
                double fadingPeak = 0.0d;
                for (int channel = 0; channel < gainChannels; channel++) {
                    // Track gain is applied before the peak is measured, so the limiter reacts to
                    // the level actually sent out.
                    active.getSamples()[channel] = active.getSamples()[channel] * this.currentGain;
                    peak = Math.max(peak, Math.abs(active.getSamples()[channel]));
                    if (fading != null) {
                        fading.getSamples()[channel] = fading.getSamples()[channel] * this.currentGain;
                        fadingPeak = Math.max(fadingPeak, Math.abs(fading.getSamples()[channel]));
                    }
                }
                // Each state keeps its own limiter gain, so the outgoing state's limiting
                // continues smoothly during the fade.
                active.updateLimiter(peak, this.protect);
                if (fading != null) {
                    fading.updateLimiter(fadingPeak, this.protect);
                }
                int outputChannels = this.channelCount;
                for (int channel = 0; channel < outputChannels; channel++) {
                    // Linear crossfade between the two limited outputs, using the same weight for
                    // every channel of the frame.
                    double limitedSample = fading == null ? active.getLimitedSample(channel) : (fading.getLimitedSample(channel) * (1.0d - weight)) + (active.getLimitedSample(channel) * weight);
                    if (outputBytesPerSample == 4) {
                        // Float output is clamped only to the finite float range, so values above
                        // 1.0 are kept.
                        output.putFloat((float) RangesKt.coerceIn(limitedSample, -3.4028234663852886E38d, 3.4028234663852886E38d));
                    } else {
                        // 16-bit output clamps to [−1, 32767/32768] before scaling, so 1.2 becomes
                        // 32767 and −1.0 becomes −32768.
                        output.putShort((short) MathKt.roundToInt(RangesKt.coerceIn(limitedSample, -1.0d, 0.999969482421875d) * 32768.0d));
                    }
                }
                if (fading != null) {
                    this.fadeCounter++;
                    // When the counter reaches fadeLength the old state is dropped, and the next
                    // buffer may pick up a newer pending state.
                    if (this.fadeCounter >= this.fadeLength) {
                        this.fadingState = null;
                    }
                }
            }
            ((Buffer) output).flip();
            // Refreshes the snapshot so fault counts and gain changes from this buffer become
            // visible.
            updateStatus();
        }
    }

    @Override
    protected synchronized void onReset() {
        this.prepared = null;
        this.activeState = null;
        this.fadingState = null;
        this.pendingState.set(null);
        this.sampleRate = 0;
        this.channelCount = 0;
        // Mask 1983 sets every default bit except 64, so the current fault count is carried into
        // the reset snapshot.
        this.status = new Status(0, 0, 0, null, 0.0d, false, this.faults, false, 0.0d, null, 0, 1983, null);
    }

    /**
     * Evaluates the cascade's magnitude response in dB at one frequency by putting z = e^{jω} into
     * numerator b0 + b1·z⁻¹ + b2·z⁻² and denominator 1 + a1·z⁻¹ + a2·z⁻². Because the filters are
     * in series, their dB values simply add.
     */
    private final double responseDb(double[][] coeffs, double freq, int sampleRate) {
        double omega = freq * 6.283185307179586d / sampleRate;
        double cos = Math.cos(omega);
        double sin = Math.sin(omega);
        double cos2 = Math.cos(2 * omega);
        double sin2 = Math.sin(2 * omega);
        double total = 0.0d;
        for (double[] filter : coeffs) {
            double numeratorRe = filter[0] + (filter[1] * cos) + (filter[2] * cos2);
            double numeratorIm = ((-filter[1]) * sin) - (filter[2] * sin2);
            double denominatorRe = 1 + (filter[3] * cos) + (filter[4] * cos2);
            double denominatorIm = ((-filter[3]) * sin) - (filter[4] * sin2);
            total += 10 * Math.log10(((numeratorRe * numeratorRe) + (numeratorIm * numeratorIm)) / ((denominatorRe * denominatorRe) + (denominatorIm * denominatorIm)));
        }
        return total;
    }

    /**
     * Worst case of the left and right cascades at one frequency, used by the auto-headroom
     * search.
     */
    private static double maxResponseDb(ParametricEqProcessor processor, double[][] leftCoeffs, int sampleRate, double[][] rightCoeffs, double freq) {
        return Math.max(processor.responseDb(leftCoeffs, freq, sampleRate), processor.responseDb(rightCoeffs, freq, sampleRate));
    }

    // Returns biquad coefficients normalized by a0: b0, b1, b2, a1, a2.
    private final double[] computeCoefficients(Band band, int sampleRate) {
        // Square root of the linear gain, 10^(gain/40); +6 dB gives ≈ 1.413, and 0 dB gives 1,
        // which makes every shape a pass-through.
        double amplitude = Math.pow(10.0d, band.getGainDb() / 40.0d);
        // Normalized angular frequency in radians per sample; 1000 Hz at 48000 Hz gives ≈ 0.1309.
        double omega = band.getFreqHz() * 6.283185307179586d / sampleRate;
        double cos = Math.cos(omega);
        // Q is floored at 0.1, the same minimum that normalize enforces.
        double alpha = Math.sin(omega) / (Math.max(0.1d, band.getQ()) * 2.0d);
        double b0;
        double b1;
        double b2;
        double a0;
        double a1;
        double a2;
        switch (band.getType()) {
            case PEAKING: {
                double alphaTimesAmplitude = alpha * amplitude;
                b0 = alphaTimesAmplitude + 1.0d;
                b1 = -2.0d * cos;
                double alphaOverAmplitude = alpha / amplitude;
                a0 = alphaOverAmplitude + 1.0d;
                a2 = 1.0d - alphaOverAmplitude;
                b2 = 1.0d - alphaTimesAmplitude;
                // A peaking filter shares a1 with b1; with amplitude 1 its numerator equals its
                // denominator, so a 0 dB band passes audio unchanged.
                a1 = b1;
                break;
            }
            case LOW_SHELF: {
                // Both shelves use 2·√A·alpha as their slope term; the high shelf mirrors the low
                // shelf by swapping the sum and difference terms and the signs of the cos terms.
                double shelfAlpha = Math.sqrt(amplitude) * 2.0d * alpha;
                double plusOne = amplitude + 1.0d;
                double minusOne = amplitude - 1.0d;
                double minusOneCos = minusOne * cos;
                double diff = plusOne - minusOneCos;
                b0 = (diff + shelfAlpha) * amplitude;
                double plusOneCos = cos * plusOne;
                b2 = amplitude * (diff - shelfAlpha);
                double sum = plusOne + minusOneCos;
                a0 = sum + shelfAlpha;
                a1 = (minusOne + plusOneCos) * -2.0d;
                a2 = sum - shelfAlpha;
                b1 = 2.0d * amplitude * (minusOne - plusOneCos);
                break;
            }
            case HIGH_SHELF: {
                double shelfAlpha = Math.sqrt(amplitude) * 2.0d * alpha;
                double plusOne = amplitude + 1.0d;
                double minusOne = amplitude - 1.0d;
                double minusOneCos = minusOne * cos;
                double sum = plusOne + minusOneCos;
                b0 = (sum + shelfAlpha) * amplitude;
                double plusOneCos = cos * plusOne;
                b1 = -2.0d * amplitude * (minusOne + plusOneCos);
                b2 = amplitude * (sum - shelfAlpha);
                double diff = plusOne - minusOneCos;
                a0 = diff + shelfAlpha;
                a1 = (minusOne - plusOneCos) * 2.0d;
                a2 = diff - shelfAlpha;
                break;
            }
            default:
                // All three enum values are handled above, so this branch only matters if a new
                // FilterType is added without a case here.
                throw new NoWhenBranchMatchedException();
        }
        // Dividing by a0 makes the leading denominator term 1, which is the form both applyFilters
        // and responseDb expect.
        return new double[]{b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0};
    }

    /**
     * Compiles a config for one format: picks the usable bands, computes and checks coefficients,
     * sizes the headroom and decides whether processing is an identity. Throws
     * IllegalArgumentException for unstable filters, leaving callers' fields untouched.
     */
    private final PreparedEq prepare(EqConfig config, int sampleRate, int channels, boolean bypassed) {
        // A disabled or bypassed config uses no bands and unity gain, but stereo mixing can still
        // apply.
        boolean active = config.getEnabled() && !bypassed;
        List<Band> bands = config.getBands();
        List<Band> usable;
        if (active) {
            usable = new ArrayList<>();
            for (Band band : bands) {
                // A band is used if enabled, below 0.49 × the sample rate (23520 Hz at 48000 Hz),
                // and either the stream is stereo or the band targets "all".
                if (band.getEnabled() && band.getFreqHz() < sampleRate * 0.49d && (channels == 2 || Intrinsics.areEqual(band.getChannel(), "all"))) {
                    usable.add(band);
                }
            }
        } else {
            usable = Collections.emptyList();
        }
        List<String> inactive;
        if (active) {
            ArrayList<Band> skipped = new ArrayList<>();
            for (Band band : bands) {
                // Collects enabled bands failing the frequency or channel test for Status;
                // disabled bands appear in neither list.
                if (band.getEnabled() && (band.getFreqHz() >= sampleRate * 0.49d || (channels != 2 && !Intrinsics.areEqual(band.getChannel(), "all")))) {
                    skipped.add(band);
                }
            }
            inactive = new ArrayList<>(skipped.size());
            for (Band band : skipped) {
                inactive.add(band.getId());
            }
        } else {
            inactive = Collections.emptyList();
        }
        // 0 = both channels, 1 = left only, 2 = right only.
        int[] masks = new int[usable.size()];
        int maskIndex = 0;
        for (Band band : usable) {
            String channel = band.getChannel();
            // Left/right masks can only occur for stereo, since per-channel bands are filtered out
            // above for other channel counts.
            masks[maskIndex++] = Intrinsics.areEqual(channel, "left") ? 1 : Intrinsics.areEqual(channel, "right") ? 2 : 0;
        }
        List<double[]> coeffList = new ArrayList<>(usable.size());
        for (Band band : usable) {
            coeffList.add(computeCoefficients(band, sampleRate));
        }
        double[][] coeffs = coeffList.toArray(new double[0][]);
        for (double[] filter : coeffs) {
            for (double value : filter) {
                if (!(Math.abs(value) <= Double.MAX_VALUE)) {
                    throw new IllegalArgumentException("Unstable EQ coefficients");
                }
            }
            // These three tests are the stability region of a second-order denominator: |a2| < 1,
            // 1 + a1 + a2 > 0 and 1 − a1 + a2 > 0 keep both poles inside the unit circle.
            if (!(Math.abs(filter[4]) < 1.0d && 1 + filter[3] + filter[4] > 0.0d && 1 - filter[3] + filter[4] > 0.0d)) {
                throw new IllegalArgumentException("Unstable EQ coefficients");
            }
        }
        List<double[]> leftList = new ArrayList<>();
        for (int i = 0; i < coeffs.length; i++) {
            // The left cascade holds the "all" and left filters, and the right cascade below holds
            // the "all" and right filters, matching what applyFilters runs on channels 0 and 1.
            if (masks[i] != 2) {
                leftList.add(coeffs[i]);
            }
        }
        double[][] leftCoeffs = leftList.toArray(new double[0][]);
        List<double[]> rightList = new ArrayList<>();
        for (int i = 0; i < coeffs.length; i++) {
            if (masks[i] != 1) {
                rightList.add(coeffs[i]);
            }
        }
        double[][] rightCoeffs = rightList.toArray(new double[0][]);
        double maxResponse;
        if (active && config.getAutoHeadroom()) {
            maxResponse = 0.0d;
            // Logarithmic sweep from 5 Hz up to just below Nyquist.
            for (int step = 0; step < 1025; step++) {
                // The exponent step/1024 runs from 0 to 1, so the 1025 points go from 5 Hz to
                // 0.499 × the sample rate, which is 23952 Hz at 48000 Hz.
                maxResponse = Math.max(maxResponse, maxResponseDb(this, leftCoeffs, sampleRate, rightCoeffs, Math.pow(sampleRate * 0.499d / 5.0d, step / 1024.0d) * 5.0d));
            }
            for (Band band : usable) {
                // A coarse sweep can miss a narrow peak, so each band's centre and ±2 % around it
                // are also checked, capped just below Nyquist.
                double[] factors = {0.98d, 1.0d, 1.02d};
                for (int i = 0; i < 3; i++) {
                    double factor = factors[i];
                    maxResponse = Math.max(maxResponse, maxResponseDb(this, leftCoeffs, sampleRate, rightCoeffs, Math.min(sampleRate * 0.499d, band.getFreqHz() * factor)));
                }
            }
        } else {
            maxResponse = 0.0d;
        }
        double headroom = 0.0d;
        // Headroom is only added when preamp plus the loudest boost would exceed 0 dB, with a 0.5
        // dB margin. Preamp 0 and a 6 dB peak give 6.5 dB; preamp −3 and a 2 dB peak give −1, so
        // no headroom.
        if (active && config.getAutoHeadroom() && config.getPreampDb() + maxResponse > 0.0d) {
            headroom = maxResponse + config.getPreampDb() + 0.5d;
        }
        // Continuing the example, 6.5 dB of headroom gives a gain of 10^(−6.5/20) ≈ 0.473; preamp
        // −3 with no headroom gives ≈ 0.708.
        double gain = active ? Math.pow(10.0d, (config.getPreampDb() - headroom) / 20.0d) : 1.0d;
        // Stereo mixing settings block identity only for stereo streams; when active, any filter,
        // non-unity gain or enabled limiter also blocks it.
        boolean identity = (channels != 2 || (!config.getMono() && config.getBalance() == 0.0f && config.getCrossfeed() == 0.0f))
                && (!active || (coeffs.length == 0 && gain == 1.0d && !config.getLimiterEnabled()));
        return new PreparedEq(config, sampleRate, channels, coeffs, masks, gain, headroom, inactive, identity);
    }

    /**
     * Allocates a new Status only when some reported value changed, so steady playback does not
     * create one per buffer.
     */
    private final void updateStatus() {
        ChannelState channelState = this.activeState;
        if (channelState == null) {
            return;
        }
        PreparedEq preparedEq = channelState.getPrepared();
        if (preparedEq == null) {
            return;
        }
        Status status = this.status;
        // True when mono, balance or crossfeed is requested on a stream that is not stereo, where
        // applyCrossfeed does nothing.
        boolean stereoToolsInactive = (preparedEq.getChannels() == 2 || (!preparedEq.getConfig().getMono() && preparedEq.getConfig().getBalance() == 0.0f && preparedEq.getConfig().getCrossfeed() == 0.0f)) ? false : true;
        // Counts as applied whenever the EQ is not an identity, the track gain is not 0 dB, or the
        // track gain forces limiting.
        boolean applied = (preparedEq.getIdentity() && this.trackGain.getDb() == 0.0d && !this.trackGain.getProtect()) ? false : true;
        if (status.getSampleRate() == preparedEq.getSampleRate() && status.getChannelCount() == preparedEq.getChannels() && status.getInputEncoding() == this.inputAudioFormat.encoding && status.getOutputEncoding() == this.outputAudioFormat.encoding && Intrinsics.areEqual(status.getInactiveBands(), preparedEq.getInactive()) && status.getHeadroomDb() == preparedEq.getHeadroom() && status.getApplied() == applied && status.getFaults() == this.faults && status.getStereoToolsInactive() == stereoToolsInactive && status.getReplayGainDb() == this.trackGain.getDb() && Intrinsics.areEqual(status.getReplayGainStatus(), this.trackGain.getReason())) {
            return;
        }
        this.status = new Status(preparedEq.getSampleRate(), this.inputAudioFormat.encoding, this.outputAudioFormat.encoding, preparedEq.getInactive(), preparedEq.getHeadroom(), applied, this.faults, stereoToolsInactive, this.trackGain.getDb(), this.trackGain.getReason(), preparedEq.getChannels());
    }

    /**
     * Validation runs first, so invalid input throws without changing anything; an equal config
     * returns early and starts no crossfade.
     */
    public final synchronized void setConfig(EqConfig eqConfig) {
        PreparedEq preparedPrepare;
        EqConfig eqConfigSanitize = Companion.normalize(eqConfig);
        if (Intrinsics.areEqual(this.config, eqConfigSanitize)) {
            return;
        }
        // Everything is built before any field is assigned, so an exception from normalize or
        // prepare leaves the running config in place. Before the first flush sampleRate is 0, so
        // no pending state is published and the change arrives through prepared at the next flush.
        ChannelState channelState = this.sampleRate > 0 ? new ChannelState(prepare(eqConfigSanitize, this.sampleRate, this.channelCount, this.bypassed)) : null;
        // prepared is also recompiled, for its own format, so the next flush starts from the new
        // config rather than the old one.
        PreparedEq preparedEq = this.prepared;
        if (preparedEq != null) {
            preparedPrepare = prepare(eqConfigSanitize, preparedEq.getSampleRate(), preparedEq.getChannels(), this.bypassed);
        } else {
            preparedPrepare = null;
        }
        this.config = eqConfigSanitize;
        this.prepared = preparedPrepare;
        // Publishing the state lets queueInput crossfade to it over fadeLength frames instead of
        // switching abruptly.
        this.pendingState.set(channelState);
    }

    /**
     * Follows the same build-then-assign order as setConfig; bypassing removes filters and preamp
     * while keeping stereo mixing, and the change is crossfaded.
     */
    public final synchronized void setBypassed(boolean enabled) {
        if (this.bypassed == enabled) {
            return;
        }
        ChannelState channelState = this.sampleRate > 0 ? new ChannelState(prepare(this.config, this.sampleRate, this.channelCount, enabled)) : null;
        PreparedEq preparedEq = this.prepared;
        PreparedEq preparedPrepare = preparedEq != null ? prepare(this.config, preparedEq.getSampleRate(), preparedEq.getChannels(), enabled) : null;
        this.bypassed = enabled;
        this.prepared = preparedPrepare;
        this.pendingState.set(channelState);
    }

    /**
     * Not synchronized: it only validates and publishes. Accepts −60..30 dB, rejecting NaN and
     * infinities through the negated comparison; the change is ramped at the next processed
     * buffer, or taken without a ramp at the next flush.
     */
    public final void setTrackGain(double db, String reason, boolean protect) {
        if (!(Math.abs(db) <= Double.MAX_VALUE) || db < -60.0d || db > 30.0d) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        this.pendingTrackGain.set(new TrackGain(db, reason, protect));
    }
}
