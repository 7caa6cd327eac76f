/*
 * Holds one immutable record for a file found during a scan. It carries the file's identity (key,
 * document id, volume), basic metadata, the FileSource it came from, optional media-store and
 * document URIs, an optional library id, optional FallbackTags and an optional duration. Records
 * never change: copy and copy$default build modified records, and a second constructor uses an int
 * mask to null out the optional trailing fields. Equality, hashing and toString cover all sixteen
 * fields, so two records are equal only when every field matches, nulls included.
 */
package app.scan;

public final class DiscoveredFile {
    /**
     * Required and non-null: checked in the primary constructor and in copy, and dereferenced
     * without a null guard in hashCode.
     */
    private final String key;
    private final String documentId;
    /**
     * Nullable; equals treats two nulls as equal and hashCode adds 0 for it.
     */
    private final String volumeId;
    private final String name;
    private final long size;
    /**
     * Compared with == in equals and hashed with Long.hashCode, so two records that differ only in
     * this timestamp are unequal.
     */
    private final long mtimeMs;
    private final String mime;
    /**
     * Never null after construction; equals compares it by reference, which is exact for enum
     * constants.
     */
    private final FileSource source;
    /**
     * The fields from here to relativePath are the optional group: all nullable, and the only ones
     * the masked constructor can force to null.
     */
    private final Long mediaStoreId;
    private final String mediaUri;
    private final String safUri;
    private final String libraryId;
    private final String mediaKind;
    /**
     * Stored as fallback but named fallbackTags in the constructor and copy parameters; may be
     * null.
     */
    private final FallbackTags fallback;
    private final Long durationMs;
    private final String relativePath;

    /**
     * Rejects a null key, documentId, name or source before assigning anything, so a failing call
     * leaves no partly built record; every other reference argument may be null.
     */
    public DiscoveredFile(String key, String documentId, String volumeId, String name, long size, long mtimeMs,
            String mime, FileSource source, Long mediaStoreId, String mediaUri, String safUri, String libraryId,
            String mediaKind, FallbackTags fallbackTags, Long durationMs, String relativePath) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(key, "key");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(documentId, "documentId");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(source, "source");
        this.key = key;
        this.documentId = documentId;
        this.volumeId = volumeId;
        this.name = name;
        this.size = size;
        this.mtimeMs = mtimeMs;
        this.mime = mime;
        this.source = source;
        this.mediaStoreId = mediaStoreId;
        this.mediaUri = mediaUri;
        this.safUri = safUri;
        this.libraryId = libraryId;
        this.mediaKind = mediaKind;
        this.fallback = fallbackTags;
        this.durationMs = durationMs;
        this.relativePath = relativePath;
    }

    /**
     * Each bit of mask selects, in parameter order, whether to keep this record's field instead of
     * the argument: bit 1 is key, 2 documentId, 4 volumeId, and so on up to 32768 for
     * relativePath. For example, mask 65503 (every bit except 32) keeps all fields but mtimeMs,
     * which comes from the argument. The trailing obj is not read. A clear bit for a required
     * field paired with a null argument still fails in copy's checks.
     */
    public static DiscoveredFile copy$default(DiscoveredFile discoveredFile, String key, String documentId,
            String volumeId, String name, long size, long mtimeMs, String mime, FileSource fileSource,
            Long mediaStoreId, String mediaUri, String safUri, String libraryId, String mediaKind,
            FallbackTags fallbackTags, Long durationMs, String relativePath, int mask, Object obj) {
        return discoveredFile.copy((mask & 1) != 0 ? discoveredFile.key : key,
                (mask & 2) != 0 ? discoveredFile.documentId : documentId,
                (mask & 4) != 0 ? discoveredFile.volumeId : volumeId,
                (mask & 8) != 0 ? discoveredFile.name : name,
                (mask & 16) != 0 ? discoveredFile.size : size,
                (mask & 32) != 0 ? discoveredFile.mtimeMs : mtimeMs,
                (mask & 64) != 0 ? discoveredFile.mime : mime,
                (mask & 128) != 0 ? discoveredFile.source : fileSource,
                (mask & 256) != 0 ? discoveredFile.mediaStoreId : mediaStoreId,
                (mask & 512) != 0 ? discoveredFile.mediaUri : mediaUri,
                (mask & 1024) != 0 ? discoveredFile.safUri : safUri,
                (mask & 2048) != 0 ? discoveredFile.libraryId : libraryId,
                (mask & 4096) != 0 ? discoveredFile.mediaKind : mediaKind,
                (mask & 8192) != 0 ? discoveredFile.fallback : fallbackTags,
                (mask & 16384) != 0 ? discoveredFile.durationMs : durationMs,
                (mask & 32768) != 0 ? discoveredFile.relativePath : relativePath);
    }

    /**
     * Builds a fresh record from the arguments alone and never reads this instance's fields; it
     * repeats the four non-null checks that the constructor also performs.
     */
    public final DiscoveredFile copy(String key, String documentId, String volumeId, String name, long size,
            long mtimeMs, String mime, FileSource source, Long mediaStoreId, String mediaUri, String safUri,
            String libraryId, String mediaKind, FallbackTags fallbackTags, Long durationMs, String relativePath) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(key, "key");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(documentId, "documentId");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(source, "source");
        return new DiscoveredFile(key, documentId, volumeId, name, size, mtimeMs, mime, source, mediaStoreId,
                mediaUri, safUri, libraryId, mediaKind, fallbackTags, durationMs, relativePath);
    }

    public final String getDocumentId() {
        return this.documentId;
    }

    public final Long getDurationMs() {
        return this.durationMs;
    }

    /**
     * Returns null when no tags were supplied or the masked constructor cleared them.
     */
    public final FallbackTags getFallback() {
        return this.fallback;
    }

    /**
     * Never null, since both construction paths check it.
     */
    public final String getKey() {
        return this.key;
    }

    public final String getLibraryId() {
        return this.libraryId;
    }

    public final String getMediaKind() {
        return this.mediaKind;
    }

    public final Long getMediaStoreId() {
        return this.mediaStoreId;
    }

    public final String getMediaUri() {
        return this.mediaUri;
    }

    public final String getMime() {
        return this.mime;
    }

    public final long getMtimeMs() {
        return this.mtimeMs;
    }

    public final String getName() {
        return this.name;
    }

    public final String getRelativePath() {
        return this.relativePath;
    }

    public final String getSafUri() {
        return this.safUri;
    }

    public final long getSize() {
        return this.size;
    }

    /**
     * Never null; one of MEDIASTORE or FOLDER.
     */
    public final FileSource getSource() {
        return this.source;
    }

    public final String getVolumeId() {
        return this.volumeId;
    }

    /**
     * Only bits 256 through 32768 are read, one for each optional field from mediaStoreId to
     * relativePath; a set bit replaces that argument with null whatever was passed. The first
     * eight arguments always pass through unchanged, and the marker is ignored. For example, mask
     * 65280 sets all eight optional bits and yields a record whose optional fields are all null.
     */
    public DiscoveredFile(String key, String documentId, String volumeId, String name, long size, long mtimeMs,
            String mime, FileSource source, Long mediaStoreId, String mediaUri, String safUri, String libraryId,
            String mediaKind, FallbackTags fallbackTags, Long durationMs, String relativePath, int mask,
            kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this(key, documentId, volumeId, name, size, mtimeMs, mime, source,
                (mask & 256) != 0 ? null : mediaStoreId,
                (mask & 512) != 0 ? null : mediaUri,
                (mask & 1024) != 0 ? null : safUri,
                (mask & 2048) != 0 ? null : libraryId,
                (mask & 4096) != 0 ? null : mediaKind,
                (mask & 8192) != 0 ? null : fallbackTags,
                (mask & 16384) != 0 ? null : durationMs,
                (mask & 32768) != 0 ? null : relativePath);
    }

    /**
     * Returns at the first differing field, checked in declaration order; nullable fields compare
     * through Intrinsics.areEqual, so two nulls count as equal.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DiscoveredFile)) {
            return false;
        }
        DiscoveredFile discoveredFile = (DiscoveredFile) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.key, discoveredFile.key)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.documentId, discoveredFile.documentId)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.volumeId, discoveredFile.volumeId)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.name, discoveredFile.name)) {
            return false;
        }
        // Primitive longs compare by value with no boxing.
        if (this.size != discoveredFile.size) {
            return false;
        }
        if (this.mtimeMs != discoveredFile.mtimeMs) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.mime, discoveredFile.mime)) {
            return false;
        }
        // Reference comparison, which is exact for enum constants.
        if (this.source != discoveredFile.source) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.mediaStoreId, discoveredFile.mediaStoreId)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.mediaUri, discoveredFile.mediaUri)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.safUri, discoveredFile.safUri)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.libraryId, discoveredFile.libraryId)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.mediaKind, discoveredFile.mediaKind)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.fallback, discoveredFile.fallback)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.durationMs, discoveredFile.durationMs)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.relativePath, discoveredFile.relativePath)) {
            return false;
        }
        return true;
    }

    /**
     * Folds all sixteen fields in constructor order with multiplier 31, so records that are equal
     * also hash alike. Nullable fields add 0 when null, while key, documentId, name and source are
     * dereferenced directly, relying on the constructor's checks. Int overflow wraps and only
     * changes the hash value.
     */
    public int hashCode() {
        int result = ((this.key.hashCode() * 31) + this.documentId.hashCode()) * 31;
        String volumeId = this.volumeId;
        // Long.hashCode folds the 64-bit size into 32 bits by xoring its high and low halves.
        int result2 = (((((result + (volumeId == null ? 0 : volumeId.hashCode())) * 31) + this.name.hashCode()) * 31)
                + Long.hashCode(this.size)) * 31;
        result2 = (result2 + Long.hashCode(this.mtimeMs)) * 31;
        String mime = this.mime;
        result2 = (((result2 + (mime == null ? 0 : mime.hashCode())) * 31) + this.source.hashCode()) * 31;
        Long mediaStoreId = this.mediaStoreId;
        int result3 = (result2 + (mediaStoreId == null ? 0 : mediaStoreId.hashCode())) * 31;
        String mediaUri = this.mediaUri;
        int result4 = (result3 + (mediaUri == null ? 0 : mediaUri.hashCode())) * 31;
        String safUri = this.safUri;
        int result5 = (result4 + (safUri == null ? 0 : safUri.hashCode())) * 31;
        String libraryId = this.libraryId;
        int result6 = (result5 + (libraryId == null ? 0 : libraryId.hashCode())) * 31;
        String mediaKind = this.mediaKind;
        int result7 = (result6 + (mediaKind == null ? 0 : mediaKind.hashCode())) * 31;
        FallbackTags fallbackTags = this.fallback;
        int result8 = (result7 + (fallbackTags == null ? 0 : fallbackTags.hashCode())) * 31;
        Long durationMs = this.durationMs;
        int result9 = (result8 + (durationMs == null ? 0 : durationMs.hashCode())) * 31;
        String relativePath = this.relativePath;
        return result9 + (relativePath == null ? 0 : relativePath.hashCode());
    }

    /**
     * Copies the fields into locals, then builds one line of name=value pairs in declaration
     * order; null fields print as the text null.
     */
    public String toString() {
        String key = this.key;
        String documentId = this.documentId;
        String volumeId = this.volumeId;
        String name = this.name;
        long size = this.size;
        long mtimeMs = this.mtimeMs;
        String mime = this.mime;
        FileSource fileSource = this.source;
        Long mediaStoreId = this.mediaStoreId;
        String mediaUri = this.mediaUri;
        String safUri = this.safUri;
        String libraryId = this.libraryId;
        String mediaKind = this.mediaKind;
        FallbackTags fallbackTags = this.fallback;
        Long durationMs = this.durationMs;
        String relativePath = this.relativePath;
        StringBuilder sb = new StringBuilder();
        sb.append("DiscoveredFile(key=").append(key).append(", documentId=").append(documentId).append(", volumeId=")
                .append(volumeId).append(", name=").append(name).append(", size=").append(size).append(", mtimeMs=")
                .append(mtimeMs).append(", mime=").append(mime).append(", source=").append(fileSource)
                .append(", mediaStoreId=").append(mediaStoreId).append(", mediaUri=").append(mediaUri)
                .append(", safUri=").append(safUri).append(", libraryId=").append(libraryId)
                .append(", mediaKind=").append(mediaKind)
                .append(", fallback=").append(fallbackTags).append(", durationMs=").append(durationMs)
                .append(", relativePath=").append(relativePath).append(")");
        return sb.toString();
    }
}
