/*
 * Holds one scan_inflight row as an immutable value: the constructor sets all six fields once and
 * the getters only read them. Equality and hashing cover every field, so two instances built from
 * the same values compare equal and hash alike, which lets them serve as map keys or set members.
 */
package com.jalvirix.librarydb.db;

/**
 * One row of the scan_inflight table, with one field per column in column order.
 */
public final class ScanInflightEntity {
    private final String key;
    private final String uri;
    private final int batchSize;
    private final long startedAt;
    /**
     * size and mtime are boxed Longs, so a row can carry no value for them; equals compares them
     * through Objects.equals, so two nulls match and a null never equals a number.
     */
    private final Long size;
    private final Long mtime;

    public ScanInflightEntity(String key, String uri, int batchSize, long startedAt, Long size, Long mtime) {
        this.key = key;
        this.uri = uri;
        this.batchSize = batchSize;
        this.startedAt = startedAt;
        this.size = size;
        this.mtime = mtime;
    }

    public final String getKey() {
        return this.key;
    }

    public final String getUri() {
        return this.uri;
    }

    public final int getBatchSize() {
        return this.batchSize;
    }

    public final long getStartedAt() {
        return this.startedAt;
    }

    public final Long getSize() {
        return this.size;
    }

    public final Long getMtime() {
        return this.mtime;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false here instead of throwing.
        if (!(object instanceof ScanInflightEntity)) {
            return false;
        }
        ScanInflightEntity other = (ScanInflightEntity) object;
        return java.util.Objects.equals(this.key, other.key)
            && java.util.Objects.equals(this.uri, other.uri)
            && this.batchSize == other.batchSize
            && this.startedAt == other.startedAt
            && java.util.Objects.equals(this.size, other.size)
            && java.util.Objects.equals(this.mtime, other.mtime);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes batchSize and startedAt and combines them with the other four fields
        // in the same order that equals checks them.
        return java.util.Objects.hash(key, uri, batchSize, startedAt, size, mtime);
    }

    @Override
    public String toString() {
        return "ScanInflightEntity(" + "key=" + this.key + ", " + "uri=" + this.uri + ", " + "batchSize=" + this.batchSize + ", " + "startedAt=" + this.startedAt + ", " + "size=" + this.size + ", " + "mtime=" + this.mtime + ")";
    }
}
