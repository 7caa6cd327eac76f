package app.scan;

import java.util.List;

/**
 * The volume seam: lists the storage volumes the scanner can use.
 */
public interface VolumeLister {
    List<VolumeInfo> listVolumes();
}
