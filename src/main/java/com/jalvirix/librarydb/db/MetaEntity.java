/*
 * Immutable key and long value pair for one meta row. Both fields are fixed by the constructor and
 * decide equals, hashCode and toString.
 */
package com.jalvirix.librarydb.db;

/**
 * One row of the meta table, with one field per column in column order.
 */
public final class MetaEntity {
    private final String key;
    private final long value;

    public MetaEntity(String key, long value) {
        this.key = key;
        this.value = value;
    }

    public final String getKey() {
        return this.key;
    }

    public final long getValue() {
        return this.value;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof MetaEntity)) {
            return false;
        }
        MetaEntity other = (MetaEntity) object;
        // value is compared as a primitive, so two rows with the same key and values 0 and 1
        // differ. A null key equals only another null key.
        return java.util.Objects.equals(this.key, other.key)
            && this.value == other.value;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(key, value);
    }

    @Override
    public String toString() {
        return "MetaEntity(" + "key=" + this.key + ", " + "value=" + this.value + ")";
    }
}
