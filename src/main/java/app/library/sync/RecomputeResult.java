/*
 * Holds the outcome of a browse recompute: the album keys touched and how many title, artist and
 * genre keys were processed, with value equality over all four fields.
 */
package app.library.sync;

import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class RecomputeResult {
    /**
     * The set is stored as passed in; BrowseIndexer passes a LinkedHashSet in first-seen order.
     */
    private final Set albumKeys;
    private final int titleCount;
    private final int artistCount;
    private final int genreCount;

    public RecomputeResult(Set albumKeys, int titleCount, int artistCount, int genreCount) {
        Intrinsics.checkNotNullParameter(albumKeys, "albumKeys");
        this.albumKeys = albumKeys;
        this.titleCount = titleCount;
        this.artistCount = artistCount;
        this.genreCount = genreCount;
    }

    public final Set<String> getAlbumKeys() {
        return this.albumKeys;
    }

    public final int getArtistCount() {
        return this.artistCount;
    }

    public final int getGenreCount() {
        return this.genreCount;
    }

    /**
     * Looks only at the three counts; albumKeys plays no part.
     */
    public final boolean isEmpty() {
        return this.titleCount == 0 && this.artistCount == 0 && this.genreCount == 0;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RecomputeResult)) {
            return false;
        }
        RecomputeResult recomputeResult = (RecomputeResult) other;
        return Intrinsics.areEqual(this.albumKeys, recomputeResult.albumKeys) && this.titleCount == recomputeResult.titleCount && this.artistCount == recomputeResult.artistCount && this.genreCount == recomputeResult.genreCount;
    }

    public int hashCode() {
        return (((((this.albumKeys.hashCode() * 31) + Integer.hashCode(this.titleCount)) * 31) + Integer.hashCode(this.artistCount)) * 31) + Integer.hashCode(this.genreCount);
    }

    public String toString() {
        return "RecomputeResult(albumKeys=" + this.albumKeys + ", titles=" + this.titleCount + ", artists=" + this.artistCount + ", genres=" + this.genreCount + ')';
    }
}
