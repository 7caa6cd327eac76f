package com.jalvirix.librarydb.db;

/** Where the database is in its lifecycle. */

public enum OpenState {
    /**
     * Declaration order sets ordinal() and values() order, so reordering the constants changes
     * both.
     */
    NOT_STARTED,OPENING,READY,FAILED;

    private static final kotlin.enums.EnumEntries entries = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
