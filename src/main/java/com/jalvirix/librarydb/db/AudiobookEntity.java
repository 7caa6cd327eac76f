/*
 * Carries one audiobook record as an immutable value: the constructor takes all 23 values in
 * declaration order, and each getter hands one back unchanged. Equality, the hash and the text
 * form all cover every field, so two instances built from identical data compare equal and can
 * serve as map keys or set members. Nothing here checks or converts input, so any null or
 * out-of-range number the caller passes is kept as given.
 */
package com.jalvirix.librarydb.db;

/**
 * One row of the audiobook table, with one field per column in column order.
 */
public final class AudiobookEntity {
    /**
     * Not null-checked; equals and hashCode still work with a null id because both go through
     * java.util.Objects.
     */
    private final String id;
    private final String source;
    private final String sourceId;
    private final String sourceUri;
    private final String sourceTreeUri;
    private final String remoteScope;
    private final String title;
    private final String author;
    private final String description;
    private final String language;
    /**
     * Kept as text, so equality is exact string comparison: "1999" and " 1999" make unequal
     * records.
     */
    private final String year;
    private final int numSections;
    private final long totalDurationMs;
    private final String coverUrl;
    private final long addedAt;
    private final long updatedAt;
    private final String lastChapterId;
    private final long lastPositionMs;
    private final long lastPlayedAt;
    /**
     * Primitive, so it is always true or false, unlike unavailable below, which is boxed and may
     * also hold null.
     */
    private final boolean completed;
    /**
     * Boxed so it can be null; equality goes through Double.equals, which counts two NaN values as
     * equal and tells 0.0 apart from -0.0.
     */
    private final Double playbackSpeed;
    /**
     * For equals, null, FALSE and TRUE are three distinct values, so a record with null here never
     * equals one with FALSE.
     */
    private final Boolean unavailable;
    /**
     * Held as raw text and compared as a string, so the same JSON written with different key order
     * or spacing makes unequal records.
     */
    private final String extraJson;

    /**
     * Arguments bind by position, and many neighbours share a type (the eleven leading Strings,
     * most of the longs), so a swapped pair compiles without error.
     */
    public AudiobookEntity(String id, String source, String sourceId, String sourceUri, String sourceTreeUri, String remoteScope, String title, String author, String description, String language, String year, int numSections, long totalDurationMs, String coverUrl, long addedAt, long updatedAt, String lastChapterId, long lastPositionMs, long lastPlayedAt, boolean completed, Double playbackSpeed, Boolean unavailable, String extraJson) {
        this.id = id;
        this.source = source;
        this.sourceId = sourceId;
        this.sourceUri = sourceUri;
        this.sourceTreeUri = sourceTreeUri;
        this.remoteScope = remoteScope;
        this.title = title;
        this.author = author;
        this.description = description;
        this.language = language;
        this.year = year;
        this.numSections = numSections;
        this.totalDurationMs = totalDurationMs;
        this.coverUrl = coverUrl;
        this.addedAt = addedAt;
        this.updatedAt = updatedAt;
        this.lastChapterId = lastChapterId;
        this.lastPositionMs = lastPositionMs;
        this.lastPlayedAt = lastPlayedAt;
        this.completed = completed;
        this.playbackSpeed = playbackSpeed;
        this.unavailable = unavailable;
        this.extraJson = extraJson;
    }

    public final String getId() {
        return this.id;
    }

    public final String getSource() {
        return this.source;
    }

    public final String getSourceId() {
        return this.sourceId;
    }

    public final String getSourceUri() {
        return this.sourceUri;
    }

    public final String getSourceTreeUri() {
        return this.sourceTreeUri;
    }

    public final String getRemoteScope() {
        return this.remoteScope;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getAuthor() {
        return this.author;
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getLanguage() {
        return this.language;
    }

    public final String getYear() {
        return this.year;
    }

    public final int getNumSections() {
        return this.numSections;
    }

    public final long getTotalDurationMs() {
        return this.totalDurationMs;
    }

    public final String getCoverUrl() {
        return this.coverUrl;
    }

    public final long getAddedAt() {
        return this.addedAt;
    }

    public final long getUpdatedAt() {
        return this.updatedAt;
    }

    public final String getLastChapterId() {
        return this.lastChapterId;
    }

    public final long getLastPositionMs() {
        return this.lastPositionMs;
    }

    public final long getLastPlayedAt() {
        return this.lastPlayedAt;
    }

    public final boolean getCompleted() {
        return this.completed;
    }

    /**
     * May return null; unboxing the result to a double throws NullPointerException in that case.
     */
    public final Double getPlaybackSpeed() {
        return this.playbackSpeed;
    }

    /**
     * May return null; using it directly in a condition unboxes it and throws NullPointerException
     * when it is null.
     */
    public final Boolean getUnavailable() {
        return this.unavailable;
    }

    public final String getExtraJson() {
        return this.extraJson;
    }

    /**
     * Because the class is final, the instanceof test admits only this exact class, which keeps
     * equals symmetric.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof AudiobookEntity)) {
            return false;
        }
        AudiobookEntity other = (AudiobookEntity) object;
        // Reference fields go through Objects.equals, so two nulls match and a null never throws.
        // Primitives use ==, so two records that differ only in lastPositionMs, for example 1000
        // against 1001, are unequal.
        return java.util.Objects.equals(this.id, other.id)
            && java.util.Objects.equals(this.source, other.source)
            && java.util.Objects.equals(this.sourceId, other.sourceId)
            && java.util.Objects.equals(this.sourceUri, other.sourceUri)
            && java.util.Objects.equals(this.sourceTreeUri, other.sourceTreeUri)
            && java.util.Objects.equals(this.remoteScope, other.remoteScope)
            && java.util.Objects.equals(this.title, other.title)
            && java.util.Objects.equals(this.author, other.author)
            && java.util.Objects.equals(this.description, other.description)
            && java.util.Objects.equals(this.language, other.language)
            && java.util.Objects.equals(this.year, other.year)
            && this.numSections == other.numSections
            && this.totalDurationMs == other.totalDurationMs
            && java.util.Objects.equals(this.coverUrl, other.coverUrl)
            && this.addedAt == other.addedAt
            && this.updatedAt == other.updatedAt
            && java.util.Objects.equals(this.lastChapterId, other.lastChapterId)
            && this.lastPositionMs == other.lastPositionMs
            && this.lastPlayedAt == other.lastPlayedAt
            && this.completed == other.completed
            && java.util.Objects.equals(this.playbackSpeed, other.playbackSpeed)
            && java.util.Objects.equals(this.unavailable, other.unavailable)
            && java.util.Objects.equals(this.extraJson, other.extraJson);
    }

    @Override
    public int hashCode() {
        // Hashes the same 23 fields that equals compares, so equal records always hash alike.
        // Primitives are boxed for Objects.hash, and a null field adds 0 to its running 31-based
        // sum.
        return java.util.Objects.hash(id, source, sourceId, sourceUri, sourceTreeUri, remoteScope, title, author, description, language, year, numSections, totalDurationMs, coverUrl, addedAt, updatedAt, lastChapterId, lastPositionMs, lastPlayedAt, completed, playbackSpeed, unavailable, extraJson);
    }

    @Override
    public String toString() {
        // Prints every field, description and extraJson included in full, so the text can be long;
        // null fields appear as the word null.
        return "AudiobookEntity(" + "id=" + this.id + ", " + "source=" + this.source + ", " + "sourceId=" + this.sourceId + ", " + "sourceUri=" + this.sourceUri + ", " + "sourceTreeUri=" + this.sourceTreeUri + ", " + "remoteScope=" + this.remoteScope + ", " + "title=" + this.title + ", " + "author=" + this.author + ", " + "description=" + this.description + ", " + "language=" + this.language + ", " + "year=" + this.year + ", " + "numSections=" + this.numSections + ", " + "totalDurationMs=" + this.totalDurationMs + ", " + "coverUrl=" + this.coverUrl + ", " + "addedAt=" + this.addedAt + ", " + "updatedAt=" + this.updatedAt + ", " + "lastChapterId=" + this.lastChapterId + ", " + "lastPositionMs=" + this.lastPositionMs + ", " + "lastPlayedAt=" + this.lastPlayedAt + ", " + "completed=" + this.completed + ", " + "playbackSpeed=" + this.playbackSpeed + ", " + "unavailable=" + this.unavailable + ", " + "extraJson=" + this.extraJson + ")";
    }
}
