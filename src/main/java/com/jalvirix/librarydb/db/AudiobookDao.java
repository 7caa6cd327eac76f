package com.jalvirix.librarydb.db;

/**
 * Contract of audiobookDao(), over the audiobook, audiobook_chapter and audiobook_bookmark tables.
 * It holds the members that callers call.
 */
public abstract class AudiobookDao {
    /** The book with this id, or null when there is none. */
    public abstract AudiobookEntity book(String id);
}
