/*
 * Declares document-ID lookups: file path, bounded child listing, volume info, resolution.
 */
package app.storage;

import app.scan.VolumeInfo;

import java.util.List;

public interface SafDocumentSource {

    public String toFilePath(String docId);

    List listChildren(String docId,long max);

    VolumeInfo getVolume(String volumeKey);

    kotlin.Pair resolveDocument(String docId);

}
