/*
 * Finds where MediaStore audio rows live and translates MediaStore volume names into the volume
 * names used for document trees. queryMediaStore queries one volume in batches and returns a
 * location per audio id, or null if any batch fails. resolveVolumeName maps a name, consulting a
 * storage-volume list that is loaded once when first needed. available reports whether read
 * permission is held.
 */
package app.library.bridge;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import app.library.sync.MediaStoreLocation;
import app.library.sync.VolumeResolver;

import app.scan.SafHelper;
import app.scan.StorageVolumeSource;
import app.scan.VolumeInfo;

import kotlin.collections.CollectionsKt;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/** [VolumeResolver] backed by the platform MediaStore: looks up path metadata
 *  for audio ids and maps a MediaStore volume name to the document-tree volume
 *  (`primary`, or the volume's own name) that tracks are keyed by. */
public final class MediaStoreResolver implements VolumeResolver {
    private static final Companion companion = new Companion(null);
    private final Context context;
    /**
     * Loaded once, on the first resolveVolumeName call whose name is not one of the two primary
     * aliases, and reused after that.
     */
    private final Lazy<List<VolumeInfo>> volumes = LazyKt.lazy(() -> loadVolumes(this));

    public MediaStoreResolver(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    private final List<VolumeInfo> getVolumes() {
        return (List) this.volumes.getValue();
    }

    private static final List<VolumeInfo> loadVolumes(MediaStoreResolver resolver) {
        return new StorageVolumeSource(resolver.context).listVolumes();
    }

    @Override
    public Map queryMediaStore(String volumeName, Collection ids) {
        Intrinsics.checkNotNullParameter(volumeName, "volumeName");
        Intrinsics.checkNotNullParameter(ids, "ids");
        HashMap metadata = new HashMap();
        // Column order matters because the cursor is read by index: 0 is the id, 1 the volume, 2
        // the relative path and 3 the display name.
        String[] projection = {"_id", "volume_name", "relative_path", "_display_name"};
        // Duplicates are removed and the ids are split into batches of 500, so 1200 ids run three
        // queries of 500, 500 and 200.
        Iterator it = CollectionsKt.chunked(CollectionsKt.distinct(ids), 500).iterator();
        while (it.hasNext()) {
            List batch = (List) it.next();
            // A limit of -1 makes joinToString list every id in the batch, giving for example _id
            // IN (4,9,12).
            String selection = "_id IN (" + CollectionsKt.joinToString(batch, ",", "", "", -1, "...", null) + ")";
            try {
                Cursor queryMediaStore = this.context.getContentResolver().query(MediaStore.Audio.Media.getContentUri(volumeName), projection, selection, null, null);
                // A null cursor for any batch makes the whole lookup return null, discarding rows
                // gathered from earlier batches.
                if (queryMediaStore == null) {
                    return null;
                }
                try {
                    Cursor cursor = queryMediaStore;
                    while (cursor.moveToNext()) {
                        String displayName = cursor.getString(3);
                        // Rows with a null or blank display name are skipped and get no entry in
                        // the map.
                        if (displayName != null && !kotlin.text.StringsKt.isBlank(displayName)) {
                            Long id = Long.valueOf(cursor.getLong(0));
                            String raw = cursor.getString(1);
                            String volumeName2 = raw != null ? kotlin.text.StringsKt.trim(raw).toString() : null;
                            if (volumeName2 == null) {
                                volumeName2 = "";
                            }
                            // A null or blank volume_name falls back to the volume that was
                            // queried.
                            if (volumeName2.length() == 0) {
                                volumeName2 = volumeName;
                            }
                            metadata.put(id, new MediaStoreLocation(volumeName2, cursor.getString(2), displayName));
                        }
                    }
                } catch (Throwable th) {
                    // Closes the cursor before rethrowing; the outer catch then logs the error and
                    // returns null.
                    CloseableKt.closeFinally(queryMediaStore, th);
                    throw th;
                }
                CloseableKt.closeFinally(queryMediaStore, null);
            } catch (Exception e) {
                // Any query or read error is logged and, like a null cursor, yields null rather
                // than a partial map.
                Throwable th = e;
                Log.w("LibraryMigration", "MediaStore lookup failed on " + volumeName, th);
                return null;
            }
        }
        return metadata;
    }

    @Override
    public boolean available() {
        return SafHelper.INSTANCE.hasReadPermission(this.context);
    }

    @Override
    public String resolveVolumeName(String mediaStoreVolume) {
        Object obj;
        Intrinsics.checkNotNullParameter(mediaStoreVolume, "volumeName");
        // Both primary aliases map to "primary" without loading the volume list.
        if (Intrinsics.areEqual(mediaStoreVolume, "external_primary") || Intrinsics.areEqual(mediaStoreVolume, "external")) {
            return "primary";
        }
        Iterator it = getVolumes().iterator();
        while (true) {
            if (!it.hasNext()) {
                obj = null;
                break;
            }
            Object next = it.next();
            // Volume names are compared ignoring case, and the first match wins.
            if (kotlin.text.StringsKt.equals(((VolumeInfo) next).getMediaStoreName(), mediaStoreVolume, true)) {
                obj = next;
                break;
            }
        }
        VolumeInfo vi = (VolumeInfo) obj;
        if (vi != null) {
            String str = vi.getDocumentVolume();
            if (str != null) {
                return str;
            }
        }
        // A name with no match, or a match without a document volume, falls back to the name
        // upper-cased in the root locale: "1a2b-3c4d" gives "1A2B-3C4D".
        String upperCase = mediaStoreVolume.toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
        return upperCase;
    }

    private static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
