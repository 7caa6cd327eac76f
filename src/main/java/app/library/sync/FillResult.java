/*
 * Immutable result holding a written count, a skipped count and a non-null map of aliases, and its
 * equality, hash and string form cover all three.
 */
package app.library.sync;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class FillResult {
    /**
     * A raw Map whose own equals decides equality, so two results with the same entries in
     * different map implementations still compare equal.
     */
    private final Map aliases;
    private final int skipped;
    private final int written;

    /**
     * Arguments come in written, skipped, aliases order, and only aliases is null-checked.
     */
    public FillResult(int written, int skipped, Map aliases) {
        Intrinsics.checkNotNullParameter(aliases, "aliases");
        this.written = written;
        this.skipped = skipped;
        this.aliases = aliases;
    }

    public final Map getAliases() {
        return this.aliases;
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
        if (!(other instanceof FillResult)) {
            return false;
        }
        FillResult fillResult = (FillResult) other;
        return this.written == fillResult.written && this.skipped == fillResult.skipped && Intrinsics.areEqual(this.aliases, fillResult.aliases);
    }

    public int hashCode() {
        return (((Integer.hashCode(this.written) * 31) + Integer.hashCode(this.skipped)) * 31) + this.aliases.hashCode();
    }

    public String toString() {
        int written = this.written;
        int skipped = this.skipped;
        Map map = this.aliases;
        StringBuilder sb = new StringBuilder("FillResult(written=");
        sb.append(written);
        sb.append(", skipped=");
        sb.append(skipped);
        sb.append(", aliases=");
        sb.append(map);
        sb.append(")");
        return sb.toString();
    }
}
