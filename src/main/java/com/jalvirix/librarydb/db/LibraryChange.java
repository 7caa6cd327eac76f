/*
 * Immutable record of one change: a long revision, a set of kind strings, a set of album key
 * strings and a userData flag. Equality, hashing and text form cover all four fields.
 */
package com.jalvirix.librarydb.db;

import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class LibraryChange {
    private final long revision;
    private final Set<String> kinds;
    private final Set<String> albumKeys;
    private final boolean userData;

    public LibraryChange(long revision, Set<String> kinds, Set<String> albumKeys, boolean userData) {
        // Both sets must be non-null; a null throws before any field is assigned.
        Intrinsics.checkNotNullParameter(kinds, "kinds");
        Intrinsics.checkNotNullParameter(albumKeys, "albumKeys");
        this.revision = revision;
        // The sets are stored by reference, not copied, so if a caller later mutates a set, this
        // object's equals, hashCode and toString results change with it.
        this.kinds = kinds;
        this.albumKeys = albumKeys;
        this.userData = userData;
    }

    public final long getRevision() {
        return revision;
    }

    public final Set<String> getKinds() {
        return kinds;
    }

    public final Set<String> getAlbumKeys() {
        return albumKeys;
    }

    public final boolean getUserData() {
        return userData;
    }

    @Override
    public String toString() {
        return "LibraryChange(revision=" + revision + ", kinds=" + kinds + ", albumKeys=" + albumKeys + ", userData=" + userData + ")";
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LibraryChange)) return false;
        LibraryChange that = (LibraryChange) other;
        // Set equality ignores iteration order, so two changes whose sets hold the same members
        // are equal even if the members iterate in a different order.
        return this.revision == that.revision && Intrinsics.areEqual(this.kinds, that.kinds) && Intrinsics.areEqual(this.albumKeys, that.albumKeys) && this.userData == that.userData;
    }

    @Override
    public int hashCode() {
        int result = Long.hashCode(this.revision);
        result = 31 * result + this.kinds.hashCode();
        result = 31 * result + this.albumKeys.hashCode();
        result = 31 * result + Boolean.hashCode(this.userData);
        return result;
    }
}
