/*
 * Computes a 64-bit fingerprint over media-store stamps, either in one pass through hashStamps or
 * incrementally through Accumulator. Each stamp is hashed by chaining its fields through mix, and
 * the per-stamp hashes are summed with a count term, so iteration order does not change the
 * result.
 */
package app.scan;

import java.util.Collection;
import java.util.Iterator;

public final class StampHasher {
    public static final StampHasher instance = new StampHasher();

    private StampHasher() {
    }

    /**
     * Calling add once per stamp makes value() equal hashStamps over the same stamps, since both
     * compute count times the same constant plus the sum of hashStamp results.
     */
    public static final class Accumulator {
        private long count;
        private long hash;

        public final void add(long id, String relativePath, String name, long size, long mtimeMs,
                Long durationMs) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
            this.count++;
            this.hash += StampHasher.instance.hashStamp(id,
                    relativePath,
                    name,
                    size,
                    mtimeMs,
                    durationMs);
        }

        public final long value() {
            return (this.count * -7046029254386353131L) + this.hash;
        }
    }

    // SplitMix64-style bit mixer
    private final long mix(long x) {
        // Adds a constant, then applies three rounds of xor with a right shift, the first two
        // followed by a multiplication.
        long z = x + -7046029254386353131L;
        long z2 = (z ^ (z >>> 30)) * -4658895280553007687L;
        long z3 = (z2 ^ (z2 >>> 27)) * -7723592293110705685L;
        return z3 ^ (z3 >>> 31);
    }

    // Order-independent: per-stamp hashes are summed
    public final long hashStamps(Collection<MediaStoreStamp> stamps) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(stamps, "stamps");
        // Starting from the count term makes an empty collection hash to 0; long sums wrap on
        // overflow, and the total still does not depend on order.
        long acc = -7046029254386353131L * stamps.size();
        Iterator<MediaStoreStamp> iterator = stamps.iterator();
        while (iterator.hasNext()) {
            MediaStoreStamp next = iterator.next();
            acc += hashStamp(
                    next.getId(),
                    next.getRelativePath(),
                    next.getName(),
                    next.getSize(),
                    next.getMtimeMs(),
                    next.getDurationMs());
        }
        return acc;
    }

    public final long hashStamp(long id, String relativePath, String name, long size,
            long mtimeMs, Long durationMs) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
        // Fields enter in a fixed chain (id, size, mtime, duration, name, path), each xored into
        // the previous result and then mixed, so swapping the size and mtime values changes the
        // hash. name.hashCode() is an int and is sign-extended before the xor.
        long h = mix(id);
        long h2 = mix(h ^ size);
        long h3 = mix(h2 ^ mtimeMs);
        long h4 = mix(
                h3 ^ (durationMs != null ? durationMs.longValue() : 0L));
        long h5 = mix(
                h4 ^ name.hashCode());
        return mix(h5 ^ (relativePath != null ? relativePath.hashCode() : 1540483477L));
    }
}
