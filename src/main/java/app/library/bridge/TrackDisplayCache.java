/*
 * Turns track rows into display JSON, caching the map from server id to provider between calls.
 * Factory.forStore hands out one cache per LibraryStore from a weak map shared by all callers.
 * Every change reported by the store's mutation hub bumps a version counter, and serverMap
 * rebuilds its map whenever the cached version differs. buildTracks uses that map for every track
 * and, for full output, adds a batched lyrics lookup.
 */
package app.library.bridge;

import com.jalvirix.librarydb.db.LibraryChange;
import com.jalvirix.librarydb.db.LibraryStore;
import com.jalvirix.librarydb.db.LyricsEntity;
import com.jalvirix.librarydb.db.ServerEntity;
import com.jalvirix.librarydb.db.TrackEntity;
import com.jalvirix.librarydb.db.UserDataStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class TrackDisplayCache {
    /**
     * Keyed by store; forStore synchronizes on this map for every lookup and insert.
     */
    private static final WeakHashMap instances = new WeakHashMap();
    /**
     * Holds a pair of version and map, replaced in one volatile write so that readers always see a
     * map with the version it was built at.
     */
    private volatile Pair serverCache;
    private final LibraryStore store;
    // bumped on every library change; a cached server map from an older version is rebuilt
    private final AtomicLong version;
    public static final Factory factory = new Factory(null);

    private TrackDisplayCache(LibraryStore libraryStore) {
        this.store = libraryStore;
        this.version = new AtomicLong();
        // The listener is registered on construction, so every later change marks any cached
        // server map as stale.
        libraryStore.getMutationHub().addListener(change -> onLibraryChange(this, (LibraryChange) change));
    }

    public TrackDisplayCache(LibraryStore libraryStore, DefaultConstructorMarker defaultConstructorMarker) {
        this(libraryStore);
    }

    public static final WeakHashMap getInstances() {
        return instances;
    }

    private static final Unit onLibraryChange(TrackDisplayCache trackDisplayCache, LibraryChange it) {
        Intrinsics.checkNotNullParameter(it, "it");
        trackDisplayCache.version.incrementAndGet();
        return Unit.INSTANCE;
    }

    public static final class Factory {
        private Factory() {
        }

        public Factory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * The lock makes the lookup and the creation one step, so concurrent callers for the same
         * store get the same instance.
         */
        public final TrackDisplayCache forStore(LibraryStore store) {
            TrackDisplayCache obj;
            Intrinsics.checkNotNullParameter(store, "store");
            synchronized (TrackDisplayCache.getInstances()) {
                Map map = TrackDisplayCache.getInstances();
                Object obj2 = map.get(store);
                if (obj2 == null) {
                    obj2 = new TrackDisplayCache(store, null);
                    map.put(store, obj2);
                }
                obj = (TrackDisplayCache) obj2;
            }
            return obj;
        }
    }

    /**
     * The version is read before the servers are queried. If a change lands during the rebuild,
     * the map is stored under the older version: version 3 is read, a change bumps it to 4, the
     * map is saved as 3, and the next call sees 4 and reloads. Two threads may both rebuild, and
     * the last write stays.
     */
    public final Map serverMap() {
        long jLongValue = this.version.get();
        Pair pair = this.serverCache;
        if (pair != null) {
            long cachedVersion = ((Number) pair.component1()).longValue();
            Map cachedMap = (Map) pair.component2();
            if (cachedVersion == jLongValue) {
                return cachedMap;
            }
        }
        Iterable serversList = this.store.getDatabase().sourceDao().servers();
        LinkedHashMap linkedHashMap = new LinkedHashMap(RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(serversList, 10)), 16));
        Iterator it = serversList.iterator();
        while (it.hasNext()) {
            ServerEntity serverEntity = (ServerEntity) it.next();
            Pair pairTo = TuplesKt.to(serverEntity.getId(), serverEntity.getProvider());
            linkedHashMap.put(pairTo.getFirst(), pairTo.getSecond());
        }
        this.serverCache = TuplesKt.to(Long.valueOf(jLongValue), linkedHashMap);
        return linkedHashMap;
    }

    public final List buildTracks(List tracks, boolean summaryOnly) {
        Intrinsics.checkNotNullParameter(tracks, "tracks");
        // Empty input returns at once, without reading the server map or the database.
        if (tracks.isEmpty()) {
            return CollectionsKt.emptyList();
        }
        Map map = serverMap();
        // Summary output skips the lyrics query entirely.
        if (summaryOnly) {
            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(tracks, 10));
            Iterator it = tracks.iterator();
            while (it.hasNext()) {
                arrayList.add(EntityJsonMapper.INSTANCE.trackSummaryToJson((TrackEntity) it.next(), map));
            }
            return arrayList;
        }
        UserDataStore userDataStoreUserDao = this.store.getDatabase().userDao();
        ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(tracks, 10));
        Iterator it2 = tracks.iterator();
        while (it2.hasNext()) {
            arrayList2.add(((TrackEntity) it2.next()).getUserKey());
        }
        // Each distinct user key is queried only once, so tracks that share a key share one lyrics
        // row.
        Iterable lyricsByKeys = userDataStoreUserDao.getLyricsByKeys(CollectionsKt.distinct(arrayList2));
        LinkedHashMap linkedHashMap = new LinkedHashMap(RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(lyricsByKeys, 10)), 16));
        Iterator it3 = lyricsByKeys.iterator();
        while (it3.hasNext()) {
            Object next = it3.next();
            // If several lyrics rows share a key, the last one returned is kept.
            linkedHashMap.put(((LyricsEntity) next).getUserKey(), next);
        }
        ArrayList arrayList3 = new ArrayList(CollectionsKt.collectionSizeOrDefault(tracks, 10));
        for (TrackEntity trackEntity : (List<TrackEntity>) tracks) {
            // A track with no lyrics row gets null passed for its lyrics.
            arrayList3.add(EntityJsonMapper.INSTANCE.trackToJsonFull(trackEntity, map, (LyricsEntity) linkedHashMap.get(trackEntity.getUserKey())));
        }
        return arrayList3;
    }
}
