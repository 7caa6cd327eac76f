/*
 * Holds one imported playlist file record as an immutable value of five fields, each read back
 * through its own getter. Equality and hashing cover all five fields, so identical records compare
 * equal, and the text form lists every field.
 */
package com.jalvirix.librarydb.db;

/**
 * One row of the imported_playlist_file table, with one field per column in column order.
 */
public final class ImportedPlaylistFileEntity {
    private final String sourceKey;
    private final String playlistId;
    private final String name;
    /**
     * Primitive long, so unlike the four String fields it can never be null.
     */
    private final long importedAt;
    private final String extraJson;

    /**
     * Four of the five arguments are Strings taken by position, so swapping sourceKey and
     * playlistId compiles without error.
     */
    public ImportedPlaylistFileEntity(String sourceKey, String playlistId, String name, long importedAt, String extraJson) {
        this.sourceKey = sourceKey;
        this.playlistId = playlistId;
        this.name = name;
        this.importedAt = importedAt;
        this.extraJson = extraJson;
    }

    public final String getSourceKey() {
        return this.sourceKey;
    }

    public final String getPlaylistId() {
        return this.playlistId;
    }

    public final String getName() {
        return this.name;
    }

    public final long getImportedAt() {
        return this.importedAt;
    }

    public final String getExtraJson() {
        return this.extraJson;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ImportedPlaylistFileEntity)) {
            return false;
        }
        ImportedPlaylistFileEntity other = (ImportedPlaylistFileEntity) object;
        // A null string field matches only another null through Objects.equals. importedAt uses
        // ==, so two records that differ by one in importedAt are unequal.
        return java.util.Objects.equals(this.sourceKey, other.sourceKey)
            && java.util.Objects.equals(this.playlistId, other.playlistId)
            && java.util.Objects.equals(this.name, other.name)
            && this.importedAt == other.importedAt
            && java.util.Objects.equals(this.extraJson, other.extraJson);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal records always hash alike.
        return java.util.Objects.hash(sourceKey, playlistId, name, importedAt, extraJson);
    }

    @Override
    public String toString() {
        return "ImportedPlaylistFileEntity(" + "sourceKey=" + this.sourceKey + ", " + "playlistId=" + this.playlistId + ", " + "name=" + this.name + ", " + "importedAt=" + this.importedAt + ", " + "extraJson=" + this.extraJson + ")";
    }
}
