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
        Intrinsics.checkNotNullParameter(uri, "uri");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(documentId, "documentId");
        this.uri = uri;
        this.name = name;
        this.documentId = documentId;
        this.size = size;
        this.lastModified = lastModified;
    }
}
