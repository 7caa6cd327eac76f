/*
 * Answers library-browser queries from the track database: a folder's direct subfolders with their
 * track counts and its sorted tracks, or the track ids under a folder, optionally for its whole
 * subtree. children checks the library id, loads a BrowseResult through loadBrowse inside a
 * revision-checked read, and turns it into a JSObject with folders, tracks, a truncated flag and
 * the revision. listFolderTrackIds maps each folder key that holds tracks to its parent chain,
 * then walks that tree depth first, gathering ids until a limit is reached. Folder keys are
 * slash-separated, and depth is their segment count.
 */
package app.library.bridge;

import util.PathUtils;

import com.jalvirix.librarydb.db.FolderKeyCount;
import com.jalvirix.librarydb.db.FolderOrderRow;
import com.jalvirix.librarydb.db.TrackDao;
import com.jalvirix.librarydb.db.LibraryStore;
import com.jalvirix.librarydb.db.TrackEntity;
import com.jalvirix.librarydb.db.Transaction;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.KotlinNothingValueException;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Folder/track listing for the library browser. */
public final class LibraryBrowser {

  /**
   * Must stay above the two comparator fields: static fields initialize in textual order, so
   * comparatorFor would receive null if this were declared later.
   */
  public static final BrowseHelpers Companion = new BrowseHelpers(null);

  private final LibraryStore store;

  public LibraryBrowser(@NotNull LibraryStore store) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(store, "store");
    this.store = store;
  }

  /**
   * Shared by loadBrowse; folderOrder applies the same key order to FolderOrderRow, so both
   * listings order tracks alike.
   */
  private static final Comparator<TrackEntity> trackOrder =
      BrowseHelpers.comparatorFor(Companion, LibraryBrowser::discNoOf, LibraryBrowser::trackNoOf, LibraryBrowser::sourceNameOf, LibraryBrowser::titleSortOf, LibraryBrowser::trackIdOf);

  private static final Comparator<FolderOrderRow> folderOrder =
      BrowseHelpers.comparatorFor(Companion, LibraryBrowser::folderDiscNo, LibraryBrowser::folderTrackNo, LibraryBrowser::folderSourceName, LibraryBrowser::folderTitleSort, LibraryBrowser::folderTrackId);

  public final JSObject children(final String lib, final String path, final boolean summaryOnly) {
    // The response is built lazily inside ContentRevisionWriter.readWithContentRevision, which
    // receives the store and the builder.
    return ContentRevisionWriter.readWithContentRevision(store, () -> buildResponse(lib, path, this, summaryOnly));
  }

  public final List<String> listFolderTrackIds(String lib, String path, boolean recursive, int limit) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(lib, "lib");
    TrackDao dao = store.getDatabase().trackDao();
    // Unlike loadBrowse, the path is normalized here before conversion, so callers may pass an
    // unnormalized path.
    String key = PathUtils.INSTANCE.toKey(PathUtils.INSTANCE.normalize(path));
    if (!recursive) {
      // Non-recursive case: only the folder's own tracks, sorted by folderOrder, cut to limit.
      return CollectionsKt.take(trackIdsIn(dao, lib, key), limit);
    }
    List<FolderKeyCount> keyCounts;
    // An empty key is the library root, so all folder counts are read; otherwise only descendants
    // are queried.
    if (key.length() == 0) {
      keyCounts = dao.getFolderTrackCounts(lib);
    }
    else {
      // key + "/" and key + "0" bracket exactly the strings that start with key + "/", because '0'
      // is the character right after '/'; this excludes siblings such as "ab" when key is "a".
      keyCounts = dao.getFolderTrackCountsBelow(lib, key + "/", key + "0");
    }
    Set<String> keys =
      CollectionsKt.toMutableSet(
          CollectionsKt.map(
              keyCounts,
              FolderKeyCount::getKey
          ));

    // The base folder is not among its own descendants, so it is added separately when the store
    // knows a folder path for it; otherwise its direct tracks are never collected.
    if (key.length() > 0 && dao.findFolderPathIn(lib, key) != null) {
      keys.add(key);
    }
    // Every ancestor key below the base maps to the set of its direct child keys.
    HashMap<String, Set<String>> childrenByParent = new HashMap<>();
    // Example: key "a" gives base 1; for k "a/b/c" the loop maps "a" to "a/b", then "a/b" to
    // "a/b/c", so every intermediate folder is reachable even when it holds no tracks itself.
    int base = BrowseHelpers.segmentCount(Companion, key);
    for (String k : keys) {
      // The base key is the root of the walk, not anyone's child.
      if (Intrinsics.areEqual(k, key)) continue;
      List<String> segments = StringsKt.split(k, new char[] {'/'}, false, 0);
      for (int d = base; d < segments.size(); d++) {
        // At depth 0 the parent is the root, whose key is the empty string.
        String parent = d == 0
            ? ""
            : CollectionsKt.joinToString(
            CollectionsKt.take(segments, d), "/", "", "", -1, "...", null);
        Set<String> siblings = childrenByParent.get(parent);
        if (siblings == null) {
          siblings = new HashSet<>();
          childrenByParent.put(parent, siblings);
        }
        siblings.add(CollectionsKt.joinToString(
            CollectionsKt.take(segments, d + 1), "/", "", "", -1, "...", null));
      }
    }
    ArrayList<String> out = new ArrayList<>();
    collectFolders(out, limit, keys, childrenByParent, dao, lib, key);
    // collectFolders only checks the limit between folders, so one folder's ids can push the list
    // past limit; the excess is trimmed here.
    if (out.size() <= limit) return out;
    List<String> subList = out.subList(0, limit);
    return CollectionsKt.toList(subList);
  }

  public final BrowseResult loadBrowse(String lib, String path) {
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(lib, "lib");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(path, "path");
    // Key used for the database queries; path is kept as given for building child paths.
    String key = PathUtils.INSTANCE.toKey(path);
    List<Folder> folders = listFolders(lib, path, key);
    // Asks for one row more than the 5000 cap, so a 5001st row reveals that the folder holds more
    // tracks than are returned.
    List<TrackEntity> tracks =
    store.getDatabase().trackDao().getTracksInFolder(lib, key, 5001);
    boolean truncated = tracks.size() > 5000;

    List<TrackEntity> sorted =
      CollectionsKt.sortedWith(tracks, trackOrder);

    List<TrackEntity> out =
    truncated ? CollectionsKt.take(sorted, 5000) : sorted;

    return new BrowseResult(folders, out, truncated);
  }

  /**
   * Result of one folder load: direct subfolders, the folder's own tracks and whether the track
   * list was capped.
   */
  public static final class BrowseResult {
    private final List<Folder> folders;
    private final List<TrackEntity> tracks;
    private final boolean truncated;

    public BrowseResult(
        @NotNull List<Folder> folders,
        @NotNull List<TrackEntity> tracks,
        boolean truncated) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(folders, "folders");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(tracks, "tracks");
      this.folders = folders;
      this.tracks = tracks;
      this.truncated = truncated;
    }

    @NotNull
    public final List<Folder> getFolders() {
      return folders;
    }

    @NotNull
    public final List<TrackEntity> getTracks() {
      return tracks;
    }

    public final boolean isTruncated() {
      return truncated;
    }
  }

  /**
   * One direct subfolder: display name, display path built from the parent path, database key and
   * the summed track count of its subtree.
   */
  public static final class Folder {
    private final String name;
    private final String path;
    private final String key;
    private final int trackCount;

    public Folder(
        @NotNull String name,
        @NotNull String path,
        @NotNull String key,
        int trackCount) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(path, "path");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(key, "key");
      this.name = name;
      this.path = path;
      this.key = key;
      this.trackCount = trackCount;
    }

    @NotNull
    public final String getName() {
      return name;
    }

    @NotNull
    public final String getPath() {
      return path;
    }

    public final int getTrackCount() {
      return trackCount;
    }

    @Override
    public boolean equals(@Nullable Object other) {
      if (this == other) return true;
      if (!(other instanceof Folder)) return false;
      Folder o = (Folder) other;
      if (!Intrinsics.areEqual(name, o.name)) return false;
      if (!Intrinsics.areEqual(path, o.path)) return false;
      if (!Intrinsics.areEqual(key, o.key)) return false;
      return trackCount == o.trackCount;
    }

    @Override
    public int hashCode() {
      // Combines all four fields with the usual 31 multiplier, matching equals.
      int result = name.hashCode();
      result = 31 * result + path.hashCode();
      result = 31 * result + key.hashCode();
      result = 31 * result + Integer.hashCode(trackCount);
      return result;
    }

    @Override
    @NotNull
    public String toString() {
      return "Folder(name=" + name + ", path=" + path + ", key=" + key + ", trackCount=" + trackCount + ")";
    }
  }
  @NotNull
  private static final String trackIdOf(@NotNull TrackEntity it) {
    return it.getId();
  }

  private static final Integer discNoOf(@NotNull TrackEntity it) {
    return it.getDisplayDiscNo();
  }

  private static final Integer trackNoOf(@NotNull TrackEntity it) {
    return it.getDisplayTrackNo();
  }

  private static final String sourceNameOf(@NotNull TrackEntity it) {
    return it.getSourceName();
  }

  private static final String titleSortOf(@NotNull TrackEntity it) {
    return it.getTitleSort();
  }

  private static final Integer folderDiscNo(@NotNull FolderOrderRow it) {
    return it.getDiscNo();
  }

  private static final Integer folderTrackNo(@NotNull FolderOrderRow it) {
    return it.getTrackNo();
  }

  private static final String folderSourceName(@NotNull FolderOrderRow it) {
    return it.getSourceName();
  }

  private static final String folderTitleSort(@NotNull FolderOrderRow it) {
    return it.getTitleSort();
  }

  private static final String folderTrackId(@NotNull FolderOrderRow it) {
    return it.getId();
  }

  private static JSObject buildResponse(String lib, String path, LibraryBrowser browser, boolean summaryOnly) {
    // libraryId is handed to PageArgs.Companion.requireString before any database access.
    String libraryId = PageArgs.Companion.requireString("libraryId", lib);
    String normalized = PathUtils.INSTANCE.normalize(path);
    // The library check and the load run together inside the revision check, so the returned
    // revision belongs to the same read.
    Pair<BrowseResult, Long> result = browser.readWithRevision(() -> loadLibrary(browser, libraryId, normalized));
    BrowseResult render = result.getFirst();
    long revision = result.getSecond();

    Iterable<JSObject> trackObjects =
      (Iterable<JSObject>) TrackDisplayCache.factory.forStore(browser.store).buildTracks(render.getTracks(), summaryOnly);
    JSArray tracks = new JSArray();
    int j = 0;
    for (JSObject trackObject : trackObjects) {
      // j indexes back into render.getTracks(), so this relies on buildTracks yielding exactly one
      // object per track in the same order.
      tracks.put(trackObject.put("playable", render.getTracks().get(j).getPlayable()));
      j++;
    }

    JSArray folderArray = new JSArray();
    for (Folder row : render.getFolders()) {
      folderArray.put(new JSObject()
        .put("name", row.getName())
        .put("path", row.getPath())
        .put("trackCount", row.getTrackCount()));
    }
    JSObject response = (new JSObject())
      .put("libraryId", libraryId)
      .put("path", normalized)
      .put("folders", folderArray)
      .put("tracks", tracks)
      .put("truncated", render.isTruncated())
      .put("revision", revision);
    // Throws if the built response is null.
    Intrinsics.checkNotNullExpressionValue(response, "put(...)");
    return response;
  }

  private static BrowseResult loadLibrary(LibraryBrowser browser, String libraryId, String normalized) {
    // Reports an unknown library through PageArgs.Companion.fail; the throw below ends this branch
    // if fail returns.
    if (browser.store.getDatabase().sourceDao().externalLibrary(libraryId) == null) {
      PageArgs.Companion.fail("unknown libraryId '" + libraryId + "'");
      throw new KotlinNothingValueException();
    } else {
      return browser.loadBrowse(libraryId, normalized);
    }
  }

  // Reads without a transaction while the revision stays unchanged; after three races, reads inside one.
  private final Pair<BrowseResult, Long> readWithRevision(Function0<BrowseResult> supplier) {
    for (int i = 0; i < 3; i++) {
      long rev0 = store.getRevision();
      BrowseResult value = supplier.invoke();
      // The value is returned only if the revision before and after the load are equal, and it is
      // paired with that revision.
      if (store.getRevision() == rev0) return TuplesKt.to(value, rev0);
    }

    return (Pair<BrowseResult, Long>) store.getMutationHub().write(transaction -> snapshotRevision(supplier, this, transaction));
  }

  @NotNull
  private static final Pair<BrowseResult,Long> snapshotRevision(Function0<BrowseResult> supplier, @NotNull LibraryBrowser browser, @NotNull Transaction it) {
    Intrinsics.checkNotNullParameter(it, "");
    BrowseResult value = supplier.invoke();
    return TuplesKt.to(
      value,
      browser.store.getRevision()
    );
  }

  @NotNull
  private static final List<String> trackIdsIn(@NotNull TrackDao dao, @NotNull String lib, @NotNull String key) {
    // Collects the folder's tracks as order rows, sorts them by folderOrder and keeps only their
    // ids.
    List<FolderOrderRow> listTracks = dao.getFolderOrderRows(lib, key);
    // Presized to the row count.
    ArrayList<String> ids = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(listTracks, 10));

    for (FolderOrderRow row : CollectionsKt.sortedWith(listTracks, folderOrder)) {
      ids.add(row.getId());
    }

    return ids;
  }

  // Depth-first walk over the folder tree, collecting ids until the limit is reached.
  private static final void collectFolders(
      ArrayList<String> out,
      int limit,
      Set<String> trackKeys,
      HashMap<String, ? extends Set<String>> childrenByParent,
      TrackDao dao,
      String lib,
      String key) {

    // Checked before the folder's own ids are added, so no further folder is visited once limit is
    // reached.
    if (out.size() >= limit) return;
    // trackKeys holds only folders that have tracks, so intermediate folders add no ids but still
    // pass the walk to their children.
    if (trackKeys.contains(key)) {
      CollectionsKt.addAll(out, trackIdsIn(dao, lib, key));
    }

    Set<String> set = childrenByParent.get(key);
    // Leaf folders have no map entry and end the recursion here.
    if (set == null) set = SetsKt.emptySet();


    // Children are ordered by their last path segment, so siblings come out in PathUtils order
    // regardless of their full keys.
    for (String sub : CollectionsKt.sortedWith(
        set,
        (a, b) -> comparePaths(a,b))) {

      if (out.size() >= limit) return;

      collectFolders(out, limit, trackKeys, childrenByParent, dao, lib, sub);
    }
  }

  private static final int comparePaths(String a, String b) {
    PathUtils pathUtils = PathUtils.INSTANCE;
    Intrinsics.checkNotNull(a);

    // Falls back to the whole string when there is no '/', which is the case for top-level keys.
    String substringAfterLast = StringsKt.substringAfterLast(a, '/', a);
    Intrinsics.checkNotNull(b);

    return pathUtils.compare(
        substringAfterLast,
        StringsKt.substringAfterLast(b, '/', b));
  }


  private List listFolders(String lib, String path, String key) {
    TrackDao dao = store.getDatabase().trackDao();
    // Same root-versus-descendant choice as in listFolderTrackIds.
    List<FolderKeyCount> rows =
        key.length() == 0 ?
            dao.getFolderTrackCounts(lib)
          : dao.getFolderTrackCountsBelow(lib, key + "/", key + "0");
    int base = BrowseHelpers.segmentCount(Companion, key);
    // Insertion-ordered map, though the final order comes from the sort at the end.
    LinkedHashMap<String, Integer> counts = new LinkedHashMap<String, Integer>();

    for (FolderKeyCount r :rows) {
      // Skips the base folder itself and an empty key, neither of which is a child folder.
      if (Intrinsics.areEqual(r.getKey(), key) || r.getKey().length() == 0) continue;

      // Example: base 2 and row key "a/b/c/d" keep the first three segments, "a/b/c"; the counts
      // of all rows under "a/b/c" add up to that child's count.
      String child =
        CollectionsKt.joinToString(CollectionsKt.take(
            StringsKt.split(r.getKey(), new char[] {'/'}, false, 0),
            base + 1
        ), "/", "", "", -1, "...", null);

      Integer currentTrackCount = counts.get(child);
      if (currentTrackCount == null) currentTrackCount = 0;

      counts.put(child, currentTrackCount + r.getN());
    }

    List<Folder> folders = new ArrayList<>();
    for (Map.Entry<String, Integer> entry : counts.entrySet()) {
      String k = entry.getKey();
      Integer count = entry.getValue();
      Folder folder = null;
      // Children whose summed count is zero get no entry.
      if (count > 0) {
        // The display name comes from a stored folder path, first the child itself, else any path
        // below it, taking the segment at depth base.
        String sampleKey = dao.findFolderPathIn(lib, k);
        if (sampleKey == null) {
          sampleKey = dao.findFolderPathBelow(lib, k + "/", k + "0");
        }
        String name;
        if (sampleKey == null) {
          name = StringsKt.substringAfterLast(k, '/', k);
        } else {
          List<String> sampleSegments = StringsKt.split(sampleKey, new char[] {'/'}, false, 0);
          String segmentAtBase;

          if (sampleSegments != null) {
            segmentAtBase = CollectionsKt.getOrNull(sampleSegments, base);
          } else {
            segmentAtBase = null;
          }

          if (segmentAtBase != null) {
            // An empty segment is treated as missing.
            segmentAtBase = segmentAtBase.length() > 0 ? segmentAtBase : null;
          }

          if (segmentAtBase == null) {
            // With no usable stored segment, the key's last segment becomes the name.
            segmentAtBase = StringsKt.substringAfterLast(k, '/', k);
          }

          name = segmentAtBase;
        }

        // At the root the child path is just the name; otherwise it is joined onto the caller's
        // path, not onto the key.
        String childPath = path.length() == 0 ? name : path + "/" + name;
        folder = new Folder(name, childPath, k, count);
      }
      if (folder != null) {

        folders.add(folder);
      }
    }

    return
      CollectionsKt.sortedWith(
          folders,
          (a, b) -> {

            return compareFolders(a, b);
          });
  }

  private static final int compareFolders(Folder a, Folder b) {
    // Folders are ordered by display name only, using PathUtils.compare.
    int nameOrder = PathUtils.INSTANCE.compare(a.getName(), b.getName());
    return nameOrder;
  }

  /**
   * Helper instance held in Companion; its static methods forward to the private instance methods.
   */
  public static final class BrowseHelpers {
    private BrowseHelpers() {
    }

    public BrowseHelpers(DefaultConstructorMarker marker) {
      this();
    }

    public static final int segmentCount(BrowseHelpers helpers, String key) {
      return helpers.countSegments(key);
    }

    public static final <T> Comparator<T> comparatorFor(BrowseHelpers helpers
        , Function1<? super T, Integer> discNo
        , Function1<? super T, Integer> trackNo
        , Function1<? super T, String> sourceName
        , Function1<? super T, String> titleSort
        , Function1<? super T, String> trackId
    ) {
      return helpers.buildComparator(discNo, trackNo, sourceName, titleSort, trackId);
    }

    private final int countSegments(String key) {
      // The empty key is the root at depth 0; otherwise depth is the number of '/'-separated
      // segments, so "a/b" is depth 2.
      return key.length() == 0
          ? 0
          : StringsKt.split(key, new char[] {'/'}, false, 0).size();
    }

    // Orders by disc number, track number (missing numbers last), source name, title sort, then id.
    private final <T> Comparator<T> buildComparator(final Function1<? super T, Integer> discNo
        , final Function1<? super T, Integer> trackNo
        , final Function1<? super T, String> sourceName
        , final Function1<? super T, String> titleSort
        , final Function1<? super T, String> trackId
    ) {
      return (first, second) -> {
          Integer r =   compareNullableInts(discNo.invoke(first),discNo.invoke(second) );
          if (r != null && r != 0) return r;

          r =  compareNullableInts(trackNo.invoke(first), trackNo.invoke(second));
          if (r != null && r != 0) return r;

          r =   compareNullableStrings(sourceName.invoke(first),sourceName.invoke(second));
          if (r != null && r != 0)  return r;

          // Title sort values are compared with String.compareTo, unlike source names, which use
          // PathUtils.compare.
          r =  titleSort.invoke(first).compareTo(titleSort.invoke(second));
          if (r != null && r != 0) return r;

          // The id is the last tiebreak.
          return trackId.invoke(first).compareTo(trackId.invoke(second));

      };
    }

    /**
     * A null counts as greater than any number, so tracks without a number go last; two nulls tie.
     */
    private final Integer compareNullableInts(@Nullable Integer a, @Nullable Integer b) {
      if (a == null && b == null) return 0;
      if (a == null) return 1;
      if (b == null) return -1;
      return Intrinsics.compare(a, b);
    }

    /**
     * Nulls go last as with the numbers, and present names are ordered by PathUtils.compare.
     */
    private final Integer compareNullableStrings(@Nullable String a, @Nullable String b) {
      if (a == null && b == null) return 0;
      if (a == null) return 1;
      if (b == null) return -1;
      return PathUtils.INSTANCE.compare(a, b);
    }
  }
}
