/*
 * Loads store catalog items for a list of ids, from a local item cache when it has them and
 * otherwise through one HTTP request to the catalog endpoint. On a cache miss, loadItems fetches
 * and parses the items, keeps them in memory, posts the loaded message, and schedules
 * switchToCache. switchToCache writes the items to the cache and replaces the list with a cursor
 * over the cached rows. getItemAt and getCount lock on the instance, so they see that swap as one
 * step and read the cursor first, then the list. The ids and their container or item type come
 * from the Builder and survive Parcel and Externalizable round trips after the base fields.
 */
package com.apple.android.music.playback.queue;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.apple.android.music.playback.model.CatalogResource;
import com.apple.android.music.playback.model.NetworkUnreachableException;
import com.apple.android.music.playback.model.PlayerMediaItem;
import com.apple.android.music.playback.model.StoreMediaItem;
import com.apple.android.music.playback.model.StoreMediaItemFactory;
import com.apple.android.music.playback.queue.db.ProviderItemCache;
import com.apple.android.music.playback.util.CatalogResponseParser;
import com.apple.android.music.playback.util.StoreFrontUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class CatalogPlaybackQueueItemProvider extends BasePlaybackQueueItemProvider {
    private static final long serialVersionUID = 1L;
    private static final Uri CATALOG_URI = Uri.parse("https://api.music.apple.com/v1/catalog/");
    /**
     * cachedItems and cursor are the two item sources: the list holds fetched items until
     * switchToCache replaces it with a cursor.
     */
    private volatile List<StoreMediaItem> cachedItems;
    private volatile Cursor cursor;
    private volatile String containerId;
    private String[] itemIds;
    private int itemType;
    private int containerType = 0;
    private volatile int idType = 0;

    /**
     * Each call to containers or items resets the other kind's type to 0, so the later call
     * decides whether containers or single items are loaded.
     */
    public static final class Builder {
        int containerType;
        int itemType;
        String[] itemIds = null;
        int startItemIndex = -1;
        int shuffleMode = 0;

        public PlaybackQueueItemProvider build() {
            return new CatalogPlaybackQueueItemProvider(this);
        }

        public Builder containers(int type, String... ids) {
            this.containerType = type;
            this.itemType = 0;
            this.itemIds = ids;
            return this;
        }

        public Builder items(int type, String... ids) {
            this.containerType = 0;
            this.itemType = type;
            this.itemIds = ids;
            return this;
        }

        public Builder shuffleMode(int mode) {
            this.shuffleMode = mode;
            return this;
        }

        public Builder startItemIndex(int index) {
            this.startItemIndex = index;
            return this;
        }
    }

    private final class CacheSwitchTask implements Runnable {
        @Override // java.lang.Runnable
        public void run() {
            CatalogPlaybackQueueItemProvider.this.switchToCache();
        }
    }

    /**
     * Externalizable needs this public no-argument constructor, because the instance is created
     * before readExternal fills it.
     */
    public CatalogPlaybackQueueItemProvider() {
        this.itemType = 0;
        this.containerId = null;
    }

    /**
     * super reads the base fields first, then the id count, the ids, containerType and itemType
     * follow, matching writeToParcel.
     */
    private CatalogPlaybackQueueItemProvider(Parcel in) {
        super(in);
        this.itemType = 0;
        this.containerId = null;
        this.itemIds = new String[in.readInt()];
        in.readStringArray(this.itemIds);
        this.containerType = in.readInt();
        this.itemType = in.readInt();
    }

    private CatalogPlaybackQueueItemProvider(Builder builder) {
        this.itemType = 0;
        this.containerId = null;
        this.itemIds = builder.itemIds;
        this.containerType = builder.containerType;
        this.itemType = builder.itemType;
        this.shuffleMode = builder.shuffleMode;
        this.startIndex = builder.startItemIndex;
    }

    /**
     * Joins the ids with commas, so {"a","b","c"} gives "a,b,c" with no trailing comma, and sends
     * the result as the ids query parameter under the storefront path. containerType 1 adds albums
     * and 2 adds playlists. With containerType 0, itemType 1 adds songs and 2 adds music-videos,
     * and any other combination adds no type segment. Connecting and reading each time out after
     * 10000 ms. connect is called before returning, so connection failures surface here.
     */
    private HttpURLConnection openCatalogConnection(String storeFront) throws IOException {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < this.itemIds.length; i++) {
            builder.append(this.itemIds[i]);
            if (i < this.itemIds.length - 1) {
                builder.append(',');
            }
        }
        Uri.Builder uriBuilder = CATALOG_URI.buildUpon();
        uriBuilder.appendPath(storeFront);
        switch (this.containerType) {
            case 0:
                // Without a container type the ids are looked up by item type
                switch (this.itemType) {
                    case 1:
                        uriBuilder.appendPath("songs");
                        break;
                    case 2:
                        uriBuilder.appendPath("music-videos");
                        break;
                }
                break;
            case 1:
                uriBuilder.appendPath("albums");
                break;
            case 2:
                uriBuilder.appendPath("playlists");
                break;
        }
        uriBuilder.appendQueryParameter("ids", builder.toString());
        URL url = new URL(uriBuilder.build().toString());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("User-Agent", this.context.getUserAgent());
        connection.addRequestProperty("Authorization", "Bearer " + this.context.getAccessToken());
        connection.connect();
        return connection;
    }

    /**
     * Accepts null and swallows any exception from disconnect, so cleanup never replaces the error
     * that is being thrown.
     */
    private void disconnectQuietly(HttpURLConnection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.disconnect();
        } catch (Exception e) {
        }
    }

    /**
     * Adds container and subscription ids to what the base class reports. When idType is 2 the
     * container id is passed as a string; otherwise a non-null id is parsed as a long. A
     * non-numeric id throws NumberFormatException.
     */
    @Override // com.apple.android.music.playback.queue.BasePlaybackQueueItemProvider, com.apple.android.music.playback.queue.PlaybackQueueItemProvider
    public void reportTo(com.apple.android.music.playback.reporting.PlaybackEvent reporter, int position) {
        super.reportTo(reporter, position);
        PlayerMediaItem mediaItem = getItemAt(position);
        if (mediaItem != null) {
            String containerId = getContainerId();
            if (this.idType != 2) {
                if (containerId != null) {
                    reporter.setContainerId(Long.parseLong(containerId));
                }
            } else {
                reporter.setContainerIdString(containerId);
            }
            String subscriptionId = mediaItem.getSubscriptionStoreId();
            if (subscriptionId != null) {
                reporter.setSubscriptionStoreId(Long.parseLong(subscriptionId));
            }
        }
    }

    /**
     * Closes any open cursor. Only when stopping is true and the provider was attached are its
     * rows removed from the cache through deleteItems.
     */
    @Override // com.apple.android.music.playback.queue.BasePlaybackQueueItemProvider, com.apple.android.music.playback.queue.PlaybackQueueItemProvider
    public void release(boolean stopping) {
        super.release(stopping);
        if (this.cursor != null) {
            this.cursor.close();
        }
        if (stopping && this.queue != null) {
            ProviderItemCache cacheProvider = new ProviderItemCache(this.queue);
            cacheProvider.deleteItems(this);
        }
    }

    /**
     * Locks because moveToPosition changes shared cursor state and switchToCache swaps cursor and
     * list under the same lock. The cursor is used when index is within its rows, then the list,
     * and otherwise the result is null. For example, with 3 cursor rows, index 3 falls through to
     * the list, which is null after the switch, so null is returned.
     */
    @Override // com.apple.android.music.playback.queue.PlaybackQueueItemProvider
    public PlayerMediaItem getItemAt(int index) {
        PlayerMediaItem item;
        synchronized (this) {
            if (this.cursor != null && index >= 0 && index < this.cursor.getCount()) {
                this.cursor.moveToPosition(index);
                item = StoreMediaItemFactory.fromCursor(this.cursor);
            } else if (this.cachedItems == null || index < 0 || index >= this.cachedItems.size()) {
                item = null;
            } else {
                item = this.cachedItems.get(index);
            }
        }
        return item;
    }

    @Override // com.apple.android.music.playback.queue.BasePlaybackQueueItemProvider
    protected void loadItems() throws IOException {
        // Null or empty ids fail the load before the cache is touched.
        if (this.itemIds == null || this.itemIds.length == 0) {
            throw new IOException(new IllegalArgumentException("Subscription item ids cannot be empty"));
        }
        ProviderItemCache cacheProvider = new ProviderItemCache(this.queue);
        this.cursor = cacheProvider.queryItems(this);
        // An empty cursor counts as a cache miss. It is closed and cleared so that getCount and
        // getItemAt fall back to the list.
        if (this.cursor.getCount() == 0) {
            this.cursor.close();
            this.cursor = null;
            if (!this.context.isNetworkReachable()) {
                throw new NetworkUnreachableException("Network is unreachable with current settings");
            }
            String storeFront = StoreFrontUtil.getStoreFrontId(this.context);
            if (storeFront == null) {
                throw new IOException(new IllegalStateException("User store front identifier cannot be null"));
            }
            HttpURLConnection connection = null;
            int responseCode;
            try {
                connection = openCatalogConnection(storeFront);
                responseCode = connection.getResponseCode();
            } catch (IOException ex) {
                disconnectQuietly(connection);
                throw ex;
            }
            // Any status outside 200 to 299, such as 404, fails the load with an IOException that
            // carries no message.
            if (responseCode < 200 || responseCode > 299) {
                disconnectQuietly(connection);
                throw new IOException();
            }
            InputStream inputStream = null;
            Map<String, CatalogResource> response;
            try {
                inputStream = connection.getInputStream();
                response = CatalogResponseParser.parse(inputStream);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
                disconnectQuietly(connection);
            }
            // A single id is treated as one resource, and its id type, id and items become the
            // provider's. If the response lacks that id, nothing is set, and a fresh provider
            // still reports success with a count of 0.
            if (this.itemIds.length == 1) {
                CatalogResource catalogItem = response.get(this.itemIds[0]);
                if (catalogItem != null) {
                    this.idType = catalogItem.getIdType();
                    this.containerId = catalogItem.getId();
                    this.cachedItems = catalogItem.getItems();
                }
            } else {
                // With several ids, the items are joined in the order the ids were given and
                // missing ids are skipped. For ids A, B and C with B absent, the list holds A's
                // items and then C's.
                this.idType = 0;
                this.containerId = null;
                this.cachedItems = new ArrayList<>(this.itemIds.length);
                for (String itemId : this.itemIds) {
                    CatalogResource catalogItem2 = response.get(itemId);
                    if (catalogItem2 != null) {
                        this.cachedItems.addAll(catalogItem2.getItems());
                    }
                }
            }
            // Only a non-empty list is written to the cache. The loaded message below does not
            // wait for that write, and readers use the list until the swap.
            if (this.cachedItems != null && !this.cachedItems.isEmpty()) {
                this.executor.submit(new CacheSwitchTask());
            }
        }
        this.handler.sendEmptyMessage(1);
    }

    /**
     * A cursor's row count wins whenever a cursor is set; with neither source the count is 0.
     */
    @Override // com.apple.android.music.playback.queue.PlaybackQueueItemProvider
    public int getCount() {
        int count;
        synchronized (this) {
            if (this.cursor == null) {
                count = this.cachedItems != null ? this.cachedItems.size() : 0;
            } else {
                count = this.cursor.getCount();
            }
        }
        return count;
    }

    @Override // com.apple.android.music.playback.queue.PlaybackQueueItemProvider
    public String getContainerId() {
        return this.containerId;
    }

    @Override // com.apple.android.music.playback.queue.PlaybackQueueItemProvider
    public int getIdType() {
        return this.idType;
    }

    // Stores the fetched items in the cache and reads them back through a cursor
    void switchToCache() {
        if (this.cachedItems != null && !this.cachedItems.isEmpty()) {
            ProviderItemCache cacheProvider = new ProviderItemCache(this.queue);
            // If insertItems returns 0, the list stays in memory and readers keep using it.
            if (cacheProvider.insertItems(this, this.cachedItems) != 0) {
                synchronized (this) {
                    this.cursor = cacheProvider.queryItems(this);
                    this.cachedItems = null;
                }
            }
        }
    }

    @Override // com.apple.android.music.playback.queue.BasePlaybackQueueItemProvider, java.io.Externalizable
    public void readExternal(ObjectInput oin) throws IOException, ClassNotFoundException {
        super.readExternal(oin);
        this.itemIds = (String[]) oin.readObject();
        this.containerType = oin.readInt();
        this.itemType = oin.readInt();
    }

    @Override // com.apple.android.music.playback.queue.BasePlaybackQueueItemProvider, java.io.Externalizable
    public void writeExternal(ObjectOutput oout) throws IOException {
        super.writeExternal(oout);
        oout.writeObject(this.itemIds);
        oout.writeInt(this.containerType);
        oout.writeInt(this.itemType);
    }

    /**
     * The id count goes before the array because the Parcel constructor sizes its array from it;
     * itemIds must be non-null here.
     */
    @Override // com.apple.android.music.playback.queue.BasePlaybackQueueItemProvider, android.os.Parcelable
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(this.itemIds.length);
        out.writeStringArray(this.itemIds);
        out.writeInt(this.containerType);
        out.writeInt(this.itemType);
    }

    /**
     * The Parcelable factory, which rebuilds instances through the private Parcel constructor.
     */
    public static final Parcelable.Creator<CatalogPlaybackQueueItemProvider> CREATOR = new Parcelable.Creator<CatalogPlaybackQueueItemProvider>() {
        private CatalogPlaybackQueueItemProvider fromParcel(Parcel in) {
            return new CatalogPlaybackQueueItemProvider(in);
        }

        public CatalogPlaybackQueueItemProvider[] newArrayOf(int count) {
            return new CatalogPlaybackQueueItemProvider[count];
        }

        @Override // android.os.Parcelable.Creator
        public CatalogPlaybackQueueItemProvider createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override // android.os.Parcelable.Creator
        public CatalogPlaybackQueueItemProvider[] newArray(int size) {
            return newArrayOf(size);
        }
    };
}
