/*
 * Robolectric test of StorageVolumeSource.listVolumes against volumes added to the shadow
 * StorageManager. One SD card is added with a mixed-case UUID and a read-only mounted state. One
 * volume has neither a UUID nor primary status. No primary volume is added, so the expected list
 * shows how volumes are keyed, which are dropped, and that a primary entry is appended.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class StorageVolumeSourceTest {

    @Test
    public void cardIsKeyedByLowercasedUuidAndPrimaryIsAddedWhenMissing() {
        Context ctx = RuntimeEnvironment.getApplication();
        StorageManager sm = ctx.getSystemService(StorageManager.class);
        // A user handle for uid 0; every volume built here belongs to it.
        UserHandle user = UserHandle.getUserHandleForUid(0);
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("card", new File("/storage/1A2B-3C4D"), "SD card", user, "mounted_ro")
                .setIsPrimary(false).setIsRemovable(true).setFsUuid("1A2B-3C4D").build());
        // Neither primary nor carrying a UUID: left out.
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("usb", new File("/storage/usb"), "USB", user, "unmounted")
                .setIsPrimary(false).setIsRemovable(true).setFsUuid(null).build());

        // Only the card and the appended primary come back; the UUID-less volume is gone.
        List<VolumeInfo> volumes = new StorageVolumeSource(ctx).listVolumes();

        // The card comes first and the appended primary last, with "external_primary" as its
        // second field and no description.
        assertEquals(List.of(
                // Only the id is lowercased; "mounted_ro" counts as mounted; MediaStore's name for
                // the card is matched case-insensitively.
                new VolumeInfo("1a2b-3c4d", "1a2b-3c4d", "1A2B-3C4D", "SD card", true, true),
                new VolumeInfo("primary", "external_primary", "primary", null, false, true)), volumes);
    }
}
