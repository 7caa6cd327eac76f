/*
 * An immutable value holder for the result of a listing walk: the files found, a completeness
 * flag, an optional error, playlists and excluded directories. Equality, hashing and toString
 * cover all five fields in the same order. A default-argument constructor lets callers omit the
 * error, playlists and excluded directories.
 */
package app.scan;

import java.util.List;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * listing walk result: the files found, whether the listing is complete, an
 * optional error, the playlists and the excluded directories.
 */
public final class SafListing {

    /**
     * False marks a listing that did not cover the whole root, so its files are not the full set.
     */
    private final boolean complete;

    private final String error;

    private final List files;

    private final List playlists;

    private final List excludedDirs;

    /**
     * The lists are stored as passed, not copied, so a caller that later mutates them also changes
     * this listing and its hash.
     */
    public SafListing(List files, boolean complete, String error, List playlists, List excludedDirs) {
        this.complete = complete;
        this.error = error;
        this.files = files;
        this.playlists = playlists;
        this.excludedDirs = excludedDirs;
    }

    /**
     * Default-argument constructor. Mask bit 4 gives a null error, bit 8 gives null playlists, and
     * bit 16 takes excludedDirs from CollectionsKt.emptyList(). files and complete have no default.
     */
    public SafListing(List files, boolean complete, String error, List playlists, List excludedDirs, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this(files,
                complete,
                (i & 4) != 0 ? null : error,
                (i & 8) != 0 ? null : playlists,
                (i & 16) != 0 ? CollectionsKt.emptyList() : excludedDirs);
    }

    public String getError() {
        return this.error;
    }

    public boolean isComplete() {
        return this.complete;
    }

    public List getPlaylists() {
        return this.playlists;
    }

    public List getFiles() {
        return this.files;
    }

    public List getExcludedDirs() {
        return this.excludedDirs;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof SafListing)) {
            return false;
        }

        SafListing objSafListing = (SafListing) object;

        // Compares the fields in the order files, complete, error, playlists, excludedDirs, and
        // returns false at the first difference.
        if (!Intrinsics.areEqual(files, objSafListing.files)) {
            return false;
        }


        if (this.complete != objSafListing.complete) {
            return false;
        }

        if (!Intrinsics.areEqual(this.error, objSafListing.error)) {
            return false;
        }

        if (!Intrinsics.areEqual(playlists, objSafListing.playlists)) {
            return false;
        }

        if (!Intrinsics.areEqual(excludedDirs, objSafListing.excludedDirs)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Error and playlists may be null and hash as 0; files and excludedDirs are dereferenced
        // directly.
        int result = this.files.hashCode();

        result = 31 * result + Boolean.hashCode(this.complete);

        result = 31 * result + (this.error == null ? 0 : this.error.hashCode());

        result = 31 * result + (this.playlists != null ? this.playlists.hashCode() : 0);

        result = 31 * result + this.excludedDirs.hashCode();

        return result;
    }

    @Override
    public String toString() {
        return "SafListing(files=" + this.files + ", complete=" + this.complete
                + ", error=" + this.error + ", playlists=" + this.playlists
                + ", excludedDirs=" + this.excludedDirs + ")";
    }
}
