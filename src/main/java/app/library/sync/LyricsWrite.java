/*
 * Immutable lyrics update for one track, made of a non-null track id, an optional JSON payload and
 * a user-edited flag. The mask-taking constructor and copy$default are the Kotlin default-argument
 * entry points for callers that omit parameters.
 */
package app.library.sync;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LyricsWrite {
    private final String json;
    private final String trackId;
    private final boolean userEdited;

    public LyricsWrite(String trackId, String json, boolean userEdited) {
        Intrinsics.checkNotNullParameter(trackId, "trackId");
        this.trackId = trackId;
        // json may be null, and equality treats null as its own value while hashCode counts it as
        // 0.
        this.json = json;
        this.userEdited = userEdited;
    }

    /**
     * Only bit 4 of mask is read; when set, userEdited was omitted and becomes false.
     */
    public LyricsWrite(String trackId, String json, boolean userEdited, int mask, DefaultConstructorMarker marker) {
        this(trackId, json, (mask & 4) != 0 ? false : userEdited);
    }

    /**
     * Each set mask bit keeps the original's field instead of the argument: 1 keeps trackId, 2
     * keeps json and 4 keeps userEdited. Example: mask 5 keeps trackId and userEdited and replaces
     * only json.
     */
    public static /* synthetic */ LyricsWrite copy$default(LyricsWrite lyricsWrite, String trackId, String json, boolean userEdited, int mask, Object unused) {
        if ((mask & 1) != 0) {
            trackId = lyricsWrite.trackId;
        }
        if ((mask & 2) != 0) {
            json = lyricsWrite.json;
        }
        if ((mask & 4) != 0) {
            userEdited = lyricsWrite.userEdited;
        }
        return lyricsWrite.copy(trackId, json, userEdited);
    }

    public final LyricsWrite copy(String trackId, String json, boolean userEdited) {
        Intrinsics.checkNotNullParameter(trackId, "trackId");
        return new LyricsWrite(trackId, json, userEdited);
    }

    public final String getJson() {
        return this.json;
    }

    public final String getTrackId() {
        return this.trackId;
    }

    public final boolean getUserEdited() {
        return this.userEdited;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LyricsWrite)) {
            return false;
        }
        LyricsWrite lyricsWrite = (LyricsWrite) other;
        return Intrinsics.areEqual(this.trackId, lyricsWrite.trackId) && Intrinsics.areEqual(this.json, lyricsWrite.json) && this.userEdited == lyricsWrite.userEdited;
    }

    public int hashCode() {
        int hashCode = this.trackId.hashCode() * 31;
        String json = this.json;
        return ((hashCode + (json == null ? 0 : json.hashCode())) * 31) + Boolean.hashCode(this.userEdited);
    }

    public String toString() {
        String trackId = this.trackId;
        String json = this.json;
        boolean userEdited = this.userEdited;
        StringBuilder sb = new StringBuilder("LyricsWrite(trackId=");
        sb.append(trackId);
        sb.append(", json=");
        sb.append(json);
        sb.append(", userEdited=");
        sb.append(userEdited);
        sb.append(")");
        return sb.toString();
    }
}
