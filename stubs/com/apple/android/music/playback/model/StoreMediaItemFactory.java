/*
 * Stand-in for the music SDK, which no registry serves. It carries only the members the project's
 * code calls, so the code compiles and runs in tests; it reaches no service and plays nothing.
 */
package com.apple.android.music.playback.model;

import android.database.Cursor;

public final class StoreMediaItemFactory {
    private StoreMediaItemFactory() {
    }

    /** Reads the row the cursor stands on: columns itemId, type, duration. */
    public static StoreMediaItem fromCursor(Cursor cursor) {
        return new StoreMediaItem(cursor.getString(0), cursor.getInt(1), cursor.getLong(2));
    }
}
