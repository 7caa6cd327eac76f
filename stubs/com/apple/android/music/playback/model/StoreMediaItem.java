/*
 * Stand-in for the music SDK, which no registry serves. It carries only the members the project's
 * code calls, so the code compiles and runs in tests; it reaches no service and plays nothing.
 */
package com.apple.android.music.playback.model;

public class StoreMediaItem implements PlayerMediaItem {
    private final String itemId;
    private final int type;
    private final long duration;

    public StoreMediaItem(String itemId, int type, long duration) {
        this.itemId = itemId;
        this.type = type;
        this.duration = duration;
    }

    @Override public String getSubscriptionStoreId() { return itemId; }
    @Override public long getDuration() { return duration; }
    @Override public int getItemIdType() { return 1; }
    @Override public String getItemId() { return itemId; }
    @Override public int getType() { return type; }
}
