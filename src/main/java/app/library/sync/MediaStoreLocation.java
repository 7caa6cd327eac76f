/*
 * Immutable value holding a volume name, an optional relative path and a display name, with
 * equality, hashing and text built from all three.
 */
package app.library.sync;

import kotlin.jvm.internal.Intrinsics;

public final class MediaStoreLocation {
    private final String volumeName;

    private final String relativePath;

    private final String displayName;

    /**
     * volumeName and displayName are checked non-null; relativePath may be null.
     */
    public MediaStoreLocation(String volumeName, String relativePath, String displayName) {
        Intrinsics.checkNotNullParameter(volumeName, "volumeName");
        Intrinsics.checkNotNullParameter(displayName, "displayName");
        this.volumeName = volumeName;
        this.relativePath = relativePath;
        this.displayName = displayName;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final String getRelativePath() {
        return this.relativePath;
    }

    public final String getVolumeName() {
        return this.volumeName;
    }

    @Override // java.lang.Object
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof MediaStoreLocation)) {
            return false;
        }

        MediaStoreLocation mediaStoreLocation = (MediaStoreLocation) other;
        if (!Intrinsics.areEqual(this.volumeName, mediaStoreLocation.volumeName)) {
            return false;
        }

        if (!Intrinsics.areEqual(this.relativePath, mediaStoreLocation.relativePath)) {
            return false;
        }

        if (!Intrinsics.areEqual(this.displayName, mediaStoreLocation.displayName)) {
            return false;
        }

        return true;
    }

    @Override // java.lang.Object
    public int hashCode() {
        // A null relativePath adds 0, so two locations without a path and with equal other fields
        // hash alike, matching equals, which treats two nulls as equal.
        int value = this.volumeName.hashCode() * 31;
        String relativePath = this.relativePath;
        int result = (value + (relativePath == null ? 0 : relativePath.hashCode())) * 31;
        result += this.displayName.hashCode();
        return result;
    }

    @Override // java.lang.Object
    public String toString() {
        // The text label is MsLocation rather than the class name, so log output shows
        // MsLocation(...).
        return "MsLocation(volumeName=" + this.volumeName + ", relativePath=" + this.relativePath + ", displayName=" + this.displayName + ')';
    }
}
