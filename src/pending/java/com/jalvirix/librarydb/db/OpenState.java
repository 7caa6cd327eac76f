package com.jalvirix.librarydb.db;

/** Where the database is in its lifecycle. */

public enum OpenState {
    /**
     * Declaration order sets ordinal() and values() order, so reordering the constants changes
     * both.
     */
    NOT_STARTED,OPENING,READY,FAILED;

    private static final n8.a_2 entries = n8.b_2.a(values());
}
