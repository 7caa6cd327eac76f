/*
 * Immutable key of three strings for a playlist item, compared and hashed field by field so it can
 * serve in sets and as a map key; equals and hashCode accept null in any of the three fields.
 */
package com.jalvirix.librarydb.db;

/** (user_key, track_id, origin_kind) of a playlist item — track_id and origin_kind may be null. */

public final class PlaylistItemRef {
    private final String userKey;
    private final String trackId;
    private final String originKind;
    public PlaylistItemRef(String userKey, String trackId, String originKind) {
        this.userKey = userKey;
        this.trackId = trackId;
        this.originKind = originKind;
    }

    public String getOriginKind() {
        return originKind;
    }

    public String getTrackId() {
        return trackId;
    }
    public String getUserKey() {
        return userKey;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PlaylistItemRef)) return false;
        PlaylistItemRef other = (PlaylistItemRef) o;
        // Fields are compared in declaration order, and the first mismatch returns false.
        if (!java.util.Objects.equals(this.userKey, other.userKey)) return false;
        if (!java.util.Objects.equals(this.trackId, other.trackId)) return false;
        if (!java.util.Objects.equals(this.originKind, other.originKind)) return false;
        return true;
    }

    /**
     * Objects.hashCode gives 0 for null, so with trackId and originKind both null the result is
     * hash(userKey) times 31 times 31, that is times 961.
     */
    @Override public int hashCode() {
        int result = java.util.Objects.hashCode(userKey);
        result = 31 * result + java.util.Objects.hashCode(trackId);
        result = 31 * result + java.util.Objects.hashCode(originKind);
        return result;
    }

    @Override public String toString() {
        return "PlaylistItemRef(" + "userKey=" + userKey + ", " + "trackId=" + trackId + ", " + "originKind=" + originKind + ")";
    }
}
