/*
 * Builds the list of storage volumes the scanner can use, pairing each StorageManager volume with
 * the name MediaStore indexes it under. listVolumes first fetches MediaStore's external volume
 * names, then maps each storage volume to a VolumeInfo, and finally makes sure a primary entry is
 * present. A volume that is not primary and has no UUID is left out.
 */
package app.scan;

import android.content.Context;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;

import kotlin.text.StringsKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Enumerate volumes visible to apps via {@link StorageManager}.
 *
 * <p>The primary volume gets id "primary" to match its document id; other volumes get their
 * lowercased UUID as id and are matched case-insensitively against
 * {@link MediaStore#getExternalVolumeNames} for their MediaStore volume name (null when none
 * matches). The primary volume is always included.
 */
public final class StorageVolumeSource implements VolumeLister {
    private final Context context;

    public StorageVolumeSource(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    /**
     * Fallback entry used when StorageManager is unavailable or reported no primary volume. It has
     * no label, is not removable and is assumed mounted.
     */
    private VolumeInfo primaryVolume() {
        return new VolumeInfo("primary", "external_primary", "primary", null, false, true);
    }

    @Override
    public List<VolumeInfo> listVolumes() {
        StorageManager sm = (StorageManager) this.context.getSystemService(StorageManager.class);
        // Without a StorageManager, the primary volume alone is returned.
        if (sm == null) return CollectionsKt.listOf(primaryVolume());
        Iterable indexedNames;
        List list;
        try {
            // A failure to read MediaStore's volume names does not abort the listing. A fallback
            // collection is used instead, and non-primary volumes may then end up with a null
            // MediaStore name.
            indexedNames = MediaStore.getExternalVolumeNames(this.context);
            Intrinsics.checkNotNull(indexedNames);
        } catch (Exception e) {
            indexedNames = SetsKt.emptySet();
        }
        Iterable volumes = sm.getStorageVolumes();
        Intrinsics.checkNotNullExpressionValue(volumes, "getStorageVolumes(...)");
        ArrayList destination = new ArrayList();
        List removables = destination;
        for (Object element : volumes) {
            StorageVolume sv = (StorageVolume) element;
            String state = sv.getState();
            // Both "mounted" and "mounted_ro" count as mounted; any other state gives false.
            boolean mounted = Intrinsics.areEqual(state, "mounted") || Intrinsics.areEqual(state, "mounted_ro");
            VolumeInfo volumeInfo = null;
            if (sv.isPrimary()) {
                // The primary volume gets fixed names whatever its UUID, but keeps its real label
                // and removable flag.
                volumeInfo = new VolumeInfo("primary", "external_primary", "primary", sv.getDescription(this.context), sv.isRemovable(), mounted);
            } else {
                String uuid = sv.getUuid();
                if (uuid != null) {
                    String mediaStoreName = null;
                    // The first indexed name that matches the UUID is used; if none matches,
                    // mediaStoreName stays null.
                    for (Object indexedName : indexedNames) {
                        if (StringsKt.equals((String) indexedName, uuid, true)) {
                            mediaStoreName = (String) indexedName;
                            break;
                        }
                    }
                    // Only the id is lowercased; the document volume keeps the UUID's original
                    // case.
                    String strToLowerCase = uuid.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(strToLowerCase, "toLowerCase(...)");
                    volumeInfo = new VolumeInfo(strToLowerCase, mediaStoreName, uuid, sv.getDescription(this.context), sv.isRemovable(), mounted);
                }
            }

            if (volumeInfo != null) {
                removables.add(volumeInfo);
            }
        }
        // Primary is detected by id, because both places that create a primary entry use the id
        // "primary".
        if (!removables.isEmpty()) {
            boolean hasPrimary = false;
            for (Object entry : removables) {
                VolumeInfo info = (VolumeInfo) entry;
                if (Intrinsics.areEqual(info.getId(), "primary")) {
                    hasPrimary = true;
                    break;
                }
            }
            if (hasPrimary) {
                return removables;
            }
        }
        // Reached when no collected entry was primary. The result combines the collected volumes
        // with primaryVolume(), keeping the primary volume present.
        list = CollectionsKt.plus(removables, primaryVolume());
        return list;
    }
}
