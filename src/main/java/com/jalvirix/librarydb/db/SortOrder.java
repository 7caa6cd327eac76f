/*
 * Four sort modes; entries lists them in declaration order.
 */
package com.jalvirix.librarydb.db;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SortOrder {
    TITLE, COVER_FLOW, GENRE, ADDED;

    private static final EnumEntries<SortOrder> entries = EnumEntriesKt.enumEntries(values());
}
