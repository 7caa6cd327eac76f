package com.jalvirix.librarydb.db;

import java.util.List;

/**
 * Contract of audiobookDao(), over the audiobook, audiobook_chapter and audiobook_bookmark tables.
 * It holds the members that callers call.
 */
public abstract class AudiobookDao {
    /** The book with this id, or null when there is none. */
    public abstract AudiobookEntity book(String id);

    /** Every book, the most recently played first. */
    public abstract List<AudiobookEntity> books();

    /** The ids of the books saved under this remote scope. */
    public abstract List<String> bookIdsInScope(String scope);

    /** Inserts the book, replacing a row with the same id. */
    public abstract void upsertBook(AudiobookEntity book);

    public abstract void deleteBook(String id);

    /** The chapters of a book in play order: chapter_number, then source_order. */
    public abstract List<AudiobookChapterEntity> chapters(String bookId);

    /** The chapter with this id, or null when there is none. */
    public abstract AudiobookChapterEntity chapter(String id);

    /** Inserts the chapters, replacing rows with the same ids. */
    public abstract void upsertChapters(List<AudiobookChapterEntity> chapters);

    public abstract void deleteChapters(String bookId);

    /** The bookmarks of a book, in chapter order, then by position. */
    public abstract List<AudiobookBookmarkEntity> bookmarks(String bookId);

    /** The bookmark with this id, or null when there is none. */
    public abstract AudiobookBookmarkEntity bookmark(String id);

    /** Inserts the bookmark, replacing a row with the same id. */
    public abstract void upsertBookmark(AudiobookBookmarkEntity bookmark);

    public abstract void deleteBookmark(String id);

    public abstract void deleteBookmarks(String bookId);
}
