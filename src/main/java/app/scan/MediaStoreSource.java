/*
 * Reads audio rows from the system MediaStore one volume at a time and turns them into scanner
 * records: full DiscoveredFile entries, id sets, MediaStoreStamp rows, a single aggregate, a row
 * count, and the volume's generation and version. Every row query goes through queryMediaStore,
 * which owns the cursor and turns a null cursor or any exception into a null result. Every
 * selection starts with selectionFilter, so all queries see the same set of rows. Full rows are
 * built by appendItems, which depends on the fixed column order from audioColumns and passes tag
 * cleanup to Factory.buildFallbackTags.
 */
package app.scan;

import kotlin.ranges.RangesKt;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import app.storage.SafPathResolver;

import kotlin.text.StringsKt;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import kotlin.io.CloseableKt;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * System-provider query wrapper. All column/selection details and queries live here.
 *
 * <p>Filters applied everywhere:
 * <ul>
 * <li>exclude ringtones, alarms, notifications ({@code is_ringtone=0 AND is_notification=0 AND
 *       is_alarm=0})</li>
 * <li>exclude pending files ({@code is_pending=0})</li>
 * <li>exclude recordings: {@code is_recording=0} on API 31 and later;
 *       otherwise path-based fallback {@code (relative_path IS NULL OR relative_path NOT LIKE
 *       'Recordings/%')}</li>
 * </ul>
 */
public final class MediaStoreSource implements MediaStoreQuery {
    private final Context context;
    /** Maps a MediaStore volume name to the document volume id used to build document ids. */
    private final Function1<String, String> documentVolumeOf;
    /**
     * Read once at construction, and every API-level branch in this class checks this copy: the
     * recording filter, the genre column, and the generation and version calls.
     */
    private final int sdkVersion;

    public MediaStoreSource(Context context, Function1<String, String> documentVolumeOf) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(documentVolumeOf, "documentVolumeOf");
        this.context = context;
        this.documentVolumeOf = documentVolumeOf;
        this.sdkVersion = Build.VERSION.SDK_INT;
    }

    /**
     * Builds the WHERE clause that every query here starts from. Some callers append further
     * conditions after it with " AND ", so it must stay a complete expression with no trailing
     * connector.
     */
    private String selectionFilter() {
        // Always exclude ringtones, alarms, notifications.
        List<String> parts = CollectionsKt.mutableListOf(new String[]{
                "is_ringtone = 0",
                "is_notification = 0",
                "is_alarm = 0",
                "is_pending = 0"
        });  // is_pending: exclude items still being written
        // The branch follows the device level. On API 30, for example, the path-based clause is
        // used, and a row whose relative path is null still passes because of the IS NULL
        // alternative.
        if (sdkVersion >= 31) parts.add("is_recording = 0");
        else
            parts.add("(" + MediaStore.Audio.AudioColumns.RELATIVE_PATH + " IS NULL OR " + MediaStore.Audio.AudioColumns.RELATIVE_PATH + " NOT LIKE 'Recordings/%')");
        return CollectionsKt.joinToString(parts, " AND ", "", "", -1, "...", null);
    }

    private ContentResolver resolver() {
        return context.getContentResolver();
    }

    /**
     * Runs one audio query against the volume's content URI with no sort order and hands the open
     * cursor to read. The cursor is closed whether read returns or throws. A null cursor and any
     * Exception, whether from the query or from read, both yield null, so callers treat null as
     * "query did not complete".
     */
    private <T> T queryMediaStore(String volumeName, String[] projection, String selection, String[] args, Function1<Cursor, T> read) {
        try {
            Cursor cursor = resolver().query(MediaStore.Audio.Media.getContentUri(volumeName), projection, selection, args, null);
            if (cursor == null) return null;
            T result;
            try {
                result = read.invoke(cursor);
            } catch (Throwable th) {
                // Closes the cursor with th kept as the primary failure, then rethrows. The outer
                // catch turns an Exception into a logged null, while an Error propagates to the
                // caller.
                CloseableKt.closeFinally(cursor, th);
                throw th;
            }
            CloseableKt.closeFinally(cursor, null);
            return result;
        } catch (Exception e) {
            Log.w("NpodScanner", "MediaStore query failed on " + volumeName, e);
            return null;
        }
    }

    /**
     * Converts each cursor row into a DiscoveredFile and appends it to target, which the caller
     * owns and may already hold rows from earlier chunks. Columns are read by position in the
     * order set by audioColumns, so reordering that list means updating every index here. Genre is
     * looked up by name because it exists only on API 30 and later.
     */
    private void appendItems(Cursor cursor, String mediaStoreVolumeName, List<DiscoveredFile> target) {
        // -1 marks the genre column as absent, and the genre argument then becomes null.
        int genreField = this.sdkVersion >= 30 ? cursor.getColumnIndex("genre") : -1;
        while (cursor.moveToNext()) {
            String str;
            long id = cursor.getLong(0);
            String fileVolume = cursor.getString(1);
            // The row's own volume name takes priority. A null value, or one whose processed form
            // is empty, falls back to the volume that was queried.
            if (fileVolume != null) {
                str = StringsKt.trim(fileVolume).toString();
                if (str.length() == 0) {
                    str = null;
                }
            } else {
                str = null;
            }
            if (str == null) {
                str = mediaStoreVolumeName;
            }
            String relPath = cursor.getString(2);
            String displayName = cursor.getString(3);
            // Rows without a display name are skipped, as are rows for which childKeyOf
            // returns null, so target can grow by fewer entries than the cursor has rows.
            if (displayName != null) {
                String childKey = SafPathResolver.instance.childKeyOf(str, relPath, displayName);
                if (childKey != null) {
                    TreePathChecker treePathChecker = TreePathChecker.INSTANCE;
                    String volumeIdOf = treePathChecker.volumeIdOf(str);
                    String mediaStoreArtistName = cursor.getString(8);
                    int track = cursor.getInt(12);
                    long duration = cursor.getLong(11);
                    // DATE_MODIFIED is in seconds, hence the factor of 1000. A duration of 0 or
                    // less is stored as null rather than zero. The podcast flag is tested before
                    // the audiobook flag, so a row with both set is classed as "podcast". The
                    // content URI is built from the row's resolved volume, not the queried one.
                    target.add(new DiscoveredFile(childKey, treePathChecker.buildDocumentId(documentVolumeOf.invoke(str), relPath, displayName), volumeIdOf, displayName, RangesKt.coerceAtLeast(cursor.getLong(4), 0L), RangesKt.coerceAtLeast(cursor.getLong(5), 0L) * 1000, cursor.getString(6), FileSource.MEDIASTORE, Long.valueOf(id), ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUri(str), id).toString(), null, null, cursor.getInt(14) != 0 ? "podcast" : cursor.getInt(15) != 0 ? "audiobook" : null, FACTORY.buildFallbackTags(folderOf(relPath), cursor.getString(7), mediaStoreArtistName, cursor.getString(9), cursor.getString(10), genreField >= 0 ? cursor.getString(genreField) : null, cursor.getInt(13), track, displayName), duration > 0L ? Long.valueOf(duration) : null, relPath, 3072, null));
                }
            }
        }
    }

    /** The last folder of a relative path: "Music/Album/" gives "Album", "Music" gives "Music". */
    private static String folderOf(String relPath) {
        String trimmed = StringsKt.trim(relPath == null ? "" : relPath, '/');
        return StringsKt.substringAfterLast(trimmed, '/', trimmed);
    }

    /**
     * Projection for full rows, where each column's position is the index appendItems reads.
     */
    private String[] audioColumns() {
        List<String> columns = CollectionsKt.mutableListOf(new String[]{
                MediaStore.Audio.AudioColumns._ID,
                MediaStore.Audio.AudioColumns.VOLUME_NAME,
                MediaStore.Audio.AudioColumns.RELATIVE_PATH,
                MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                MediaStore.Audio.AudioColumns.SIZE,
                MediaStore.Audio.AudioColumns.DATE_MODIFIED,
                MediaStore.Audio.AudioColumns.MIME_TYPE,
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.ALBUM_ARTIST,
                MediaStore.Audio.AudioColumns.DURATION,
                MediaStore.Audio.AudioColumns.TRACK,
                MediaStore.Audio.AudioColumns.YEAR,
                MediaStore.Audio.AudioColumns.IS_PODCAST,
                MediaStore.Audio.AudioColumns.IS_AUDIOBOOK
        });
        // GENRE is appended last and only on API 30 and later, which keeps the other sixteen
        // indices the same on every level.
        if (this.sdkVersion >= 30) columns.add(MediaStore.Audio.AudioColumns.GENRE);
        return (String[]) columns.toArray(new String[0]);
    }

    /** Generation counter of this volume's MediaStore index (Android 11+); null otherwise or on failure. */
    @Override
    public Long getGeneration(String volumeName) {
        Intrinsics.checkNotNullParameter(volumeName, "volumeName");
        try {
            int i = this.sdkVersion;
            // getGeneration needs API 30. Callers get null both below that level and when the call
            // throws, and cannot tell the two cases apart.
            if (i >= 30) return MediaStore.getGeneration(this.context, volumeName);
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Rows whose {@code generation_modified} is above {@code generation} (Android 11+);
     * null below Android 11 or when the query fails.
     */
    @Override
    public List<DiscoveredFile> listFilesModifiedSince(final String volumeName, long generation) {
        Intrinsics.checkNotNullParameter(volumeName, "volumeName");
        // generation_modified exists only from API 30, so older levels return null before any
        // query runs.
        if (this.sdkVersion < 30) return null;
        // The generation is passed as a bound argument. With generation 120, for example, only
        // rows whose generation_modified is 121 or higher are returned.
        String str = selectionFilter() + " AND generation_modified > ?";
        // Filled inside the query callback and returned as the result. If the query fails, null is
        // returned instead, even if some rows had already been added.
        final ArrayList<DiscoveredFile> files = new ArrayList<>();
        return queryMediaStore(volumeName, audioColumns(), str, new String[]{String.valueOf(generation)}, c -> appendAndReturn(this, volumeName, files, c));
    }

    /**
     * Read callback that appends the cursor's rows and returns the same list, so queryMediaStore
     * can pass it back as the result.
     */
    private static ArrayList<DiscoveredFile> appendAndReturn(MediaStoreSource m, String volumeName, ArrayList<DiscoveredFile> files, Cursor c) {
        Intrinsics.checkNotNullParameter(c, "c");
        m.appendItems(c, volumeName, files);
        return files;
    }

    /** Ids of the rows currently visible on this volume. */
    @Override
    public Set<Long> listIdsInVolume(final String volumeName) {
        Intrinsics.checkNotNullParameter(volumeName, "volumeName");
        // Only _ID is projected, and readIds reads column 0.
        return queryMediaStore(volumeName, new String[]{MediaStore.Audio.AudioColumns._ID}, selectionFilter(), null, c -> readIds(c));
    }

    /** Aggregate over id, path, name, size, modification time and duration of the rows on this volume. */
    @Override
    public Long getFingerprint(final String volumeName) {
        Intrinsics.checkNotNullParameter(volumeName, "volumeName");
        // The projection order (id, relative path, display name, size, date modified, duration) is
        // what readAggregate reads by position.
        return queryMediaStore(volumeName, new String[]{MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.RELATIVE_PATH, MediaStore.Audio.AudioColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.SIZE, MediaStore.Audio.AudioColumns.DATE_MODIFIED, MediaStore.Audio.AudioColumns.DURATION}, selectionFilter(), null, c -> readAggregate(c));
    }

    /** Id, path, name, size, modification time and duration of each row on this volume. */
    @Override
    public List<MediaStoreStamp> listStamps(final String volumeName) {
        Intrinsics.checkNotNullParameter(volumeName, "volumeName");
        // Uses the same projection and order as getFingerprint, so readItems reads the same
        // positions.
        return queryMediaStore(
                volumeName,
                new String[]{MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.RELATIVE_PATH, MediaStore.Audio.AudioColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.SIZE, MediaStore.Audio.AudioColumns.DATE_MODIFIED, MediaStore.Audio.AudioColumns.DURATION},
                selectionFilter(), null, c -> readItems(c));
    }

    /** Rows with the given MediaStore ids, queried in chunks of 500 ids. */
    @Override
    public List<DiscoveredFile> listFilesByIds(final String volumeName, final Collection<Long> ids) {
        Intrinsics.checkNotNullParameter(volumeName, "volumeName");
        Intrinsics.checkNotNullParameter(ids, "ids");
        // Sized for all ids up front, because the rows from every chunk go into this one list.
        final ArrayList files = new ArrayList(ids.size());
        // Keeps each IN clause to at most 500 ids; 1,200 ids, for example, need three queries of
        // 500, 500 and 200.
        Iterator it = CollectionsKt.chunked(CollectionsKt.distinct(ids), 500).iterator();
        while (it.hasNext()) {
            // The ids are Longs, so the joined text holds only numbers and commas and is inlined
            // into the selection without bound arguments.
            String idList = CollectionsKt.joinToString((List) it.next(), ",", "", "", -1, "...", null);
            // A failing chunk returns null, and then the whole result is null, so callers treat
            // it as "query did not complete" rather than as a complete list.
            Unit unit = queryMediaStore(volumeName, audioColumns(), selectionFilter() + " AND _id IN (" + idList + ")", null, c -> appendAndReturnUnit(this, volumeName, files, c));
            if (unit == null) return null;
        }
        return files;
    }

    /**
     * Works like appendAndReturn but returns Unit, because listFilesByIds only needs the side
     * effect on files.
     */
    private static Unit appendAndReturnUnit(MediaStoreSource m, String volumeName, ArrayList<DiscoveredFile> files, Cursor c) {
        Intrinsics.checkNotNullParameter(c, "c");
        m.appendItems(c, volumeName, files);
        return Unit.INSTANCE;
    }

    /** MediaStore version of this volume (per volume on Android 11+), or null on failure. */
    @Override
    public String getVersion(final String volumeName) {
        Intrinsics.checkNotNullParameter(volumeName, "volumeName");
        try {
            // getVersion accepts a volume only from API 30; older levels ask for the single
            // device-wide version.
            if (this.sdkVersion >= 30) {
                return MediaStore.getVersion(this.context, volumeName);
            } else {
                return MediaStore.getVersion(this.context);
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /** Number of rows currently visible on this volume. */
    @Override
    public Integer countRows(final String volumeName) {
        Intrinsics.checkNotNullParameter(volumeName, "volumeName");
        // Counts rows under the shared filter with the same projection as listIdsInVolume, so for
        // the same index state the two agree.
        return queryMediaStore(volumeName, new String[]{MediaStore.Audio.AudioColumns._ID}, selectionFilter(), null, c -> count(c));
    }

    /**
     * Collects column 0 of every row. An initial capacity of twice the row count stays above the
     * default load-factor threshold, so the set does not resize while filling.
     */
    private static Set<Long> readIds(final Cursor c) {
        Intrinsics.checkNotNullParameter(c, "c");
        Set set = new HashSet(c.getCount() * 2);
        while (c.moveToNext()) set.add(Long.valueOf(c.getLong(0)));
        return set;
    }

    /**
     * Builds one MediaStoreStamp per row of the six-column projection. Rows whose column 2
     * (display name in that projection) is null are left out, and date modified is scaled from
     * seconds to milliseconds.
     */
    private static List<MediaStoreStamp> readItems(final Cursor c) {
        Intrinsics.checkNotNullParameter(c, "c");
        ArrayList list = new ArrayList(c.getCount());
        while (c.moveToNext()) {
            String rel = c.getString(2);
            if (rel != null) {
                list.add(new MediaStoreStamp(c.getLong(0), c.getString(1), rel, RangesKt.coerceAtLeast(c.getLong(3), 0L), RangesKt.coerceAtLeast(c.getLong(4), 0L) * 1000, c.getLong(5)));
            }
        }
        return list;
    }

    /**
     * Feeds the same fields as readItems into a StampHasher.Accumulator and returns its single
     * value. Rows with a null column 2 are skipped the same way, so the aggregate covers exactly
     * the rows listStamps would return.
     */
    private static Long readAggregate(final Cursor c) {
        Intrinsics.checkNotNullParameter(c, "c");
        StampHasher.Accumulator acc = new StampHasher.Accumulator();
        while (c.moveToNext()) {
            String rel = c.getString(2);
            if (rel != null) {
                acc.add(c.getLong(0), c.getString(1), rel, RangesKt.coerceAtLeast(c.getLong(3), 0L), RangesKt.coerceAtLeast(c.getLong(4), 0L) * 1000, c.getLong(5));
            }
        }
        return acc.value();
    }

    /**
     * Shared instance that appendItems uses to build fallback tags.
     */
    public static final Factory FACTORY = new Factory(null);

    /**
     * Builds fallback tags from MediaStore columns and the folder and file name.
     * A track value of 1000 or more is read as {@code disc*1000+number};
     * years outside 1000..2999 are ignored.
     */
    public static final class Factory {
        private Factory() {}

        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Returns the processed value unless it is empty or equal to unknown. A null input counts
         * as empty and also gives null. For example, an artist whose processed value equals
         * "<unknown>" yields null.
         */
        private static String trimmedOrNull(String unknown, String value) {
            String stripped = null;
            if (value != null) {
                CharSequence trimmedCs = StringsKt.trim(value).toString();
                stripped = trimmedCs.toString();
            }
            if (stripped == null) {
                stripped = "";
            }
            if (stripped.length() > 0 && !Intrinsics.areEqual(stripped, unknown)) {
                return stripped;
            }
            return null;
        }

        /**
         * Fill blanks from name/path; invalid values ignore. {@code folderName} is for filtering:
         * do not store field that adds no info over path.
         */
        public FallbackTags buildFallbackTags(String folderName, String title, String artist, String album, String albumArtist, String genre, int year, int track, String fileName) {
            Intrinsics.checkNotNullParameter(folderName, "folderName");
            Intrinsics.checkNotNullParameter(fileName, "fileName");
            // Artist and album artist are dropped when the B check against folderName holds,
            // because then they add nothing over the path.
            String keepArtist = trimmedOrNull("<unknown>", artist);
            if (keepArtist != null && StringsKt.equals(keepArtist, folderName, true)) {
                keepArtist = null;
            }
            String keepAlbumArtist = trimmedOrNull("<unknown>", albumArtist);
            if (keepAlbumArtist != null && StringsKt.equals(keepAlbumArtist, folderName, true)) {
                keepAlbumArtist = null;
            }
            String rawAlbum = trimmedOrNull("<unknown>", album);
            // Album is kept when it fails the check against folderName, and also when it passes
            // but an artist or album artist survived. It is dropped only when it passes the check
            // and both artist fields were dropped.
            String keepAlbum = rawAlbum != null && (!StringsKt.equals(rawAlbum, folderName, true) || keepArtist != null || keepAlbumArtist != null) ? rawAlbum : null;
            // Track 2005 gives disc 2 and track 5; track 7 gives no disc and track 7; track 3000
            // gives disc 3 and track 0, which is then stored as null.
            int disc = track >= 1000 ? track / 1000 : 0;
            int keepTrack = track >= 1000 ? track % 1000 : track;
            String keepTitle = trimmedOrNull("<unknown>", title);
            if (keepTitle == null) {
                // Unlike the other fields, which stay null when missing, title falls back to a
                // value derived from the file name.
                keepTitle = LibraryScanner.helpers.titleOf(fileName);
            }
            String keepGenre = trimmedOrNull("<unknown>", genre);
            // Years 0 and 3000 give null, while 1000 and 2999 are the bounds still kept.
            Integer keepYear = 1000 <= year && year < 3000 ? Integer.valueOf(year) : null;
            // Zero or negative track and disc numbers become null rather than being stored as 0.
            Integer keepTrackDisc = keepTrack > 0 ? Integer.valueOf(keepTrack) : null;
            Integer keepDisc = disc > 0 ? Integer.valueOf(disc) : null;
            return new FallbackTags(keepTitle, keepArtist, keepAlbumArtist, keepAlbum, keepGenre, keepYear, keepTrackDisc, keepDisc);
        }
    }

    /**
     * Uses the cursor's row count without moving it; this is the callback for countRows.
     */
    private static int count(final Cursor c) {
        Intrinsics.checkNotNullParameter(c, "c");
        return c.getCount();
    }

}
