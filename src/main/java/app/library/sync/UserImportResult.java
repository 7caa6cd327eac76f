/*
 * Immutable value with three counts, which are compared, hashed and printed in constructor order.
 */
package app.library.sync;

// Counts from a user-data import: written, unchanged and skipped rows.
public final class UserImportResult {
    private final int skipped;
    private final int unchanged;
    private final int written;

    /**
     * Arguments come in written, unchanged, skipped order. Each field is assigned by name, so the
     * order of the field declarations does not matter.
     */
    public UserImportResult(int written, int unchanged, int skipped) {
        this.written = written;
        this.unchanged = unchanged;
        this.skipped = skipped;
    }

    public final int getSkipped() {
        return this.skipped;
    }

    public final int getUnchanged() {
        return this.unchanged;
    }

    public final int getWritten() {
        return this.written;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UserImportResult)) {
            return false;
        }
        UserImportResult userImportResult = (UserImportResult) other;
        // All three counts must match, and hashCode mixes them in the same order with factor 31,
        // so equal results hash equally.
        return this.written == userImportResult.written && this.unchanged == userImportResult.unchanged && this.skipped == userImportResult.skipped;
    }

    public int hashCode() {
        return (((Integer.hashCode(this.written) * 31) + Integer.hashCode(this.unchanged)) * 31) + Integer.hashCode(this.skipped);
    }

    public String toString() {
        int written = this.written;
        int unchanged = this.unchanged;
        int skipped = this.skipped;
        StringBuilder sb = new StringBuilder("UserImportResult(written=");
        sb.append(written);
        sb.append(", unchanged=");
        sb.append(unchanged);
        sb.append(", skipped=");
        sb.append(skipped);
        sb.append(")");
        return sb.toString();
    }
}
