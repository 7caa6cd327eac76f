/*
 * Immutable value of one blacklist entry with value equality over all five fields;
 * ScanDaoImpl.readBlacklist builds it from the columns key, size, mtime, reason and at, and its
 * upsert adapter writes it back.
 */
package com.jalvirix.librarydb.db;

/**
 * One row of the scan_blacklist table, with one field per column in column order.
 */
public final class ScanBlacklistEntity {
    private final String key;
    /**
     * size and mtime are boxed Longs and may be null, read with longOrNull; at is a primitive long
     * and always holds a value.
     */
    private final Long size;
    private final Long mtime;
    private final String reason;
    private final long at;

    public ScanBlacklistEntity(String key, Long size, Long mtime, String reason, long at) {
        this.key = key;
        this.size = size;
        this.mtime = mtime;
        this.reason = reason;
        this.at = at;
    }

    public final String getKey() {
        return this.key;
    }

    public final Long getSize() {
        return this.size;
    }

    public final Long getMtime() {
        return this.mtime;
    }

    public final String getReason() {
        return this.reason;
    }

    public final long getAt() {
        return this.at;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ScanBlacklistEntity)) {
            return false;
        }
        ScanBlacklistEntity other = (ScanBlacklistEntity) object;
        // The Long fields go through Objects.equals, comparing values rather than boxed
        // references; at, a primitive, uses ==.
        return java.util.Objects.equals(this.key, other.key)
            && java.util.Objects.equals(this.size, other.size)
            && java.util.Objects.equals(this.mtime, other.mtime)
            && java.util.Objects.equals(this.reason, other.reason)
            && this.at == other.at;
    }

    @Override
    public int hashCode() {
        // Objects.hash autoboxes at and folds all five fields in declaration order.
        return java.util.Objects.hash(key, size, mtime, reason, at);
    }

    @Override
    public String toString() {
        return "ScanBlacklistEntity(" + "key=" + this.key + ", " + "size=" + this.size + ", " + "mtime=" + this.mtime + ", " + "reason=" + this.reason + ", " + "at=" + this.at + ")";
    }
}
