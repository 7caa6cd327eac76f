/*
 * Rebuilds the album, artist and genre browse tables from track rows, driven by keys that have
 * been marked dirty. The mark methods pass title, artist and genre keys to the meta DAO under the
 * kinds "album_title", "artist" and "genre". recomputeBatch later lists those keys per kind,
 * rebuilds them chunk by chunk, and deletes each chunk's keys once its rows are written, so an
 * interrupted run resumes with the keys that are left. recomputeKeys does the same rebuild for
 * keys passed in directly, and recomputeAll runs the batch path with no time budget. Album titles
 * are processed before artists and genres, and the album pass reports the album keys it touched.
 */
package app.library.sync;

import album.AlbumInfo;
import album.AlbumMember;
import album.AlbumPlan;
import album.AlbumPlanner;

import com.jalvirix.librarydb.db.AlbumCanonMemberEntity;
import com.jalvirix.librarydb.db.AlbumEntity;
import com.jalvirix.librarydb.db.ArtistAlbumEntity;
import com.jalvirix.librarydb.db.ArtistEntity;
import com.jalvirix.librarydb.db.ArtistRow;
import com.jalvirix.librarydb.db.CanonRow;
import com.jalvirix.librarydb.db.GenreEntity;
import com.jalvirix.librarydb.db.BrowseDao;
import com.jalvirix.librarydb.db.LibraryDatabase;
import com.jalvirix.librarydb.db.MetaDao;
import com.jalvirix.librarydb.db.RecomputeRow;
import com.jalvirix.librarydb.db.TrackDao;
import com.jalvirix.librarydb.db.TrackEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;

import model.TrackResolver;

public final class BrowseIndexer {
    public static final BrowseIndexer instance = new BrowseIndexer();
    /**
     * Chunk size used by recomputeAll and recomputeKeys; recomputeBatchDefault uses 20 instead
     * when its mask asks for the default.
     */
    private static final int BATCH_SIZE = 200;

    private BrowseIndexer() {
    }

    /**
     * When bit 4 of mask is set, the passed chunkSize is ignored and 20 is used, so mask 4 with
     * chunkSize 0 still runs in chunks of 20; budgetMs is passed through unchanged.
     */
    public static Pair<RecomputeResult, Boolean> recomputeBatchDefault(BrowseIndexer browseIndexer, LibraryDatabase libraryDatabase, long budgetMs, int chunkSize, int mask, Object unused) {
        if ((mask & 4) != 0) {
            chunkSize = 20;
        }
        return browseIndexer.recomputeBatch(libraryDatabase, budgetMs, chunkSize);
    }

    /**
     * Keys go to the meta DAO as given, with no null filtering or de-duplication here; nothing is
     * rebuilt until a recompute runs.
     */
    public final void markDirtyKeys(LibraryDatabase db, Collection titles, Collection artists, Collection genres) {
        Intrinsics.checkNotNullParameter(db, "db");
        Intrinsics.checkNotNullParameter(titles, "titles");
        Intrinsics.checkNotNullParameter(artists, "artists");
        Intrinsics.checkNotNullParameter(genres, "genres");
        MetaDao meta = db.metaDao();
        meta.enqueueRecompute("album_title", titles);
        meta.enqueueRecompute("artist", artists);
        meta.enqueueRecompute("genre", genres);
    }

    /**
     * Gathers each track's album title, artist and genre key into three lists in row order,
     * keeping duplicates and nulls, and queues each list under its kind. An empty input returns
     * before the DAO is touched.
     */
    public final void markTrackKeysDirty(LibraryDatabase db, Collection rows) {
        Intrinsics.checkNotNullParameter(db, "db");
        Intrinsics.checkNotNullParameter(rows, "rows");
        if (rows.isEmpty()) {
            return;
        }
        MetaDao dao = db.metaDao();
        Collection titleKeys = new ArrayList(CollectionsKt.collectionSizeOrDefault(rows, 10));
        for (Object row : rows) {
            titleKeys.add(((TrackEntity) row).getAlbumTitleKey());
        }
        dao.enqueueRecompute("album_title", titleKeys);
        Collection artistKeys = new ArrayList(CollectionsKt.collectionSizeOrDefault(rows, 10));
        for (Object row : rows) {
            artistKeys.add(((TrackEntity) row).getArtistKey());
        }
        dao.enqueueRecompute("artist", artistKeys);
        Collection genreKeys = new ArrayList(CollectionsKt.collectionSizeOrDefault(rows, 10));
        for (Object row : rows) {
            genreKeys.add(((TrackEntity) row).getGenreKey());
        }
        dao.enqueueRecompute("genre", genreKeys);
    }

    /**
     * Long.MAX_VALUE switches off the time check in recomputeBatch, so every queued key is drained
     * in chunks of BATCH_SIZE and the "more pending" flag, then false, is dropped.
     */
    public final RecomputeResult recomputeAll(LibraryDatabase db) {
        Intrinsics.checkNotNullParameter(db, "db");
        return (RecomputeResult) recomputeBatch(db, Long.MAX_VALUE, BATCH_SIZE).getFirst();
    }

    /**
     * Works through queued keys kind by kind in the fixed order album titles, artists, genres,
     * each kind in chunks of chunkSize, which must be positive for chunked. The Boolean is true
     * only when the time budget stopped the run early and keys may remain; false means every key
     * listed for each kind was processed. Example: with budgetMs 50 and a first title chunk that
     * takes 60 ms, the check before the second chunk returns the counts so far with true.
     */
    public final Pair<RecomputeResult, Boolean> recomputeBatch(LibraryDatabase db, long budgetMs, int chunkSize) {
        Intrinsics.checkNotNullParameter(db, "db");
        MetaDao dao = db.metaDao();
        // Elapsed nanoseconds are divided by 1,000,000 so they compare with budgetMs in
        // milliseconds.
        long startNanos = System.nanoTime();
        // LinkedHashSet keeps first-seen order and collapses album keys reported by more than one
        // chunk.
        Set affectedAlbums = new LinkedHashSet();
        int albumTitlesUpdated = 0;
        int artistsUpdated = 0;
        int genresUpdated = 0;
        for (String kind : CollectionsKt.listOf("album_title", "artist", "genre")) {
            // The keys of a kind are listed once, when that kind's loop starts.
            for (List chunk : (List<List>) CollectionsKt.chunked(dao.listKeys(kind), chunkSize)) {
                // stop once the time budget is spent, but only after some work was done
                if ((albumTitlesUpdated + artistsUpdated) + genresUpdated > 0
                        && budgetMs != Long.MAX_VALUE
                        && (System.nanoTime() - startNanos) / 1000000 >= budgetMs) {
                    // Because some work must be counted first, even a 0 ms budget lets one chunk
                    // through per call, so repeated calls always advance the queue.
                    return TuplesKt.to(new RecomputeResult(affectedAlbums, albumTitlesUpdated, artistsUpdated, genresUpdated), true);
                }
                if (Intrinsics.areEqual(kind, "album_title")) {
                    affectedAlbums.addAll(recomputeAlbumBatch(db, chunk));
                } else if (Intrinsics.areEqual(kind, "artist")) {
                    updateArtistBrowse(db, chunk);
                } else {
                    updateGenreBrowse(db, chunk);
                }
                // Keys are deleted only after their rebuild has run, so a failure inside a chunk
                // leaves them queued for the next run.
                dao.deleteInChunks(kind, chunk);
                if (Intrinsics.areEqual(kind, "album_title")) {
                    // Counts grow by the number of keys in the chunk, not by rows written.
                    albumTitlesUpdated += chunk.size();
                } else if (Intrinsics.areEqual(kind, "artist")) {
                    artistsUpdated += chunk.size();
                } else {
                    genresUpdated += chunk.size();
                }
            }
        }
        return TuplesKt.to(new RecomputeResult(affectedAlbums, albumTitlesUpdated, artistsUpdated, genresUpdated), false);
    }

    /**
     * Rebuilds exactly the given keys, with no time budget and without reading the queue. Nulls
     * are dropped and duplicates removed before chunking, so titles [a, a, null, b] give a title
     * count of 2. Each chunk's keys are also deleted from the queue, so a later batch does not
     * redo them.
     */
    public final RecomputeResult recomputeKeys(LibraryDatabase db, Collection titles, Collection artists, Collection genres) {
        Intrinsics.checkNotNullParameter(db, "db");
        Intrinsics.checkNotNullParameter(titles, "titles");
        Intrinsics.checkNotNullParameter(artists, "artists");
        Intrinsics.checkNotNullParameter(genres, "genres");
        MetaDao dao = db.metaDao();
        Set affectedAlbums = new LinkedHashSet();
        int albumTitlesUpdated = 0;
        for (List chunk : (List<List>) (List) CollectionsKt.chunked(CollectionsKt.distinct(CollectionsKt.filterNotNull(titles)), BATCH_SIZE)) {
            affectedAlbums.addAll(recomputeAlbumBatch(db, chunk));
            dao.deleteInChunks("album_title", chunk);
            albumTitlesUpdated += chunk.size();
        }
        int artistsUpdated = 0;
        for (List chunk2 : (List<List>) (List) CollectionsKt.chunked(CollectionsKt.distinct(CollectionsKt.filterNotNull(artists)), BATCH_SIZE)) {
            updateArtistBrowse(db, chunk2);
            dao.deleteInChunks("artist", chunk2);
            artistsUpdated += chunk2.size();
        }
        int genresUpdated = 0;
        for (List chunk3 : (List<List>) (List) CollectionsKt.chunked(CollectionsKt.distinct(CollectionsKt.filterNotNull(genres)), BATCH_SIZE)) {
            updateGenreBrowse(db, chunk3);
            dao.deleteInChunks("genre", chunk3);
            genresUpdated += chunk3.size();
        }
        return new RecomputeResult(affectedAlbums, albumTitlesUpdated, artistsUpdated, genresUpdated);
    }

    /**
     * Loads every track for the given title keys, runs the album planner over them, rewrites the
     * album and canon-member rows for those titles, then repoints tracks whose stored album key
     * differs from the planned one. The returned set joins the album keys that existed for these
     * titles before the rewrite with the planned ones, so albums that disappeared and albums that
     * appeared are both reported.
     */
    private final Set recomputeAlbumBatch(LibraryDatabase db, List titleKeys) {
        TrackDao trackDao = db.trackDao();
        BrowseDao browseDao = db.browseDao();
        Set affectedAlbums = new LinkedHashSet();
        List rows = trackDao.findByTitleKeys(titleKeys);
        List mappedRows = new ArrayList(CollectionsKt.collectionSizeOrDefault(rows, 10));
        for (Object row : rows) {
            mappedRows.add(TrackRowMapper.map((RecomputeRow) row));
        }
        AlbumPlan plan = AlbumPlanner.INSTANCE.plan(mappedRows);
        // This lookup must run before replaceAlbums, while the old album rows for these titles
        // still exist.
        CollectionsKt.addAll(affectedAlbums, browseDao.getAffectedAlbumsForTitleKeys(titleKeys));
        Iterable albums = plan.albums();
        List albumEntities = new ArrayList(CollectionsKt.collectionSizeOrDefault(albums, 10));
        for (AlbumInfo it : (Iterable<AlbumInfo>) albums) {
            albumEntities.add(new AlbumEntity(it.getAlbumKey(), it.getTitle(), it.getTitleKey(), it.getDisplayArtist(), it.getMultipleArtists(), it.getYear(), it.getTrackCount(), it.getDurationMs(), it.getCoverTrackId(), it.getArtistSort(), it.getTitleSort(), it.getTitleLetter(), it.getFirstAddedAt(), it.getGenre(), it.getGenreSort(), it.getLastAddedAt()));
        }
        Iterable members = plan.members();
        List memberEntities = new ArrayList(CollectionsKt.collectionSizeOrDefault(members, 10));
        for (AlbumMember it2 : (Iterable<AlbumMember>) members) {
            memberEntities.add(new AlbumCanonMemberEntity(it2.getAlbumCanon(), it2.getAlbumKey()));
        }
        browseDao.replaceAlbums(titleKeys, albumEntities, memberEntities);
        Iterable plannedAlbums = plan.albums();
        Collection albumKeys = new ArrayList(CollectionsKt.collectionSizeOrDefault(plannedAlbums, 10));
        for (AlbumInfo it : (Iterable<AlbumInfo>) plannedAlbums) {
            albumKeys.add(it.getAlbumKey());
        }
        CollectionsKt.addAll(affectedAlbums, albumKeys);
        Map<String, String> map = plan.albumKeyByRecordId();
        for (Object element : rows) {
            RecomputeRow row = (RecomputeRow) element;
            // A track the plan did not place keeps its current canon as its target. Example:
            // record 7 stored under album "x" and planned into "y" is updated to "y"; a record
            // planned into its current key is left alone.
            String desiredCanon = map.get(row.getRecordId());
            if (desiredCanon == null) {
                desiredCanon = row.getAlbumCanon();
            }
            // Writes only when the key actually changes, avoiding one update per unchanged track.
            if (!Intrinsics.areEqual(desiredCanon, row.getAlbumKey())) {
                trackDao.updateTrackAlbumKey(row.getRecordId(), desiredCanon);
            }
        }
        return affectedAlbums;
    }

    /**
     * Reads each artist's spellings and the album canons it appears on, turns them into artist
     * rows and artist-album links, and hands both to replaceArtists along with the chunk's keys.
     */
    private final void updateArtistBrowse(LibraryDatabase db, List artistKeys) {
        TrackDao trackDao = db.trackDao();
        BrowseDao browseDao = db.browseDao();
        List albumRows = trackDao.getAlbumArtistSpellings(artistKeys);
        List titleRows = trackDao.getAlbumCanonsByArtists(artistKeys);
        Pair artistPair = buildArtistEntities(albumRows, titleRows);
        browseDao.replaceArtists(artistKeys, (List) artistPair.getFirst(), (List) artistPair.getSecond());
    }

    /**
     * Genres have no album links, so only spelling rows are read and turned into genre rows.
     */
    private final void updateGenreBrowse(LibraryDatabase db, List genreKeys) {
        TrackDao trackDao = db.trackDao();
        BrowseDao browseDao = db.browseDao();
        List rows = trackDao.getGenreSpellings(genreKeys);
        browseDao.replaceGenres(genreKeys, buildGenreEntities(rows));
    }

    /**
     * Groups album canons and spelling rows by artist key in first-seen order. Each artist key
     * with at least one spelling gets one entity whose display and sort names come from its
     * winning spelling, whose total is the sum of its spelling counts, and whose album count is
     * its number of distinct canons. Links come from the canon grouping alone, one per distinct
     * artist-canon pair, so a key with canons but no spellings gets links but no entity. Returns
     * the pair (entities, links).
     */
    public final Pair buildArtistEntities(List spellings, List canons) {
        Intrinsics.checkNotNullParameter(spellings, "spellings");
        Intrinsics.checkNotNullParameter(canons, "canons");
        Map albumLinkMap = new LinkedHashMap();
        for (Object element : canons) {
            CanonRow it = (CanonRow) element;
            String key = it.getArtistKey();
            Object group = albumLinkMap.get(key);
            if (group == null) {
                group = new ArrayList();
                albumLinkMap.put(key, group);
            }
            ((List) group).add(it.getAlbumCanon());
        }
        Map map = new LinkedHashMap();
        for (Object element2 : spellings) {
            ArtistRow it2 = (ArtistRow) element2;
            String key2 = it2.getArtistKey();
            Object group2 = map.get(key2);
            if (group2 == null) {
                group2 = new ArrayList();
                map.put(key2, group2);
            }
            ((List) group2).add(element2);
        }
        List entities = new ArrayList(map.size());
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            String key = (String) entry.getKey();
            List list = (List) entry.getValue();
            final Comparator byCount = new Comparator() {
                @Override
                public final int compare(Object t, Object t2) {
                    // Arguments are swapped so that higher counts sort first.
                    return ComparisonsKt.compareValues(((ArtistRow) t2).getCount(), ((ArtistRow) t).getCount());
                }
            };
            final Comparator byCountThenSort = new Comparator() {
                @Override
                public final int compare(Object t, Object t2) {
                    int compare = byCount.compare(t, t2);
                    if (compare != 0) {
                        return compare;
                    }
                    return ComparisonsKt.compareValues(((ArtistRow) t).getSortName(), ((ArtistRow) t2).getSortName());
                }
            };
            Comparator byCountSortName = new Comparator() {
                @Override
                public final int compare(Object t, Object t2) {
                    int compare = byCountThenSort.compare(t, t2);
                    if (compare != 0) {
                        return compare;
                    }
                    return ComparisonsKt.compareValues(((ArtistRow) t).getDisplayName(), ((ArtistRow) t2).getDisplayName());
                }
            };
            // most frequent spelling wins; ties go to the smallest sort name, then display name
            ArtistRow representative = (ArtistRow) CollectionsKt.first(CollectionsKt.sortedWith(list, byCountSortName));
            // Example: spellings ("The Band", count 5) and ("the band", count 3) give display name
            // "The Band" and a total of 8.
            String displaySort = representative.getSortName();
            String displayName = representative.getDisplayName();
            // The index letter, as albums have it, comes from the winning spelling's sort name.
            String letter = TrackResolver.INSTANCE.letterOf(displaySort);
            int total = 0;
            for (ArtistRow it3 : (List<ArtistRow>) list) {
                total += it3.getCount();
            }
            List<String> list2 = (List) albumLinkMap.get(key);
            if (list2 == null) {
                list2 = CollectionsKt.emptyList();
            }
            // toSet drops repeated canons, so canons [c1, c1, c2] count as 2 albums.
            int albumCount = CollectionsKt.toSet(list2).size();
            entities.add(new ArtistEntity(key, displayName, displaySort, letter, total, albumCount));
        }
        List albumLinks = new ArrayList();
        for (Map.Entry entry2 : (Set<Map.Entry>) albumLinkMap.entrySet()) {
            String artistKey = (String) entry2.getKey();
            // distinct keeps one link per album canon even when several tracks produced the same
            // pair.
            Iterable distinct = CollectionsKt.distinct((List) entry2.getValue());
            Collection links = new ArrayList(CollectionsKt.collectionSizeOrDefault(distinct, 10));
            for (String albumKey : (Iterable<String>) distinct) {
                Intrinsics.checkNotNull(albumKey);
                links.add(new ArtistAlbumEntity(artistKey, albumKey));
            }
            CollectionsKt.addAll(albumLinks, links);
        }
        return TuplesKt.to(entities, albumLinks);
    }

    /**
     * Picks a representative spelling for each genre the same way as for artists; genre rows reuse
     * the ArtistRow shape, with the genre key read through getArtistKey. Ties on count go straight
     * to display name, and sort name is not consulted. Each genre's count is the sum of its
     * spelling counts, so counts 4 and 2 give 6.
     */
    public final List buildGenreEntities(List spellings) {
        Intrinsics.checkNotNullParameter(spellings, "spellings");
        Map map = new LinkedHashMap();
        for (Object element : spellings) {
            ArtistRow it = (ArtistRow) element;
            String key = it.getArtistKey();
            Object group = map.get(key);
            if (group == null) {
                group = new ArrayList();
                map.put(key, group);
            }
            ((List) group).add(element);
        }
        List genres = new ArrayList(map.size());
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            String key = (String) entry.getKey();
            List list = (List) entry.getValue();
            final Comparator byCount = new Comparator() {
                @Override
                public final int compare(Object t, Object t2) {
                    return ComparisonsKt.compareValues(((ArtistRow) t2).getCount(), ((ArtistRow) t).getCount());
                }
            };
            Comparator byCountThenName = new Comparator() {
                @Override
                public final int compare(Object t, Object t2) {
                    int compare = byCount.compare(t, t2);
                    if (compare != 0) {
                        return compare;
                    }
                    return ComparisonsKt.compareValues(((ArtistRow) t).getDisplayName(), ((ArtistRow) t2).getDisplayName());
                }
            };
            // A group is created only when a row is added to it, so first never sees an empty
            // list.
            ArtistRow representative = (ArtistRow) CollectionsKt.first(CollectionsKt.sortedWith(list, byCountThenName));
            String displayName = representative.getDisplayName();
            int count = 0;
            for (ArtistRow it2 : (List<ArtistRow>) list) {
                count += it2.getCount();
            }
            genres.add(new GenreEntity(key, displayName, count));
        }
        return genres;
    }
}
