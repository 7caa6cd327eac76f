package com.jalvirix.librarydb.db;

/** Which list a letter index is built for. */
public enum LetterSource {
    SONGS, ALBUMS, ARTISTS;
}
