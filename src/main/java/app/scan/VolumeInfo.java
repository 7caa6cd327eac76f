/*
 * Holds one storage volume as an immutable value: its id, an optional MediaStore name, the
 * document volume, an optional label, and removable and mounted flags. Equality, hashing and the
 * text form cover all six fields. Two entries that differ only in label or mount state are
 * therefore different values.
 */
package app.scan;

import kotlin.jvm.internal.Intrinsics;

/**
 * One storage volume, with both its document-provider volume id and its MediaStore volume
 * name: the primary volume is "primary" as id and document volume, and "external_primary"
 * in MediaStore; other volumes have the lowercased UUID as id, the UUID as document volume
 * and the matching MediaStore volume name (null when none matches).
 */
public final class VolumeInfo {
    /**
     * id and documentVolume are checked non-null in the constructor; mediaStoreName and label may
     * be null.
     */
    private final String id;
    /**
     * Null when no MediaStore volume name was matched for this volume.
     */
    private final String mediaStoreName;
    private final String documentVolume;
    private final String label;
    private final boolean removable;
    /**
     * StorageVolumeSource sets this for both read-write and read-only mounts.
     */
    private final boolean mounted;

    public VolumeInfo(String id, String mediaStoreName, String documentVolume, String label, boolean removable, boolean mounted) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(documentVolume, "documentVolume");
        this.id = id;
        this.mediaStoreName = mediaStoreName;
        this.documentVolume = documentVolume;
        this.label = label;
        this.removable = removable;
        this.mounted = mounted;
    }

    public final String getId() {
        return this.id;
    }

    public final String getMediaStoreName() {
        return this.mediaStoreName;
    }

    public final String getDocumentVolume() {
        return this.documentVolume;
    }

    public final String getLabel() {
        return this.label;
    }

    public final boolean isRemovable() {
        return this.removable;
    }

    public final boolean isMounted() {
        return this.mounted;
    }

    /**
     * Compares every field. The nullable ones go through areEqual, so two null names or labels
     * count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VolumeInfo)) {
            return false;
        }
        VolumeInfo volumeInfo = (VolumeInfo) obj;
        return Intrinsics.areEqual(this.id, volumeInfo.id) && Intrinsics.areEqual(this.mediaStoreName, volumeInfo.mediaStoreName) && Intrinsics.areEqual(this.documentVolume, volumeInfo.documentVolume) && Intrinsics.areEqual(this.label, volumeInfo.label) && this.removable == volumeInfo.removable && this.mounted == volumeInfo.mounted;
    }

    @Override
    public int hashCode() {
        // Combines the fields in declaration order with a multiplier of 31. A null mediaStoreName
        // or label contributes 0, which keeps hashCode consistent with equals.
        int result = this.id.hashCode();
        int result2 = result * 31;
        String str = this.mediaStoreName;
        int hashCode = str == null ? 0 : str.hashCode();
        int iHashCode = (((result2 + hashCode) * 31) + this.documentVolume.hashCode()) * 31;
        String str2 = this.label;
        return ((((iHashCode + (str2 != null ? str2.hashCode() : 0)) * 31) + Boolean.hashCode(this.removable)) * 31) + Boolean.hashCode(this.mounted);
    }

    @Override
    public String toString() {
        String str = this.id;
        String str2 = this.mediaStoreName;
        return "VolumeInfo(id=" + str + ", mediaStoreName=" + str2 + ", documentVolume=" + this.documentVolume + ", label=" + this.label + ", removable=" + this.removable + ", mounted=" + this.mounted + ")";
    }
}
