/*
 * Immutable holder for one stored volume: its id, label, removability, mount state, last-seen time
 * and the index version and generation recorded at its last completed scan. Equality and hashing
 * cover all seven fields, so two instances match only when every column matches.
 */
package com.jalvirix.librarydb.db;

/**
 * One row of the volume table, with one field per column in column order.
 */
public final class VolumeEntity {
    private final String id;
    private final String label;
    private final boolean removable;
    /**
     * The scan coordinator writes either "mounted" or "unavailable" here.
     */
    private final String state;
    /**
     * Set to the refresh time while the volume is mounted; otherwise the coordinator keeps the
     * stored value, or 0 when the volume was never stored.
     */
    private final long lastSeenAt;
    private final String msVersion;
    /**
     * Boxed so that null can mean no generation has been recorded; the coordinator writes it only
     * after it has fully read the volume.
     */
    private final Long msGeneration;

    public VolumeEntity(String id, String label, boolean removable, String state, long lastSeenAt, String msVersion, Long msGeneration) {
        this.id = id;
        this.label = label;
        this.removable = removable;
        this.state = state;
        this.lastSeenAt = lastSeenAt;
        this.msVersion = msVersion;
        this.msGeneration = msGeneration;
    }

    public final String getId() {
        return this.id;
    }

    public final String getLabel() {
        return this.label;
    }

    public final boolean getRemovable() {
        return this.removable;
    }

    public final String getState() {
        return this.state;
    }

    public final long getLastSeenAt() {
        return this.lastSeenAt;
    }

    public final String getMsVersion() {
        return this.msVersion;
    }

    public final Long getMsGeneration() {
        return this.msGeneration;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof VolumeEntity)) {
            return false;
        }
        VolumeEntity other = (VolumeEntity) object;
        // Objects.equals treats two nulls as equal, so the nullable label, msVersion and
        // msGeneration compare without a null check.
        return java.util.Objects.equals(this.id, other.id)
            && java.util.Objects.equals(this.label, other.label)
            && this.removable == other.removable
            && java.util.Objects.equals(this.state, other.state)
            && this.lastSeenAt == other.lastSeenAt
            && java.util.Objects.equals(this.msVersion, other.msVersion)
            && java.util.Objects.equals(this.msGeneration, other.msGeneration);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal rows always produce the same
        // hash.
        return java.util.Objects.hash(id, label, removable, state, lastSeenAt, msVersion, msGeneration);
    }

    @Override
    public String toString() {
        return "VolumeEntity(" + "id=" + this.id + ", " + "label=" + this.label + ", " + "removable=" + this.removable + ", " + "state=" + this.state + ", " + "lastSeenAt=" + this.lastSeenAt + ", " + "msVersion=" + this.msVersion + ", " + "msGeneration=" + this.msGeneration + ")";
    }
}
