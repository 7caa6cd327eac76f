package app.library.sync;

import java.util.Collection;
import java.util.Map;

/**
 * Looks up where legacy MediaStore rows live now, for the repair that relinks them.
 */
public interface VolumeResolver {
    /** Location of each found id on the MediaStore volume; null when the volume cannot be queried. */
    Map<Long, MediaStoreLocation> queryMediaStore(String volumeName, Collection<Long> ids);

    /** False when MediaStore cannot be read (no permission), so nothing can be resolved. */
    boolean available();

    /** The document-tree volume ("primary", or the volume's own id) of a MediaStore volume name. */
    String resolveVolumeName(String mediaStoreVolume);
}
