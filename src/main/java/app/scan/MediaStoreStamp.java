/*
 * Holds an immutable snapshot of one media-store row: numeric id, relative path, name, size,
 * modification time and optional duration. StampHasher.hashStamps reads these six values to
 * fingerprint a collection of rows. Equality and hashing cover all six.
 */
package app.scan;

public final class MediaStoreStamp {
    /**
     * Nullable; StampHasher mixes in 0 when it is absent.
     */
    private final Long durationMs;
    private final long id;
    private final long mtimeMs;
    private final String name;
    /**
     * Nullable; when it is null, StampHasher mixes in a fixed constant instead of a string hash.
     */
    private final String relativePath;
    private final long size;

    /**
     * Only name is null-checked; relativePath and durationMs may be null, and id, size and mtimeMs
     * are primitives.
     */
    public MediaStoreStamp(
            long id, String relativePath, String name, long size, long mtimeMs, Long durationMs) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
        this.id = id;
        this.relativePath = relativePath;
        this.name = name;
        this.size = size;
        this.mtimeMs = mtimeMs;
        this.durationMs = durationMs;
    }

    public final Long getDurationMs() {
        return this.durationMs;
    }

    public final long getId() {
        return this.id;
    }

    public final long getMtimeMs() {
        return this.mtimeMs;
    }

    public final String getName() {
        return this.name;
    }

    public final String getRelativePath() {
        return this.relativePath;
    }

    public final long getSize() {
        return this.size;
    }

    /**
     * Compares id first, then the remaining fields in constructor order, returning at the first
     * difference.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MediaStoreStamp)) {
            return false;
        }
        MediaStoreStamp stamp = (MediaStoreStamp) obj;
        if (this.id != stamp.id) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.relativePath, stamp.relativePath)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.name, stamp.name)) {
            return false;
        }
        if (this.size != stamp.size) {
            return false;
        }
        if (this.mtimeMs != stamp.mtimeMs) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.durationMs, stamp.durationMs)) {
            return false;
        }
        return true;
    }

    /**
     * Multiplier-31 hash in constructor order, using Long.hashCode for the three long fields, with
     * nulls adding 0. It is separate from StampHasher's 64-bit stamp hash.
     */
    public int hashCode() {
        int result = Long.hashCode(this.id) * 31;
        String relativePath = this.relativePath;
        int rightHash = (((((((result + (relativePath == null ? 0 : relativePath.hashCode())) * 31)
                + this.name.hashCode()) * 31)
                + Long.hashCode(this.size)) * 31)
                + Long.hashCode(this.mtimeMs)) * 31;
        Long durationMs = this.durationMs;
        return rightHash + (durationMs != null ? durationMs.hashCode() : 0);
    }

    /**
     * The printed prefix is MsStamp rather than the class name, so searching logs for
     * MediaStoreStamp will not find these lines.
     */
    public String toString() {
        long id = this.id;
        String relativePath = this.relativePath;
        String name = this.name;
        long size = this.size;
        long mtimeMs = this.mtimeMs;
        Long durationMs = this.durationMs;

        StringBuilder sb = new StringBuilder();
        sb.append("MsStamp(id=").append(id)
                .append(", relativePath=").append(relativePath)
                .append(", name=").append(name)
                .append(", size=").append(size)
                .append(", mtimeMs=").append(mtimeMs)
                .append(", durationMs=").append(durationMs)
                .append(")");
        return sb.toString();
    }
}
