/*
 * Holds one external library record as an immutable value built from nine constructor arguments,
 * with one getter per field. equals, hashCode and toString each cover all nine fields, so records
 * carrying the same values compare equal and hash alike. No input is checked, and null text values
 * are kept as given and handled by the null-tolerant comparisons.
 */
package com.jalvirix.librarydb.db;

/**
 * One row of the external_library table, with one field per column in column order.
 */
public final class ExternalLibraryEntity {
    private final String id;
    private final String name;
    private final String treeUri;
    private final long lastScanAt;
    private final int trackCount;
    /**
     * Any string is accepted here, and equality is exact, case-sensitive string comparison.
     */
    private final String status;
    private final boolean allowDelete;
    private final boolean autoRescan;
    private final String extraJson;

    /**
     * Arguments bind by position; allowDelete and autoRescan are adjacent booleans, so passing
     * them in swapped order compiles and silently swaps the two flags.
     */
    public ExternalLibraryEntity(String id, String name, String treeUri, long lastScanAt, int trackCount, String status, boolean allowDelete, boolean autoRescan, String extraJson) {
        this.id = id;
        this.name = name;
        this.treeUri = treeUri;
        this.lastScanAt = lastScanAt;
        this.trackCount = trackCount;
        this.status = status;
        this.allowDelete = allowDelete;
        this.autoRescan = autoRescan;
        this.extraJson = extraJson;
    }

    public final String getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    public final String getTreeUri() {
        return this.treeUri;
    }

    public final long getLastScanAt() {
        return this.lastScanAt;
    }

    public final int getTrackCount() {
        return this.trackCount;
    }

    public final String getStatus() {
        return this.status;
    }

    public final boolean getAllowDelete() {
        return this.allowDelete;
    }

    public final boolean getAutoRescan() {
        return this.autoRescan;
    }

    public final String getExtraJson() {
        return this.extraJson;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ExternalLibraryEntity)) {
            return false;
        }
        ExternalLibraryEntity other = (ExternalLibraryEntity) object;
        // Objects.equals lets a null name, treeUri, status or extraJson match another null. The
        // long, int and boolean fields compare with ==, so a trackCount of 12 against 13 makes the
        // records unequal.
        return java.util.Objects.equals(this.id, other.id)
            && java.util.Objects.equals(this.name, other.name)
            && java.util.Objects.equals(this.treeUri, other.treeUri)
            && this.lastScanAt == other.lastScanAt
            && this.trackCount == other.trackCount
            && java.util.Objects.equals(this.status, other.status)
            && this.allowDelete == other.allowDelete
            && this.autoRescan == other.autoRescan
            && java.util.Objects.equals(this.extraJson, other.extraJson);
    }

    @Override
    public int hashCode() {
        // Covers exactly the fields equals compares, so equal records always produce the same
        // hash.
        return java.util.Objects.hash(id, name, treeUri, lastScanAt, trackCount, status, allowDelete, autoRescan, extraJson);
    }

    @Override
    public String toString() {
        // Prints treeUri and extraJson in full, with null fields shown as the word null.
        return "ExternalLibraryEntity(" + "id=" + this.id + ", " + "name=" + this.name + ", " + "treeUri=" + this.treeUri + ", " + "lastScanAt=" + this.lastScanAt + ", " + "trackCount=" + this.trackCount + ", " + "status=" + this.status + ", " + "allowDelete=" + this.allowDelete + ", " + "autoRescan=" + this.autoRescan + ", " + "extraJson=" + this.extraJson + ")";
    }
}
