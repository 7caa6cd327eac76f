/*
 * Immutable pair of a volume name and a media id, which parseLegacyRef creates only with a
 * positive id and withLegacyLocation reads back.
 */
package app.library.sync;

import kotlin.jvm.internal.Intrinsics;

public final class LegacyMediaStoreRef {
    private final long mediaId;
    private final String volumeName;

    public LegacyMediaStoreRef(String volumeName, long mediaId) {
        Intrinsics.checkNotNullParameter(volumeName, "volumeName");
        this.volumeName = volumeName;
        this.mediaId = mediaId;
    }

    public final long getMediaId() {
        return this.mediaId;
    }

    public final String getVolumeName() {
        return this.volumeName;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LegacyMediaStoreRef)) {
            return false;
        }
        LegacyMediaStoreRef legacyMediaStoreRef = (LegacyMediaStoreRef) other;
        // Volume names are compared exactly, so names that differ only in case make distinct refs.
        return Intrinsics.areEqual(this.volumeName, legacyMediaStoreRef.volumeName) && this.mediaId == legacyMediaStoreRef.mediaId;
    }

    public int hashCode() {
        return (this.volumeName.hashCode() * 31) + Long.hashCode(this.mediaId);
    }

    /**
     * The string form uses the labels "LegacyMsRef" and "id" rather than the class and field
     * names.
     */
    public String toString() {
        String volumeName = this.volumeName;
        long mediaId = this.mediaId;
        StringBuilder sb = new StringBuilder("LegacyMsRef(volumeName=");
        sb.append(volumeName);
        sb.append(", id=");
        sb.append(mediaId);
        sb.append(")");
        return sb.toString();
    }
}
