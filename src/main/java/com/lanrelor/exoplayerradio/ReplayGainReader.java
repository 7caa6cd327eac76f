/*
 * Turns ReplayGain and EBU R128 tags from media extras or stream metadata into a ReplayGainTags
 * value, and derives from it the gain to apply. fromBundle reads pre-parsed doubles and flags from
 * a Bundle. fromMetadata gathers Vorbis comments, ID3 TXXX frames and iTunes internal frames into
 * a name-to-value map that fromTagMap parses case-insensitively. Both paths run values through
 * coerceGain, which drops anything unparsable, infinite, NaN or out of range. calculateGain picks
 * album or track gain by mode, adds the preamp, optionally caps the result by the peak and returns
 * a GainResult with a reason string.
 */
package com.lanrelor.exoplayerradio;

import kotlin.ranges.RangesKt;

import android.os.Bundle;

import kotlin.text.StringsKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.google.common.collect.ImmutableList;

import androidx.media3.common.Metadata;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ReplayGainReader {

    public static final ReplayGainReader INSTANCE = new ReplayGainReader();

    private ReplayGainReader() {
    }

    /**
     * Immutable tags for one item: gains in dB, peaks as linear amplitude, null meaning absent;
     * applied and remote come only from bundle flags and make calculateGain skip the gain.
     */
    public static final class ReplayGainTags {
        private final Double track;
        private final Double album;
        private final Double trackPeak;
        private final Double albumPeak;
        private final boolean applied;
        private final boolean remote;

        public ReplayGainTags(Double track, Double album, Double trackPeak, Double albumPeak, boolean applied, boolean remote) {
            this.track = track;
            this.album = album;
            this.trackPeak = trackPeak;
            this.albumPeak = albumPeak;
            this.applied = applied;
            this.remote = remote;
        }

        // Kotlin default-argument constructor: each set bit in mask selects the default value
        public ReplayGainTags(Double track, Double album, Double trackPeak, Double albumPeak, boolean applied, boolean remote, int mask, DefaultConstructorMarker marker) {
            this((mask & 1) != 0 ? null : track, (mask & 2) != 0 ? null : album, (mask & 4) != 0 ? null : trackPeak, (mask & 8) != 0 ? null : albumPeak, (mask & 16) != 0 ? false : applied, (mask & 32) != 0 ? false : remote);
        }

        /**
         * A set bit in mask keeps the receiver's value for that argument instead of the passed
         * one; for example, mask 48 keeps applied and remote.
         */
        public static ReplayGainTags copy$default(ReplayGainTags replayGainTags, Double track, Double album, Double trackPeak, Double albumPeak, boolean applied, boolean remote, int mask, Object marker) {
            if ((mask & 1) != 0) {
                track = replayGainTags.track;
            }
            if ((mask & 2) != 0) {
                album = replayGainTags.album;
            }
            if ((mask & 4) != 0) {
                trackPeak = replayGainTags.trackPeak;
            }
            if ((mask & 8) != 0) {
                albumPeak = replayGainTags.albumPeak;
            }
            if ((mask & 16) != 0) {
                applied = replayGainTags.applied;
            }
            if ((mask & 32) != 0) {
                remote = replayGainTags.remote;
            }
            return replayGainTags.copy(track, album, trackPeak, albumPeak, applied, remote);
        }

        public final ReplayGainTags copy(Double track, Double album, Double trackPeak, Double albumPeak, boolean applied, boolean remote) {
            return new ReplayGainTags(track, album, trackPeak, albumPeak, applied, remote);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ReplayGainTags)) {
                return false;
            }
            ReplayGainTags replayGainTags = (ReplayGainTags) other;
            // Boxed values compare with equals, so two nulls match.
            if (!Intrinsics.areEqual(this.track, replayGainTags.track) || !Intrinsics.areEqual(this.album, replayGainTags.album) || !Intrinsics.areEqual(this.trackPeak, replayGainTags.trackPeak) || !Intrinsics.areEqual(this.albumPeak, replayGainTags.albumPeak) || this.applied != replayGainTags.applied || this.remote != replayGainTags.remote) {
                return false;
            }
            return true;
        }

        public final Double getAlbum() {
            return this.album;
        }

        public final Double getAlbumPeak() {
            return this.albumPeak;
        }

        public final Double getTrack() {
            return this.track;
        }

        public final Double getTrackPeak() {
            return this.trackPeak;
        }

        @Override
        public int hashCode() {
            Double track = this.track;
            int hashCode = (track == null ? 0 : track.hashCode()) * 31;
            Double album = this.album;
            int hashCode2 = (hashCode + (album == null ? 0 : album.hashCode())) * 31;
            Double trackPeak = this.trackPeak;
            int hashCode3 = (hashCode2 + (trackPeak == null ? 0 : trackPeak.hashCode())) * 31;
            Double albumPeak = this.albumPeak;
            return ((hashCode3 + (albumPeak != null ? albumPeak.hashCode() : 0)) * 31 + Boolean.hashCode(this.applied)) * 31 + Boolean.hashCode(this.remote);
        }

        public final boolean isApplied() {
            return this.applied;
        }

        public final boolean isRemote() {
            return this.remote;
        }

        /**
         * Takes each gain and peak from other when it is non-null, else keeps this one; mask 48
         * makes applied and remote always come from this, so stream metadata never clears a bundle
         * flag. Example: this has track -3, other has track null and album -5, giving track -3 and
         * album -5.
         */
        public final ReplayGainTags merge(ReplayGainTags other) {
            return copy$default(this, other.track != null ? other.track : this.track, other.album != null ? other.album : this.album, other.trackPeak != null ? other.trackPeak : this.trackPeak, other.albumPeak != null ? other.albumPeak : this.albumPeak, false, false, 48, null);
        }

        @Override
        public String toString() {
            Double track = this.track;
            Double album = this.album;
            Double trackPeak = this.trackPeak;
            Double albumPeak = this.albumPeak;
            boolean applied = this.applied;
            boolean remote = this.remote;
            StringBuilder sb2 = new StringBuilder("Tags(track=");
            sb2.append(track);
            sb2.append(", album=");
            sb2.append(album);
            sb2.append(", trackPeak=");
            sb2.append(trackPeak);
            sb2.append(", albumPeak=");
            sb2.append(albumPeak);
            sb2.append(", applied=");
            sb2.append(applied);
            sb2.append(", remote=");
            sb2.append(remote);
            sb2.append(")");
            return sb2.toString();
        }
    }

    /**
     * Returns null when the key is absent so merge can tell a missing tag from zero; a present
     * value must still pass coerceGain's range.
     */
    private static final Double readGain(Bundle bundle, String key, double min, double max) {
        if (bundle == null || !bundle.containsKey(key)) {
            return null;
        }
        return INSTANCE.coerceGain(Double.valueOf(bundle.getDouble(key)), min, max);
    }

    private final Double coerceGain(Object value, double min, double max) {
        // Accepts a Number directly or a String such as " -6.5 dB ", which is trimmed, stripped of
        // a trailing dB or db, trimmed again and parsed; any other type, including null, gives
        // null.
        Double doubleOrNull = value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : value instanceof String ? StringsKt.toDoubleOrNull(StringsKt.trim(StringsKt.removeSuffix(StringsKt.removeSuffix(StringsKt.trim((String) value).toString(), "dB"), "db")).toString()) : null;
        if (doubleOrNull == null) {
            return null;
        }
        double doubleValue = doubleOrNull.doubleValue();
        // rejects NaN and infinities
        if (!(Math.abs(doubleValue) <= Double.MAX_VALUE)) {
            return null;
        }
        // Out-of-range values are rejected, not clamped, so a track gain of 31 reads as missing.
        if (doubleValue < min || doubleValue > max) {
            return null;
        }
        return doubleOrNull;
    }

    public final ReplayGainTags fromBundle(Bundle bundle) {
        // Gains use -60..30 dB and peaks 1e-6..64; a null bundle yields empty tags with both flags
        // false.
        return new ReplayGainTags(readGain(bundle, "replayGainTrackDb", -60.0d, 30.0d), readGain(bundle, "replayGainAlbumDb", -60.0d, 30.0d), readGain(bundle, "replayGainTrackPeak", 1.0E-6d, 64.0d), readGain(bundle, "replayGainAlbumPeak", 1.0E-6d, 64.0d), bundle != null && bundle.getBoolean("replayGainApplied"), bundle != null && bundle.getBoolean("gainRemote"));
    }

    public final ReplayGainTags fromMetadata(Metadata metadata) {
        // Insertion-ordered map; a later entry with the same name overwrites an earlier one.
        Map<String, Object> values = new LinkedHashMap<>();
        if (metadata != null) {
            int count = metadata.length();
            for (int i = 0; i < count; i++) {
                Metadata.Entry entry = metadata.get(i);
                if (entry instanceof androidx.media3.extractor.metadata.vorbis.VorbisComment) {
                    androidx.media3.extractor.metadata.vorbis.VorbisComment comment = (androidx.media3.extractor.metadata.vorbis.VorbisComment) entry;
                    // Vorbis comment names go in as written; fromTagMap lowercases them
                    // afterwards.
                    values.put(comment.key, comment.value);
                } else if (entry instanceof androidx.media3.extractor.metadata.id3.TextInformationFrame) {
                    androidx.media3.extractor.metadata.id3.TextInformationFrame textFrame = (androidx.media3.extractor.metadata.id3.TextInformationFrame) entry;
                    // user-defined text frames carry the tag name in their description
                    if (Intrinsics.areEqual(textFrame.id, "TXXX")) {
                        String description = textFrame.description;
                        if (description == null) {
                            description = "";
                        }
                        ImmutableList<String> frameValues = textFrame.values;
                        // Only the frame's first value is used; an empty list stores null, which
                        // coerceGain turns into no tag.
                        values.put(description, CollectionsKt.firstOrNull(frameValues));
                    }
                } else if (entry instanceof androidx.media3.extractor.metadata.id3.InternalFrame) {
                    androidx.media3.extractor.metadata.id3.InternalFrame internalFrame = (androidx.media3.extractor.metadata.id3.InternalFrame) entry;
                    // Frames under this domain keep the tag name in description and the value in
                    // text.
                    if (Intrinsics.areEqual(internalFrame.domain, "com.apple.iTunes")) {
                        values.put(internalFrame.description, internalFrame.text);
                    }
                }
            }
        }
        return fromTagMap(values);
    }

    public final ReplayGainTags fromTagMap(Map<String, ? extends Object> values) {
        LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>(MapsKt.mapCapacity(values.size()));
        for (Map.Entry<String, ? extends Object> next : values.entrySet()) {
            // Keys are lowercased with Locale.ROOT so REPLAYGAIN_TRACK_GAIN and
            // replaygain_track_gain match under any default locale; keys differing only in case
            // collapse, and the later one wins.
            String lowerCase = next.getKey().toLowerCase(Locale.ROOT);
            linkedHashMap.put(lowerCase, next.getValue());
        }
        // A ReplayGain tag takes precedence; R128 is read only when it is missing or rejected.
        Double    track = coerceGain(linkedHashMap.get("replaygain_track_gain"), -60.0d, 30.0d);
        if (track == null) {
            // R128 values are accepted across the signed 16-bit range before conversion.
            Double r128Track = coerceGain(linkedHashMap.get("r128_track_gain"), -32768.0d, 32767.0d);
            // R128 gain is stored in 1/256 dB steps and shifted by 5 dB
            track = r128Track != null ? RangesKt.coerceIn((r128Track / 256) + 5, -60.0d, 30.0d) : null;
        }
        Double    repgainGain = coerceGain(linkedHashMap.get("replaygain_album_gain"), -60.0d, 30.0d);
        Double    theor128Gain = repgainGain;
        if (repgainGain == null) {
            Double r128AlbumGain = coerceGain(linkedHashMap.get("r128_album_gain"), -32768.0d, 32767.0d);
            // Example: r128_album_gain -1280 gives -1280/256 + 5 = 0 dB, and 32767 gives about 133
            // dB, which is clamped to 30. Out-of-range ReplayGain tags, by contrast, are rejected.
            theor128Gain = r128AlbumGain != null ? Double.valueOf(RangesKt.coerceIn((r128AlbumGain / 256) + 5, -60.0d, 30.0d)) : null;
        }
        // Peaks come only from ReplayGain tags; mask 48 defaults applied and remote to false,
        // since stream tags carry neither.
        return new ReplayGainTags(track, theor128Gain, coerceGain(linkedHashMap.get("replaygain_track_peak"), 1.0E-6d, 64.0d), coerceGain(linkedHashMap.get("replaygain_album_peak"), 1.0E-6d, 64.0d), false, false, 48, null);
    }

    public final GainResult calculateGain(ReplayGainTags tags, EqualizerStore.Settings settings, boolean currentIsSameAlbum, boolean isMusic) {
        // Checks run in order: not music or mode off, then upstream normalization, then the chosen
        // gain must exist; each early exit returns 0 dB with protect false.
        if (!isMusic || Intrinsics.areEqual(settings.replayGainMode(), "off")) {
            return new GainResult(0.0d, "off", false, 4, null);
        }
        // remote alone does not skip the gain; it does so only when skipRemoteReplayGain is set.
        if (tags.isApplied() || (tags.isRemote() && settings.skipRemoteReplayGain())) {
            return new GainResult(0.0d, "server_normalized", false, 4, null);
        }
        // Album gain is used for mode album, or for auto when the queue shares one album; any
        // other mode, including auto with a mixed queue, uses track gain.
        boolean isAlbumMode = Intrinsics.areEqual(settings.replayGainMode(), "album") || (Intrinsics.areEqual(settings.replayGainMode(), "auto") && currentIsSameAlbum);
        Double     mGain = isAlbumMode ? tags.getAlbum() : tags.getTrack();
        if (mGain == null) {
            // Album mode never falls back to track gain, so a missing album gain gives 0 dB.
            return new GainResult(0.0d, isAlbumMode ? "missing_album" : "missing_track", false, 4, null);
        }

        // The preamp is added before clamping; for example, -8 dB track gain plus a 6 dB preamp
        // gives -2 dB.
        double db = RangesKt.coerceIn(mGain + settings.replayGainPreampDb(), -60.0d, 30.0d);
        // The peak follows the same album or track choice as the gain.
        Double   peak = isAlbumMode ? tags.getAlbumPeak() : tags.getTrackPeak();

        // limit the gain so the peak stays just below full scale
        double tzai = RangesKt.coerceIn((!settings.replayGainPreventClipping() || peak == null) ? db : Math.min(db, -0.1 - (20d * Math.log10(peak))), -60.0d, 30.0d);

        // Example: db 3 with peak 0.9 gives a cap of -0.1 - 20·log10(0.9) ≈ 0.815, so 0.815 dB is
        // returned; with no peak, or with protection off, db passes through. protect echoes the
        // setting even when no peak was found.
        return new GainResult(tzai, isAlbumMode ? "album" : "track", settings.replayGainPreventClipping());
    }


    /**
     * Result of calculateGain: the dB to apply, a reason (off, server_normalized, missing_album,
     * missing_track, album or track) and whether clip protection was on.
     */
    public static final class GainResult {
        private final double db;
        private final boolean protect;
        private final String reason;

        public GainResult(double db, String reason, boolean protect) {
            this.db = db;
            this.reason = reason;
            this.protect = protect;
        }

        // Kotlin default-argument constructor: bit 4 of mask selects the default for protect
        public GainResult(double db, String reason, boolean protect, int mask, DefaultConstructorMarker marker) {
            this(db, reason, (mask & 4) != 0 ? false : protect);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof GainResult)) {
                return false;
            }
            GainResult gainResult = (GainResult) other;
            // db compares with Double.compare, so NaN equals NaN while 0.0 and -0.0 differ.
            return Double.compare(this.db, gainResult.db) == 0 && Intrinsics.areEqual(this.reason, gainResult.reason) && this.protect == gainResult.protect;
        }

        public final double getDb() {
            return this.db;
        }

        public final boolean getProtect() {
            return this.protect;
        }

        public final String getReason() {
            return this.reason;
        }

        @Override
        public int hashCode() {
            int hashCode = (this.reason.hashCode() + (Double.hashCode(this.db) * 31)) * 31;
            return Boolean.hashCode(this.protect) + hashCode;
        }

        @Override
        public String toString() {
            return "Gain(db=" + this.db + ", reason=" + this.reason + ", protect=" + this.protect + ")";
        }
    }
}
