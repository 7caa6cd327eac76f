/*
 * Holds one artwork row: content hash, file path, MIME type and optional pixel size, compared,
 * hashed and printed by all five fields. ArtworkFileStore.save writes these rows with the absolute
 * file path, and with the trimmed lowercase MIME type or null when none was given.
 */
package com.jalvirix.librarydb.db;

/**
 * One row of the artwork table, with one field per column in column order.
 */
public final class ArtworkEntity {
    private final String hash;
    private final String path;
    private final String mime;
    /**
     * Boxed so an unknown size can be null, as it is for each row that ArtworkFileStore.save
     * inserts.
     */
    private final Integer width;
    private final Integer height;

    public ArtworkEntity(String hash, String path, String mime, Integer width, Integer height) {
        this.hash = hash;
        this.path = path;
        this.mime = mime;
        this.width = width;
        this.height = height;
    }

    public final String getHash() {
        return this.hash;
    }

    public final String getPath() {
        return this.path;
    }

    public final String getMime() {
        return this.mime;
    }

    public final Integer getWidth() {
        return this.width;
    }

    public final Integer getHeight() {
        return this.height;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ArtworkEntity)) {
            return false;
        }
        ArtworkEntity other = (ArtworkEntity) object;
        // Width and height use Objects.equals, so two rows with null sizes match when hash, path
        // and mime agree.
        return java.util.Objects.equals(this.hash, other.hash)
            && java.util.Objects.equals(this.path, other.path)
            && java.util.Objects.equals(this.mime, other.mime)
            && java.util.Objects.equals(this.width, other.width)
            && java.util.Objects.equals(this.height, other.height);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(hash, path, mime, width, height);
    }

    @Override
    public String toString() {
        return "ArtworkEntity(" + "hash=" + this.hash + ", " + "path=" + this.path + ", " + "mime=" + this.mime + ", " + "width=" + this.width + ", " + "height=" + this.height + ")";
    }
}
