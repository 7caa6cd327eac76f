package com.jalvirix.librarydb.db;

import n8.EnumEntries;
import n8.EnumEntriesKt;

public enum SortOrder {
    /**
     * Reordering these constants changes each ordinal and the order of entries.
     */
    TITLE, COVER_FLOW, GENRE, ADDED;

    private static final EnumEntries<SortOrder> entries = EnumEntriesKt.a(values());
}
