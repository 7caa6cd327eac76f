/*
 * Holds one scan_job row as an immutable value with eleven final fields, set once by the
 * constructor and read only through getters. equals and hashCode both cover all eleven fields, so
 * equal objects always share a hash code. The String fields and finishedAt are references and may
 * be null; they are compared through Objects.equals, so null matches only null.
 */
package com.jalvirix.librarydb.db;

/**
 * One row of the scan_job table, with one field per column in column order.
 */
public final class ScanJobEntity {
    private final long id;
    private final String kind;
    private final String state;
    private final String phase;
    private final long startedAt;
    private final long updatedAt;
    /**
     * finishedAt is the only boxed number among the fields, unlike startedAt and updatedAt, so it
     * alone of the numeric columns can hold no value.
     */
    private final Long finishedAt;
    private final int done;
    private final int total;
    private final int written;
    private final String error;

    public ScanJobEntity(long id, String kind, String state, String phase, long startedAt, long updatedAt, Long finishedAt, int done, int total, int written, String error) {
        this.id = id;
        this.kind = kind;
        this.state = state;
        this.phase = phase;
        this.startedAt = startedAt;
        this.updatedAt = updatedAt;
        this.finishedAt = finishedAt;
        this.done = done;
        this.total = total;
        this.written = written;
        this.error = error;
    }

    public final long getId() {
        return this.id;
    }

    public final String getKind() {
        return this.kind;
    }

    public final String getState() {
        return this.state;
    }

    public final String getPhase() {
        return this.phase;
    }

    public final long getStartedAt() {
        return this.startedAt;
    }

    public final long getUpdatedAt() {
        return this.updatedAt;
    }

    public final Long getFinishedAt() {
        return this.finishedAt;
    }

    public final int getDone() {
        return this.done;
    }

    public final int getTotal() {
        return this.total;
    }

    public final int getWritten() {
        return this.written;
    }

    public final String getError() {
        return this.error;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ScanJobEntity)) {
            return false;
        }
        ScanJobEntity other = (ScanJobEntity) object;
        // Primitive fields are compared with == and reference fields with Objects.equals. The
        // order of the checks only decides how soon a mismatch ends the comparison, not the
        // result.
        return this.id == other.id
            && java.util.Objects.equals(this.kind, other.kind)
            && java.util.Objects.equals(this.state, other.state)
            && java.util.Objects.equals(this.phase, other.phase)
            && this.startedAt == other.startedAt
            && this.updatedAt == other.updatedAt
            && java.util.Objects.equals(this.finishedAt, other.finishedAt)
            && this.done == other.done
            && this.total == other.total
            && this.written == other.written
            && java.util.Objects.equals(this.error, other.error);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the primitives and mixes in the same eleven fields that equals
        // compares, which keeps equal jobs on equal hash codes.
        return java.util.Objects.hash(id, kind, state, phase, startedAt, updatedAt, finishedAt, done, total, written, error);
    }

    @Override
    public String toString() {
        // Null fields print as the text null, and the fields appear in constructor order.
        return "ScanJobEntity(" + "id=" + this.id + ", " + "kind=" + this.kind + ", " + "state=" + this.state + ", " + "phase=" + this.phase + ", " + "startedAt=" + this.startedAt + ", " + "updatedAt=" + this.updatedAt + ", " + "finishedAt=" + this.finishedAt + ", " + "done=" + this.done + ", " + "total=" + this.total + ", " + "written=" + this.written + ", " + "error=" + this.error + ")";
    }
}
