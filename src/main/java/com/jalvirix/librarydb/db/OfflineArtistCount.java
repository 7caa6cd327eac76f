/*
 * Immutable value that pairs a non-null key with two int counts, tracks and albums. Equality,
 * hashing and the text form cover all three fields in that order.
 */
package com.jalvirix.librarydb.db;

import kotlin.jvm.internal.Intrinsics;

public final class OfflineArtistCount {
    private final String key;
    private final int tracks;
    private final int albums;

    public OfflineArtistCount(String key, int tracks, int albums) {
        // A null key throws here, so hashCode can call key.hashCode without a null check.
        Intrinsics.checkNotNullParameter(key, "key");
        this.key = key;
        this.tracks = tracks;
        this.albums = albums;
    }

    public final String getKey() {
        return key;
    }

    public final int getTracks() {
        return tracks;
    }

    public final int getAlbums() {
        return albums;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof OfflineArtistCount)) return false;
        OfflineArtistCount that = (OfflineArtistCount) other;
        // Values are equal only when the key and both counts match; the same key with different
        // counts is not equal.
        return Intrinsics.areEqual(this.key, that.key) && this.tracks == that.tracks && this.albums == that.albums;
    }

    @Override
    public int hashCode() {
        // Starts from the key hash and folds in tracks, then albums, each after multiplying the
        // running result by 31.
        int result = key.hashCode();
        result = 31 * result + Integer.hashCode(this.tracks);
        result = 31 * result + Integer.hashCode(this.albums);
        return result;
    }

    @Override
    public String toString() {
        return "OfflineArtistCount(key=" + key + ", tracks=" + tracks + ", albums=" + albums + ")";
    }
}
