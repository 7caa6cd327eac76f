package com.jalvirix.librarydb.db;

/** The order a track page is sorted in. */
public enum TrackSort {
    TITLE, ARTIST, ALBUM, ADDED;
}
