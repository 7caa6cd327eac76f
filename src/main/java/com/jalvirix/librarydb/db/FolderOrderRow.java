/*
 * Immutable row holding a track id with its disc number, track number, source name and title sort
 * key, with field-by-field equality, hashing and toString.
 */
package com.jalvirix.librarydb.db;

import kotlin.jvm.internal.Intrinsics;

public final class FolderOrderRow {
    private final String id;
    /**
     * discNo, trackNo and sourceName may be null: hashCode counts a null one as 0, and equals
     * treats two nulls as equal.
     */
    private final Integer discNo;
    private final Integer trackNo;
    private final String sourceName;
    private final String titleSort;

    public FolderOrderRow(String id, Integer discNo, Integer trackNo, String sourceName, String titleSort) {
        this.id = id;
        this.discNo = discNo;
        this.trackNo = trackNo;
        this.sourceName = sourceName;
        this.titleSort = titleSort;
    }

    public final String getId() {
        return this.id;
    }

    public final Integer getDiscNo() {
        return this.discNo;
    }

    public final Integer getTrackNo() {
        return this.trackNo;
    }

    public final String getSourceName() {
        return this.sourceName;
    }

    public final String getTitleSort() {
        return this.titleSort;
    }

    public String toString() {
        String id = this.id;
        Integer discNo = this.discNo;
        Integer trackNo = this.trackNo;
        String sourceName = this.sourceName;
        String titleSort = this.titleSort;
        return "FolderOrderRow(id=" + id + ", discNo=" + discNo + ", trackNo=" + trackNo + ", sourceName=" + sourceName + ", titleSort=" + titleSort + ")";
    }

    public int hashCode() {
        // Folds the fields in declaration order as h = h * 31 + fieldHash, starting from the hash
        // of id. id and titleSort are dereferenced directly, so both must be non-null for hashing
        // to work.
        int id = ((((this.id.hashCode() * 31) + (this.discNo == null ? 0 : this.discNo.hashCode())) * 31) + (this.trackNo == null ? 0 : this.trackNo.hashCode())) * 31;
        String str = this.sourceName;
        return ((id + (str != null ? str.hashCode() : 0)) * 31) + this.titleSort.hashCode();
    }

    /**
     * Two rows are equal only when all five fields match, which keeps equals consistent with
     * hashCode.
     */
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof FolderOrderRow)) {
            return false;
        }
        FolderOrderRow folderOrderRow = (FolderOrderRow) object;
        if (!Intrinsics.areEqual(this.id, folderOrderRow.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.discNo, folderOrderRow.discNo)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.trackNo, folderOrderRow.trackNo)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sourceName, folderOrderRow.sourceName)) {
            return false;
        }
        return Intrinsics.areEqual(this.titleSort, folderOrderRow.titleSort);
    }
}
