package app.scan;

import android.os.storage.StorageManager;

/** Casts an object to the platform storage volume callback type. */
public abstract class StorageCallbacks {

    /**
     * Throws ClassCastException when o is not a StorageVolumeCallback; null passes through.
     */
    public static StorageManager.StorageVolumeCallback
    asVolumeCallback(Object o) {
        return (StorageManager.StorageVolumeCallback) o;
    }
}
