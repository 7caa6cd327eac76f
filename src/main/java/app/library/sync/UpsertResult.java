/*
 * Immutable value with three counts, which are compared, hashed and printed one by one.
 */
package app.library.sync;

// Counts from an upsert: written, skipped and recovered rows.
public final class UpsertResult {
    private final int recovered;
    private final int skipped;
    private final int written;

    /**
     * Arguments are positional in written, skipped, recovered order, and none is range-checked, so
     * any int is stored as given.
     */
    public UpsertResult(int written, int skipped, int recovered) {
        this.written = written;
        this.skipped = skipped;
        this.recovered = recovered;
    }

    public final int getRecovered() {
        return this.recovered;
    }

    public final int getSkipped() {
        return this.skipped;
    }

    public final int getWritten() {
        return this.written;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UpsertResult)) {
            return false;
        }
        UpsertResult upsertResult = (UpsertResult) other;
        // All three counts must match, and hashCode mixes them in the same order with factor 31,
        // so equal results hash equally.
        return this.written == upsertResult.written && this.skipped == upsertResult.skipped && this.recovered == upsertResult.recovered;
    }

    public int hashCode() {
        return (((Integer.hashCode(this.written) * 31) + Integer.hashCode(this.skipped)) * 31) + Integer.hashCode(this.recovered);
    }

    /**
     * The string form lists the counts in constructor order.
     */
    public String toString() {
        int written = this.written;
        int skipped = this.skipped;
        int recovered = this.recovered;
        StringBuilder sb = new StringBuilder("UpsertResult(written=");
        sb.append(written);
        sb.append(", skipped=");
        sb.append(skipped);
        sb.append(", recovered=");
        sb.append(recovered);
        sb.append(")");
        return sb.toString();
    }
}
