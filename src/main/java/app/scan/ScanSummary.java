/*
 * Immutable result record for one scan run, holding outcome flags, an optional error, a kind
 * label, per-category counters, id and library lists, the duration and a sequence list. A summary
 * is built through the full constructor, through the mask constructor that swaps chosen arguments
 * for defaults, or through copy and copyWithDefaults, which derive a new summary from an existing
 * one. equals, hashCode and toString all cover the same twenty fields in the same order, so
 * summaries that are equal also hash alike.
 */
package app.scan;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ScanSummary {
    /**
     * Companion holds no members or state.
     */
    public static final Companion Companion = new Companion(null);

    private final boolean ok;
    private final boolean cancelled;
    /**
     * The only reference field that may be null: the constructor checks kind and the three lists,
     * but not error.
     */
    private final String error;
    private final String kind;
    private final int added;
    private final int updated;
    private final int relocated;
    private final int missing;
    private final int unavailable;
    private final int restored;
    private final int readFailed;
    private final int blacklisted;
    private final int read;
    private final int total;
    private final boolean permission;
    /**
     * The three lists are stored as the references passed in; this class makes no copy, and the
     * getters return those same references.
     */
    private final List addedIds;
    private final List libraries;
    private final long durationMs;
    private final int excluded;
    private final List seqs;

    /**
     * Throws through Intrinsics if kind, addedIds, libraries or seqs is null, before any field is
     * assigned.
     */
    public ScanSummary(boolean ok, boolean cancelled, String error, String kind, int added, int updated, int relocated, int missing, int unavailable, int restored, int readFailed, int blacklisted, int read, int total, boolean permission, List addedIds, List libraries, long durationMs, int excluded, List seqs) {
        Intrinsics.checkNotNullParameter(kind, "kind");
        Intrinsics.checkNotNullParameter(addedIds, "addedIds");
        Intrinsics.checkNotNullParameter(libraries, "libraries");
        Intrinsics.checkNotNullParameter(seqs, "seqs");
        this.ok = ok;
        this.cancelled = cancelled;
        this.error = error;
        this.kind = kind;
        this.added = added;
        this.updated = updated;
        this.relocated = relocated;
        this.missing = missing;
        this.unavailable = unavailable;
        this.restored = restored;
        this.readFailed = readFailed;
        this.blacklisted = blacklisted;
        this.read = read;
        this.total = total;
        this.permission = permission;
        this.addedIds = addedIds;
        this.libraries = libraries;
        this.durationMs = durationMs;
        this.excluded = excluded;
        this.seqs = seqs;
    }

    // Each bit set in mask replaces the matching argument with its default value.
    public ScanSummary(boolean ok, boolean cancelled, String error, String kind, int added, int updated, int relocated, int missing, int unavailable, int restored, int readFailed, int blacklisted, int read, int total, boolean permission, List addedIds, List libraries, long durationMs, int excluded, List seqs, int mask, DefaultConstructorMarker marker) {
        // Bits follow argument order as powers of two, starting at 1 for ok, so seqs is 524288.
        // Bit 1 is never tested, so ok is always taken as passed. Defaults are false, null,
        // "incremental" for kind, zero for the counters and the duration, and an empty list for
        // each list. For example, mask 24 (8 + 16) sets kind to "incremental" and added to 0,
        // whatever was passed. The marker argument only separates this signature from the full
        // one.
        this(ok, (mask & 2) != 0 ? false : cancelled, (mask & 4) != 0 ? null : error, (mask & 8) != 0 ? "incremental" : kind, (mask & 16) != 0 ? 0 : added, (mask & 32) != 0 ? 0 : updated, (mask & 64) != 0 ? 0 : relocated, (mask & 128) != 0 ? 0 : missing, (mask & 256) != 0 ? 0 : unavailable, (mask & 512) != 0 ? 0 : restored, (mask & 1024) != 0 ? 0 : readFailed, (mask & 2048) != 0 ? 0 : blacklisted, (mask & 4096) != 0 ? 0 : read, (mask & 8192) != 0 ? 0 : total, (mask & 16384) != 0 ? false : permission, (mask & 32768) != 0 ? CollectionsKt.emptyList() : addedIds, (mask & 65536) != 0 ? CollectionsKt.emptyList() : libraries, (mask & 131072) != 0 ? 0L : durationMs, (mask & 262144) != 0 ? 0 : excluded, (mask & 524288) != 0 ? CollectionsKt.emptyList() : seqs);
    }

    // Each bit set in mask keeps the summary's current value instead of the argument.
    public static ScanSummary copyWithDefaults(ScanSummary summary, boolean ok, boolean cancelled, String error, String kind, int added, int updated, int relocated, int missing, int unavailable, int restored, int readFailed, int blacklisted, int read, int total, boolean permission, List addedIds, List libraries, long durationMs, int excluded, List seqs, int mask, Object unused) {
        // Uses the same bit layout as the mask constructor, but here bit 1 is honoured for ok, and
        // the last argument is ignored. With mask 1 the result keeps summary's ok and takes every
        // other field from the arguments. All values then go through copy, so a null kind or list
        // that reaches it still throws.
        return summary.copy((mask & 1) != 0 ? summary.ok : ok, (mask & 2) != 0 ? summary.cancelled : cancelled, (mask & 4) != 0 ? summary.error : error, (mask & 8) != 0 ? summary.kind : kind, (mask & 16) != 0 ? summary.added : added, (mask & 32) != 0 ? summary.updated : updated, (mask & 64) != 0 ? summary.relocated : relocated, (mask & 128) != 0 ? summary.missing : missing, (mask & 256) != 0 ? summary.unavailable : unavailable, (mask & 512) != 0 ? summary.restored : restored, (mask & 1024) != 0 ? summary.readFailed : readFailed, (mask & 2048) != 0 ? summary.blacklisted : blacklisted, (mask & 4096) != 0 ? summary.read : read, (mask & 8192) != 0 ? summary.total : total, (mask & 16384) != 0 ? summary.permission : permission, (mask & 32768) != 0 ? summary.addedIds : addedIds, (mask & 65536) != 0 ? summary.libraries : libraries, (mask & 131072) != 0 ? summary.durationMs : durationMs, (mask & 262144) != 0 ? summary.excluded : excluded, (mask & 524288) != 0 ? summary.seqs : seqs);
    }

    /**
     * Builds a new summary from exactly the given values and never reads the receiver's fields.
     * The same null checks run twice, here and again in the constructor.
     */
    public final ScanSummary copy(boolean ok, boolean cancelled, String error, String kind, int added, int updated, int relocated, int missing, int unavailable, int restored, int readFailed, int blacklisted, int read, int total, boolean permission, List addedIds, List libraries, long durationMs, int excluded, List seqs) {
        Intrinsics.checkNotNullParameter(kind, "kind");
        Intrinsics.checkNotNullParameter(addedIds, "addedIds");
        Intrinsics.checkNotNullParameter(libraries, "libraries");
        Intrinsics.checkNotNullParameter(seqs, "seqs");
        return new ScanSummary(ok, cancelled, error, kind, added, updated, relocated, missing, unavailable, restored, readFailed, blacklisted, read, total, permission, addedIds, libraries, durationMs, excluded, seqs);
    }

    public final int getAdded() {
        return this.added;
    }

    public final List getAddedIds() {
        return this.addedIds;
    }

    public final int getBlacklisted() {
        return this.blacklisted;
    }

    /**
     * Compares fields in declaration order and returns at the first difference; the instanceof
     * test also rejects null.
     */
    @Override // java.lang.Object
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ScanSummary)) {
            return false;
        }
        ScanSummary scanSummary = (ScanSummary) obj;
        if (this.ok != scanSummary.ok) {
            return false;
        }
        if (this.cancelled != scanSummary.cancelled) {
            return false;
        }
        // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals, so a null
        // error matches only another null error.
        if (!Intrinsics.areEqual(this.error, scanSummary.error)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.kind, scanSummary.kind)) {
            return false;
        }
        if (this.added != scanSummary.added) {
            return false;
        }
        if (this.updated != scanSummary.updated) {
            return false;
        }
        if (this.relocated != scanSummary.relocated) {
            return false;
        }
        if (this.missing != scanSummary.missing) {
            return false;
        }
        if (this.unavailable != scanSummary.unavailable) {
            return false;
        }
        if (this.restored != scanSummary.restored) {
            return false;
        }
        if (this.readFailed != scanSummary.readFailed) {
            return false;
        }
        if (this.blacklisted != scanSummary.blacklisted) {
            return false;
        }
        if (this.read != scanSummary.read) {
            return false;
        }
        if (this.total != scanSummary.total) {
            return false;
        }
        if (this.permission != scanSummary.permission) {
            return false;
        }
        // The lists compare through their own equals, so two distinct list objects holding equal
        // elements in the same order match for the usual List implementations.
        if (!Intrinsics.areEqual(this.addedIds, scanSummary.addedIds)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.libraries, scanSummary.libraries)) {
            return false;
        }
        if (this.durationMs != scanSummary.durationMs) {
            return false;
        }
        if (this.excluded != scanSummary.excluded) {
            return false;
        }
        return Intrinsics.areEqual(this.seqs, scanSummary.seqs);
    }

    public final boolean isCancelled() {
        return this.cancelled;
    }

    public final long getDurationMs() {
        return this.durationMs;
    }

    public final String getError() {
        return this.error;
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Folds each field in as result * 31 + fieldHash, in the same order equals checks them,
        // and a null error contributes 0. Overflow wraps silently, as int arithmetic does in Java.
        int result = (Boolean.hashCode(this.ok) * 31 + Boolean.hashCode(this.cancelled)) * 31;
        String error = this.error;
        return (((((((((((((((((result + (error == null ? 0 : error.hashCode())) * 31 + this.kind.hashCode()) * 31
                + Integer.hashCode(this.added)) * 31 + Integer.hashCode(this.updated)) * 31
                + Integer.hashCode(this.relocated)) * 31 + Integer.hashCode(this.missing)) * 31
                + Integer.hashCode(this.unavailable)) * 31 + Integer.hashCode(this.restored)) * 31
                + Integer.hashCode(this.readFailed)) * 31 + Integer.hashCode(this.blacklisted)) * 31
                + Integer.hashCode(this.read)) * 31 + Integer.hashCode(this.total)) * 31
                + Boolean.hashCode(this.permission)) * 31 + this.addedIds.hashCode()) * 31
                + this.libraries.hashCode()) * 31 + Long.hashCode(this.durationMs)) * 31
                + Integer.hashCode(this.excluded)) * 31 + this.seqs.hashCode();
    }

    public final int getExcluded() {
        return this.excluded;
    }

    public final String getKind() {
        return this.kind;
    }

    public final List getLibraries() {
        return this.libraries;
    }

    public final int getMissing() {
        return this.missing;
    }

    public final boolean isOk() {
        return this.ok;
    }

    public final boolean isPermission() {
        return this.permission;
    }

    public final int getRead() {
        return this.read;
    }

    public final int getReadFailed() {
        return this.readFailed;
    }

    public final int getRelocated() {
        return this.relocated;
    }

    public final int getRestored() {
        return this.restored;
    }

    public final List getSeqs() {
        return this.seqs;
    }

    public final int getTotal() {
        return this.total;
    }

    @Override // java.lang.Object
    public String toString() {
        // Prints every field as name=value in declaration order; the lists print through their own
        // toString, and a null error prints as "null".
        return "ScanSummary(ok=" + this.ok + ", cancelled=" + this.cancelled + ", error=" + this.error + ", kind=" + this.kind + ", added=" + this.added + ", updated=" + this.updated + ", relocated=" + this.relocated + ", missing=" + this.missing + ", unavailable=" + this.unavailable + ", restored=" + this.restored + ", readFailed=" + this.readFailed + ", blacklisted=" + this.blacklisted + ", read=" + this.read + ", total=" + this.total + ", permission=" + this.permission + ", addedIds=" + this.addedIds + ", libraries=" + this.libraries + ", durationMs=" + this.durationMs + ", excluded=" + this.excluded + ", seqs=" + this.seqs + ")";
    }

    public final int getUnavailable() {
        return this.unavailable;
    }

    public final int getUpdated() {
        return this.updated;
    }

    /**
     * Empty holder; the marker constructor just forwards to the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
