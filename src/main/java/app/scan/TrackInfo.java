/*
 * Carries the format facts read from one audio file as an immutable value; AudioFormats builds it
 * from parsed headers or fixed per-format answers. Every field may be null, and equality and
 * hashing cover all seven fields, so two probes with identical results compare equal.
 */
package app.scan;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Format details of one audio file. Every field may be null when it could not be read.
 */
public final class TrackInfo {
    private final String codec;
    private final String container;
    private final Integer bitDepth;
    private final Integer sampleRate;
    private final Integer channels;
    private final Boolean lossless;
    private final String mime;

    /**
     * No argument is checked, so any field may be stored as null.
     */
    public TrackInfo(String codec, String container, Integer bitDepth, Integer sampleRate, Integer channels, Boolean lossless, String mime) {
        this.codec = codec;
        this.container = container;
        this.bitDepth = bitDepth;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.lossless = lossless;
        this.mime = mime;
    }

    /**
     * Default-argument constructor. Mask bits 1 to 64 each replace one argument, in order, with
     * null.
     */
    public TrackInfo(String codec, String container, Integer bitDepth, Integer sampleRate, Integer channels, Boolean lossless, String mime, int i, DefaultConstructorMarker defaultConstructorMarker) {
        // For example, i = 96 (32 + 64) nulls lossless and mime and keeps the first five
        // arguments; the marker argument is unused and only sets this signature apart from the
        // primary one.
        this((i & 1) != 0 ? null : codec,
                (i & 2) != 0 ? null : container,
                (i & 4) != 0 ? null : bitDepth,
                (i & 8) != 0 ? null : sampleRate,
                (i & 16) != 0 ? null : channels,
                (i & 32) != 0 ? null : lossless,
                (i & 64) != 0 ? null : mime);
    }

    /**
     * Each getter returns the stored value as is, possibly null, so callers must check before
     * using it.
     */
    public final String getCodec() {
        return this.codec;
    }

    public final String getContainer() {
        return this.container;
    }

    public final Integer getBitDepth() {
        return this.bitDepth;
    }

    public final Integer getSampleRate() {
        return this.sampleRate;
    }

    public final Integer getChannels() {
        return this.channels;
    }

    /**
     * The result is a boxed Boolean; unboxing a null value into a boolean throws
     * NullPointerException.
     */
    public final Boolean getLossless() {
        return this.lossless;
    }

    public final String getMime() {
        return this.mime;
    }

    @Override
    public String toString() {
        // A missing field prints as the text "null".
        return "TrackInfo(codec=" + this.codec + ", container=" + this.container
                + ", bitDepth=" + this.bitDepth + ", sampleRate=" + this.sampleRate
                + ", channels=" + this.channels + ", lossless=" + this.lossless
                + ", mime=" + this.mime + ")";
    }

    @Override
    public int hashCode() {
        // A null field counts as 0, and the fields are mixed in a fixed order with 31; a field
        // added to equals must be added here too, or equal values could hash differently.
        int result = this.codec == null ? 0 : this.codec.hashCode();
        result = 31 * result + (this.container == null ? 0 : this.container.hashCode());
        result = 31 * result + (this.bitDepth == null ? 0 : this.bitDepth.hashCode());
        result = 31 * result + (this.sampleRate == null ? 0 : this.sampleRate.hashCode());
        result = 31 * result + (this.channels == null ? 0 : this.channels.hashCode());
        result = 31 * result + (this.lossless == null ? 0 : this.lossless.hashCode());
        return 31 * result + (this.mime == null ? 0 : this.mime.hashCode());
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // The class is final, so instanceof accepts exactly TrackInfo.
        if (!(object instanceof TrackInfo)) {
            return false;
        }
        TrackInfo other = (TrackInfo) object;
        // areEqual compares with equals after a null check, so the Integer fields match by value
        // rather than by identity, and two nulls count as equal.
        return Intrinsics.areEqual(this.codec, other.codec)
                && Intrinsics.areEqual(this.container, other.container)
                && Intrinsics.areEqual(this.bitDepth, other.bitDepth)
                && Intrinsics.areEqual(this.sampleRate, other.sampleRate)
                && Intrinsics.areEqual(this.channels, other.channels)
                && Intrinsics.areEqual(this.lossless, other.lossless)
                && Intrinsics.areEqual(this.mime, other.mime);
    }
}
