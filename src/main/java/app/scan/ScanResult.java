/*
 * An immutable outcome of extracting one file, holding its key, parsed tags, a cover hash, an
 * error text, crash flags and a transient flag. The default-argument constructor fills only the
 * last three fields. Equality, hashing and toString cover all seven fields in declaration order.
 */
package app.scan;

import app.tags.ScanTags;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * single-file extraction result.
 */
public final class ScanResult {

    /**
     * Three states: null means the crash was neither confirmed nor ruled out, and true or false
     * records a decision. This field defaults to null while crashed defaults to false.
     */
    private final Boolean crashConfirmed;

    private final String coverHash;

    private final boolean crashed;

    private final String error;

    /**
     * The only reference field hashCode dereferences directly, so it must be non-null; tags,
     * coverHash, error and crashConfirmed may be null and hash as 0.
     */
    private final String key;

    /**
     * Exposed through isTransient and printed as "transient" in toString, because the bare word is
     * a reserved modifier in Java.
     */
    private final boolean transientFlag;

    private final ScanTags tags;

    public ScanResult(String key, ScanTags tags, String coverHash, String error, boolean crashed, Boolean crashConfirmed, boolean transientFlag) {
        this.key = key;
        this.tags = tags;
        this.coverHash = coverHash;
        this.error = error;
        this.crashed = crashed;
        this.crashConfirmed = crashConfirmed;
        this.transientFlag = transientFlag;
    }

    public final String getKey() {
        return this.key;
    }

    public final ScanTags getTags() {
        return this.tags;
    }

    public final String getCoverHash() {
        return this.coverHash;
    }

    public final String getError() {
        return this.error;
    }

    public final boolean isCrashed() {
        return this.crashed;
    }

    public final Boolean getCrashConfirmed() {
        return this.crashConfirmed;
    }

    public final boolean isTransient() {
        return this.transientFlag;
    }

    /**
     * Mask bits 16, 32 and 64 default crashed to false, crashConfirmed to null and transientFlag
     * to false. For example, mask 112 takes all three defaults, so only the key, tags, cover hash
     * and error come from the caller.
     */
    public ScanResult(String strKey, ScanTags scanTags, String strCoverHash, String strError, boolean blnCrashed, Boolean blnCrashConfirmed, boolean blnTransient, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this(strKey,
                scanTags,
                strCoverHash,
                strError,
                (i & 16) != 0 ? false : blnCrashed,
                (i & 32) != 0 ? null : blnCrashConfirmed,
                (i & 64) != 0 ? false : blnTransient);
    }

    @Override
    public String toString() {
        return "ScanResult(key=" + this.key + ", tags=" + this.tags
                + ", coverHash=" + this.coverHash + ", error=" + this.error
                + ", crashed=" + this.crashed
                + ", crashConfirmed=" + this.crashConfirmed
                + ", transient=" + this.transientFlag + ")";
    }

    @Override
    public int hashCode() {
        int result = this.key.hashCode();

        result = 31 * result + (this.tags == null ? 0 : this.tags.hashCode());

        result = 31 * result + (this.coverHash == null ? 0 : this.coverHash.hashCode());

        result = 31 * result + (this.error == null ? 0 : this.error.hashCode());

        result = 31 * result + Boolean.hashCode(this.crashed);

        result = 31 * result + (this.crashConfirmed == null ? 0 : this.crashConfirmed.hashCode());

        result = 31 * result + Boolean.hashCode(this.transientFlag);

        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof ScanResult)) {
            return false;
        }

        ScanResult objScanResult = (ScanResult) object;

        // Compares in declaration order and stops at the first mismatch; crashConfirmed uses
        // areEqual, so null matches only null.
        if (!Intrinsics.areEqual(this.key, objScanResult.key)) {
            return false;
        }

        if (!Intrinsics.areEqual(this.tags, objScanResult.tags)) {
            return false;
        }

        if (!Intrinsics.areEqual(this.coverHash, objScanResult.coverHash)) {
            return false;
        }

        if (!Intrinsics.areEqual(this.error, objScanResult.error)) {
            return false;
        }

        if (this.crashed != objScanResult.crashed) {
            return false;
        }

        if (!Intrinsics.areEqual(this.crashConfirmed, objScanResult.crashConfirmed)) {
            return false;
        }

        if (this.transientFlag != objScanResult.transientFlag) {
            return false;
        }

        return true;
    }
}
