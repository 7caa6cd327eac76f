/*
 * Holds one playlist file's location and file facts as an immutable value, compared and hashed
 * field by field. The three text fields are required, while size and lastModified may be null when
 * unknown.
 */
package app.playlist;

import kotlin.jvm.internal.Intrinsics;

/**
 * One playlist file found in a library folder: its document URI under the tree grant, name,
 * document id, size and last-modified time.
 */
public final class PlaylistEntry {
    private final String uri;
    private final String name;
    private final String documentId;
    private final Long size;
    private final Long lastModified;

    public PlaylistEntry(String uri, String name, String documentId, Long size, Long lastModified) {
        // Construction fails on a null uri, name or documentId, so the getters and hashCode can
        // use them without checks.
        Intrinsics.checkNotNullParameter(uri, "uri");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(documentId, "documentId");
        this.uri = uri;
        this.name = name;
        this.documentId = documentId;
        this.size = size;
        this.lastModified = lastModified;
    }

    /**
     * Only uri and name have getters; documentId, size and lastModified are read only by toString,
     * hashCode and equals.
     */
    public final String getUri() {
        return this.uri;
    }

    public final String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        return "PlaylistEntry(uri=" + this.uri + ", name=" + this.name + ", documentId=" + this.documentId
                + ", size=" + this.size + ", lastModified=" + this.lastModified + ")";
    }

    @Override
    public int hashCode() {
        // All five fields are combined with the factor 31, a null size or time counting as 0, so
        // entries that are equal under equals always hash alike.
        int result = this.uri.hashCode();
        result = 31 * result + this.name.hashCode();
        result = 31 * result + this.documentId.hashCode();
        result = 31 * result + (this.size == null ? 0 : this.size.hashCode());
        return 31 * result + (this.lastModified == null ? 0 : this.lastModified.hashCode());
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // The class is final, so instanceof here accepts only PlaylistEntry itself.
        if (!(object instanceof PlaylistEntry)) {
            return false;
        }
        PlaylistEntry other = (PlaylistEntry) object;
        // areEqual is null-safe: two entries that both lack a size compare equal, but a null and a
        // known size do not.
        return Intrinsics.areEqual(this.uri, other.uri) && Intrinsics.areEqual(this.name, other.name)
                && Intrinsics.areEqual(this.documentId, other.documentId)
                && Intrinsics.areEqual(this.size, other.size)
                && Intrinsics.areEqual(this.lastModified, other.lastModified);
    }
}
