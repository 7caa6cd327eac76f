/*
 * Stand-in for the music SDK, which no registry serves. It carries only the members the project's
 * code calls, so the code compiles and runs in tests; it reaches no service and plays nothing.
 */
package com.apple.android.music.playback.model;

import java.util.List;

public final class CatalogResource {
    private final int idType;
    private final String id;
    private final List<StoreMediaItem> items;

    public CatalogResource(int idType, String id, List<StoreMediaItem> items) {
        this.idType = idType;
        this.id = id;
        this.items = items;
    }

    public int getIdType() { return idType; }
    public String getId() { return id; }
    public List<StoreMediaItem> getItems() { return items; }
}
