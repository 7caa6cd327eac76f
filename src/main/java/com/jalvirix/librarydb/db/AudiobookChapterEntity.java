/*
 * Holds one audiobook chapter as an immutable value: its owning book, its place in play order, its
 * title and source, optional start and end offsets, duration, listening progress and a completed
 * flag. AudiobookDaoImpl creates it in readChapter by passing row values positionally, so that
 * call must stay in step with the constructor's parameter order. The chapter insert adapter writes
 * it back through the getters. Equality, hashing and toString cover all fifteen fields.
 */
package com.jalvirix.librarydb.db;

/**
 * One row of the audiobook_chapter table, with one field per column in column order.
 */
public final class AudiobookChapterEntity {
    private final String id;
    private final String bookId;
    private final String sourceChapterId;
    /**
     * Primary sort key of AudiobookDao.chapters, with sourceOrder breaking ties: chapter 1 with
     * source orders 2 and 0, plus chapter 2 with order 0, come back as (1,0), (1,2), (2,0).
     */
    private final int chapterNumber;
    private final int sourceOrder;
    private final String title;
    private final String sourceUrl;
    /**
     * Boxed so that an absent offset survives a round trip: the DAO binds NULL for null and reads
     * NULL back as null instead of 0.
     */
    private final Long startMs;
    private final Long endMs;
    /**
     * Unlike startMs and endMs, this is a primitive, so it always has a value; the DAO writes and
     * reads it as a plain long.
     */
    private final long durationMs;
    private final long positionMs;
    /**
     * Stored as 1 or 0; readChapter maps any nonzero value back to true.
     */
    private final boolean completed;
    private final String readers;
    private final String localDocumentId;
    private final String extraJson;

    public AudiobookChapterEntity(String id, String bookId, String sourceChapterId, int chapterNumber, int sourceOrder, String title, String sourceUrl, Long startMs, Long endMs, long durationMs, long positionMs, boolean completed, String readers, String localDocumentId, String extraJson) {
        this.id = id;
        this.bookId = bookId;
        this.sourceChapterId = sourceChapterId;
        this.chapterNumber = chapterNumber;
        this.sourceOrder = sourceOrder;
        this.title = title;
        this.sourceUrl = sourceUrl;
        this.startMs = startMs;
        this.endMs = endMs;
        this.durationMs = durationMs;
        this.positionMs = positionMs;
        this.completed = completed;
        this.readers = readers;
        this.localDocumentId = localDocumentId;
        this.extraJson = extraJson;
    }

    public final String getId() {
        return this.id;
    }

    public final String getBookId() {
        return this.bookId;
    }

    public final String getSourceChapterId() {
        return this.sourceChapterId;
    }

    public final int getChapterNumber() {
        return this.chapterNumber;
    }

    public final int getSourceOrder() {
        return this.sourceOrder;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getSourceUrl() {
        return this.sourceUrl;
    }

    public final Long getStartMs() {
        return this.startMs;
    }

    public final Long getEndMs() {
        return this.endMs;
    }

    public final long getDurationMs() {
        return this.durationMs;
    }

    public final long getPositionMs() {
        return this.positionMs;
    }

    public final boolean getCompleted() {
        return this.completed;
    }

    public final String getReaders() {
        return this.readers;
    }

    public final String getLocalDocumentId() {
        return this.localDocumentId;
    }

    public final String getExtraJson() {
        return this.extraJson;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof AudiobookChapterEntity)) {
            return false;
        }
        AudiobookChapterEntity other = (AudiobookChapterEntity) object;
        // Objects.equals compares the boxed startMs and endMs by value and lets null match null,
        // where == on two Long objects would compare references.
        return java.util.Objects.equals(this.id, other.id)
            && java.util.Objects.equals(this.bookId, other.bookId)
            && java.util.Objects.equals(this.sourceChapterId, other.sourceChapterId)
            && this.chapterNumber == other.chapterNumber
            && this.sourceOrder == other.sourceOrder
            && java.util.Objects.equals(this.title, other.title)
            && java.util.Objects.equals(this.sourceUrl, other.sourceUrl)
            && java.util.Objects.equals(this.startMs, other.startMs)
            && java.util.Objects.equals(this.endMs, other.endMs)
            && this.durationMs == other.durationMs
            && this.positionMs == other.positionMs
            && this.completed == other.completed
            && java.util.Objects.equals(this.readers, other.readers)
            && java.util.Objects.equals(this.localDocumentId, other.localDocumentId)
            && java.util.Objects.equals(this.extraJson, other.extraJson);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal chapters always produce the same
        // hash code.
        return java.util.Objects.hash(id, bookId, sourceChapterId, chapterNumber, sourceOrder, title, sourceUrl, startMs, endMs, durationMs, positionMs, completed, readers, localDocumentId, extraJson);
    }

    @Override
    public String toString() {
        // Null fields print as the word null, so a chapter with no start offset shows
        // startMs=null.
        return "AudiobookChapterEntity(" + "id=" + this.id + ", " + "bookId=" + this.bookId + ", " + "sourceChapterId=" + this.sourceChapterId + ", " + "chapterNumber=" + this.chapterNumber + ", " + "sourceOrder=" + this.sourceOrder + ", " + "title=" + this.title + ", " + "sourceUrl=" + this.sourceUrl + ", " + "startMs=" + this.startMs + ", " + "endMs=" + this.endMs + ", " + "durationMs=" + this.durationMs + ", " + "positionMs=" + this.positionMs + ", " + "completed=" + this.completed + ", " + "readers=" + this.readers + ", " + "localDocumentId=" + this.localDocumentId + ", " + "extraJson=" + this.extraJson + ")";
    }
}
