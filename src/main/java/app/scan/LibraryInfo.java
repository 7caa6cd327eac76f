package app.scan;

import kotlin.jvm.internal.Intrinsics;

/**
 * A library already registered, as ScanHelper.findConflict compares it with a newly picked tree:
 * volumeId is the tree's authority, and external means the library still holds its persisted
 * permission (already connected, so no reconnect).
 */
public final class LibraryInfo {
    private final String libraryId;
    private final String name;
    private final String volumeId;
    private final String treeDocumentId;
    private final boolean external;

    public LibraryInfo(String libraryId, String name, String volumeId, String treeDocumentId, boolean external) {
        Intrinsics.checkNotNullParameter(libraryId, "libraryId");
        this.libraryId = libraryId;
        this.name = name;
        this.volumeId = volumeId;
        this.treeDocumentId = treeDocumentId;
        this.external = external;
    }

    public final String getLibraryId() {
        return this.libraryId;
    }

    public final String getName() {
        return this.name;
    }

    public final String getVolumeId() {
        return this.volumeId;
    }

    public final String getTreeDocumentId() {
        return this.treeDocumentId;
    }

    public final boolean isExternal() {
        return this.external;
    }
}
