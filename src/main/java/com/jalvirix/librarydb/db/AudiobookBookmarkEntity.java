/*
 * Holds one audiobook bookmark as an immutable value: the book and chapter it belongs to, a
 * millisecond position, a note, creation and update times, and extra JSON text. AudiobookDaoImpl
 * builds it from a row in readBookmark and writes it back through its bookmark insert adapter.
 * Equality over all eight fields makes two reads of the same row compare equal.
 */
package com.jalvirix.librarydb.db;

/**
 * One row of the audiobook_bookmark table, with one field per column in column order.
 */
public final class AudiobookBookmarkEntity {
    private final String id;
    private final String bookId;
    private final String chapterId;
    private final long positionMs;
    private final String note;
    private final long createdAt;
    private final long updatedAt;
    /**
     * Of the bookmark's text fields, only this one is bound with bindTextOrNull and read with
     * textOrNull in the DAO; id, bookId, chapterId and note go through bindText and getText.
     */
    private final String extraJson;

    public AudiobookBookmarkEntity(String id, String bookId, String chapterId, long positionMs, String note, long createdAt, long updatedAt, String extraJson) {
        this.id = id;
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.positionMs = positionMs;
        this.note = note;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.extraJson = extraJson;
    }

    public final String getId() {
        return this.id;
    }

    public final String getBookId() {
        return this.bookId;
    }

    public final String getChapterId() {
        return this.chapterId;
    }

    public final long getPositionMs() {
        return this.positionMs;
    }

    public final String getNote() {
        return this.note;
    }

    public final long getCreatedAt() {
        return this.createdAt;
    }

    public final long getUpdatedAt() {
        return this.updatedAt;
    }

    public final String getExtraJson() {
        return this.extraJson;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof AudiobookBookmarkEntity)) {
            return false;
        }
        AudiobookBookmarkEntity other = (AudiobookBookmarkEntity) object;
        // Objects.equals treats two null references as equal, so entities with a null extraJson on
        // both sides still match; the longs are compared with ==.
        return java.util.Objects.equals(this.id, other.id)
            && java.util.Objects.equals(this.bookId, other.bookId)
            && java.util.Objects.equals(this.chapterId, other.chapterId)
            && this.positionMs == other.positionMs
            && java.util.Objects.equals(this.note, other.note)
            && this.createdAt == other.createdAt
            && this.updatedAt == other.updatedAt
            && java.util.Objects.equals(this.extraJson, other.extraJson);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal entities always share a hash
        // code.
        return java.util.Objects.hash(id, bookId, chapterId, positionMs, note, createdAt, updatedAt, extraJson);
    }

    @Override
    public String toString() {
        return "AudiobookBookmarkEntity(" + "id=" + this.id + ", " + "bookId=" + this.bookId + ", " + "chapterId=" + this.chapterId + ", " + "positionMs=" + this.positionMs + ", " + "note=" + this.note + ", " + "createdAt=" + this.createdAt + ", " + "updatedAt=" + this.updatedAt + ", " + "extraJson=" + this.extraJson + ")";
    }
}
