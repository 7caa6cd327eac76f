/*
 * An immutable description of one scan job: whether it is full, whether it uses the media store,
 * an optional set of library ids and a force-folders flag. getMode derives a label of folder, full
 * or incremental from these values. The default-argument constructor and the static copy helper
 * both use bit masks to choose which arguments take defaults or keep the source values.
 */
package app.scan;

import java.util.Set;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * scan request. a non-empty [libraryIds] without [mediaStore] makes it a folder
 * scan.
 */
public final class ScanRequest {

    private final boolean forceFolders;

    private final boolean full;

    /**
     * Null and empty are treated alike by getMode: neither makes a folder scan.
     */
    private final Set libraryIds;

    private final boolean mediaStore;

    public ScanRequest(boolean full, boolean mediaStore, Set libraryIds, boolean forceFolders) {
        this.full = full;
        this.mediaStore = mediaStore;
        this.libraryIds = libraryIds;
        this.forceFolders = forceFolders;
    }

    public final boolean isFull() {
        return this.full;
    }

    public final boolean isMediaStore() {
        return this.mediaStore;
    }

    public final Set getLibraryIds() {
        return this.libraryIds;
    }

    public final boolean isForceFolders() {
        return this.forceFolders;
    }

    /**
     * A folder scan needs non-empty ids and mediaStore false; otherwise full decides. For example,
     * ids {"a"} with mediaStore false give "folder", the same ids with mediaStore true and full
     * true give "full", and null ids with full false give "incremental". forceFolders never
     * affects the mode.
     */
    public final String getMode() {
        return this.libraryIds != null && !this.libraryIds.isEmpty() && !this.mediaStore ? "folder" : (this.full ? "full" : "incremental");
    }

    /**
     * Mask bits 1, 2, 4 and 8 default full to false, mediaStore to true, libraryIds to null and
     * forceFolders to false. Because mediaStore defaults to true, a request built entirely from
     * defaults reports "incremental" even if ids are given.
     */
    public ScanRequest(boolean full, boolean mediaStore, Set libraryIds, boolean forceFolders, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this((i & 1) != 0 ? false : full,
                (i & 2) != 0 ? true : mediaStore,
                (i & 4) != 0 ? null : libraryIds,
                (i & 8) != 0 ? false : forceFolders);
    }

    public final ScanRequest copy(boolean full, boolean mediaStore, Set libraryIds, boolean forceFolders) {
        return new ScanRequest(full, mediaStore, libraryIds, forceFolders);
    }


    /**
     * Each set mask bit keeps that field from scanRequest instead of the passed value: 1 full, 2
     * mediaStore, 4 libraryIds, 8 forceFolders. For example, mask 14 keeps everything but full.
     * The last parameter is not read.
     */
    public static ScanRequest copy(ScanRequest scanRequest, boolean blnFull, boolean blnMediaStore, Set set, boolean blnForceFolders, int i, Object objO) {
        if ((i & 1) != 0) {
            blnFull = scanRequest.full;
        }
        if ((i & 2) != 0) {
            blnMediaStore = scanRequest.mediaStore;
        }
        if ((i & 4) != 0) {
            set = scanRequest.libraryIds;
        }
        if ((i & 8) != 0) {
            blnForceFolders = scanRequest.forceFolders;
        }
        return scanRequest.copy(blnFull, blnMediaStore, set, blnForceFolders);
    }

    @Override
    public String toString() {
        return "ScanRequest(full=" + this.full + ", mediaStore=" + this.mediaStore
                + ", libraryIds=" + this.libraryIds + ", forceFolders="
                + this.forceFolders + ")";
    }

    @Override
    public int hashCode() {
        int result = Boolean.hashCode(this.full);

        result = 31 * result + Boolean.hashCode(this.mediaStore);

        // A null id set hashes as 0, so a null set and an empty set give different hashes and are
        // not equal.
        result = 31 * result + (this.libraryIds == null ? 0 : this.libraryIds.hashCode());

        result = 31 * result + Boolean.hashCode(this.forceFolders);

        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof ScanRequest)) {
            return false;
        }

        ScanRequest objScanRequest = (ScanRequest) object;

        if (this.full != objScanRequest.full) {
            return false;
        }

        if (this.mediaStore != objScanRequest.mediaStore) {
            return false;
        }

        if (!Intrinsics.areEqual(this.libraryIds, objScanRequest.libraryIds)) {
            return false;
        }

        if (this.forceFolders != objScanRequest.forceFolders) {
            return false;
        }

        return true;
    }
}
