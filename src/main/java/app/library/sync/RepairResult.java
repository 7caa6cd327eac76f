/*
 * Immutable record of one repair run, holding two flags, skipped and done, and five integer
 * counters named legacy, rekeyed, missing, unresolved and merged. The mask-taking constructor
 * fills omitted arguments with false or 0, and copyDefaults builds a changed copy through copy.
 * Equality, hash and string form cover all seven fields.
 */
package app.library.sync;

import kotlin.jvm.internal.DefaultConstructorMarker;

// Counters reported by one repair pass.
public final class RepairResult {
    private final boolean done;
    private final int legacy;
    private final int merged;
    private final int missing;
    private final int rekeyed;
    private final boolean skipped;
    private final int unresolved;

    public RepairResult(boolean skipped, int legacy, int rekeyed, int missing, int unresolved, int merged, boolean done) {
        this.skipped = skipped;
        this.legacy = legacy;
        this.rekeyed = rekeyed;
        this.missing = missing;
        this.unresolved = unresolved;
        this.merged = merged;
        this.done = done;
    }

    /**
     * Mask bits follow parameter order: 1 skipped, 2 legacy, 4 rekeyed, 8 missing, 16 unresolved,
     * 32 merged and 64 done. A set bit discards the argument and uses false or 0. Example: mask
     * 127 gives skipped false, done false and every count 0.
     */
    public RepairResult(boolean skipped, int legacy, int rekeyed, int missing, int unresolved, int merged, boolean done, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? false : skipped, (mask & 2) != 0 ? 0 : legacy, (mask & 4) != 0 ? 0 : rekeyed, (mask & 8) != 0 ? 0 : missing, (mask & 16) != 0 ? 0 : unresolved, (mask & 32) != 0 ? 0 : merged, (mask & 64) != 0 ? false : done);
    }

    /**
     * Here a set bit means the opposite: keep r's field rather than use a default. Example: mask
     * 123 sets every bit except 4, so it returns a copy of r with only rekeyed taken from the
     * argument.
     */
    public static RepairResult copyDefaults(RepairResult r, boolean skipped, int legacy, int rekeyed, int missing, int unresolved, int merged, boolean done, int mask, Object unused) {
        return r.copy((mask & 1) != 0 ? r.skipped : skipped, (mask & 2) != 0 ? r.legacy : legacy, (mask & 4) != 0 ? r.rekeyed : rekeyed, (mask & 8) != 0 ? r.missing : missing, (mask & 16) != 0 ? r.unresolved : unresolved, (mask & 32) != 0 ? r.merged : merged, (mask & 64) != 0 ? r.done : done);
    }

    public final RepairResult copy(boolean skipped, int legacy, int rekeyed, int missing, int unresolved, int merged, boolean done) {
        return new RepairResult(skipped, legacy, rekeyed, missing, unresolved, merged, done);
    }

    public final boolean getDone() {
        return this.done;
    }

    public final int getLegacy() {
        return this.legacy;
    }

    public final int getMerged() {
        return this.merged;
    }

    public final int getMissing() {
        return this.missing;
    }

    public final int getRekeyed() {
        return this.rekeyed;
    }

    public final boolean getSkipped() {
        return this.skipped;
    }

    public final int getUnresolved() {
        return this.unresolved;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RepairResult)) {
            return false;
        }
        RepairResult other = (RepairResult) obj;
        // All seven fields must match, so results with equal counts but different done flags
        // differ.
        if (this.skipped != other.skipped || this.legacy != other.legacy || this.rekeyed != other.rekeyed || this.missing != other.missing || this.unresolved != other.unresolved || this.merged != other.merged || this.done != other.done) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return (((((((((((Boolean.hashCode(this.skipped) * 31) + Integer.hashCode(this.legacy)) * 31) + Integer.hashCode(this.rekeyed)) * 31) + Integer.hashCode(this.missing)) * 31) + Integer.hashCode(this.unresolved)) * 31) + Integer.hashCode(this.merged)) * 31) + Boolean.hashCode(this.done);
    }

    public String toString() {
        boolean skipped = this.skipped;
        int legacy = this.legacy;
        int rekeyed = this.rekeyed;
        int missing = this.missing;
        int unresolved = this.unresolved;
        int merged = this.merged;
        boolean done = this.done;
        StringBuilder sb = new StringBuilder();
        sb.append("RepairResult(skipped=");
        sb.append(skipped);
        sb.append(", legacy=");
        sb.append(legacy);
        sb.append(", rekeyed=");
        sb.append(rekeyed);
        sb.append(", missing=");
        sb.append(missing);
        sb.append(", unresolved=");
        sb.append(unresolved);
        sb.append(", merged=");
        sb.append(merged);
        sb.append(", done=");
        sb.append(done);
        sb.append(")");
        return sb.toString();
    }
}
