/*
 * An immutable progress event holding a phase, done and total counts, a source, an optional
 * library id and a list of seqs. The default-argument constructor fills in a null library id and
 * an empty seqs list. The static copy helper rebuilds an event, keeping selected fields from an
 * existing one. Equality and hashing cover all six fields.
 */
package app.scan;

import java.util.List;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * progress event: phase, done and total counts, the source, an optional
 * library id and the seqs.
 */
public final class ScanProgress {

    private final String phase;

    private final int done;

    /**
     * When left out through the default constructor, this is an empty list rather than null, and
     * hashCode dereferences it directly.
     */
    private final List seqs;

    private final int total;

    private final String source;

    /**
     * The only field that may be null without breaking hashCode; it hashes as 0.
     */
    private final String libraryId;

    public ScanProgress(String phase, int done, int total, String source, String libraryId, List seqs) {
        this.phase = phase;
        this.done = done;
        this.total = total;
        this.source = source;
        this.libraryId = libraryId;
        this.seqs = seqs;
    }

    /**
     * Default-argument constructor. Mask bit 16 gives a null libraryId, and bit 32 takes seqs from
     * CollectionsKt.emptyList(). The first four arguments have no default.
     */
    public ScanProgress(String phase, int done, int total, String source, String libraryId, List seqs, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this(phase,
                done,
                total,
                source,
                (i & 16) != 0 ? null : libraryId,
                (i & 32) != 0 ? CollectionsKt.emptyList() : seqs);
    }

    public String getPhase() {
        return this.phase;
    }

    public int getDone() {
        return this.done;
    }

    public int getTotal() {
        return this.total;
    }

    public String getSource() {
        return this.source;
    }

    public String getLibraryId() {
        return this.libraryId;
    }

    public List getSeqs() {
        return this.seqs;
    }

    public final ScanProgress copy(String phase, int done, int total, String source, String libraryId, List seqs) {
        return new ScanProgress(phase, done, total, source, libraryId, seqs);
    }

    /**
     * Each set mask bit keeps the original value for that argument: 1 phase, 2 done, 4 total, 8
     * source, 16 libraryId, 32 seqs. For example, mask 62 keeps everything but phase, so copy(p,
     * "scan", 0, 0, null, null, null, 62, null) changes only the phase. The last parameter is not
     * read.
     */
    public static ScanProgress copy(ScanProgress scanProgress, String strPhase, int intDone, int intTotal, String strSource, String strLibraryId, List listSeqs, int intMask, Object objO) {
        if ((intMask & 1) != 0) {
            strPhase = scanProgress.phase;
        }
        if ((intMask & 2) != 0) {
            intDone = scanProgress.done;
        }
        if ((intMask & 4) != 0) {
            intTotal = scanProgress.total;
        }
        if ((intMask & 8) != 0) {
            strSource = scanProgress.source;
        }
        if ((intMask & 16) != 0) {
            strLibraryId = scanProgress.libraryId;
        }
        if ((intMask & 32) != 0) {
            listSeqs = scanProgress.seqs;
        }
        return scanProgress.copy(strPhase, intDone, intTotal, strSource, strLibraryId, listSeqs);
    }

    @Override
    public String toString() {
        return "ScanProgress(phase=" + this.phase + ", done=" + this.done
                + ", total=" + this.total + ", source=" + this.source
                + ", libraryId=" + this.libraryId + ", seqs=" + this.seqs + ")";
    }

    @Override
    public int hashCode() {
        // Phase and source are dereferenced directly, so this event needs them to be non-null for
        // hashing to work.
        int result = this.phase.hashCode();

        result = 31 * result + Integer.hashCode(this.done);

        result = 31 * result + Integer.hashCode(this.total);

        result = 31 * result + this.source.hashCode();

        result = 31 * result + (this.libraryId == null ? 0 : this.libraryId.hashCode());

        result = 31 * result + this.seqs.hashCode();

        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof ScanProgress)) {
            return false;
        }

        ScanProgress objScanProgress = (ScanProgress) object;

        // Compares in field order and returns false at the first mismatch, so two events are equal
        // only when all six fields match.
        if (!Intrinsics.areEqual(this.phase, objScanProgress.phase)) {
            return false;
        }

        if (this.done != objScanProgress.done) {
            return false;
        }

        if (this.total != objScanProgress.total) {
            return false;
        }

        if (!Intrinsics.areEqual(this.source, objScanProgress.source)) {
            return false;
        }

        if (!Intrinsics.areEqual(this.libraryId, objScanProgress.libraryId)) {
            return false;
        }

        if (!Intrinsics.areEqual(this.seqs, objScanProgress.seqs)) {
            return false;
        }

        return true;
    }
}
