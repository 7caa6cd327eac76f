package app.scan;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Returns raw List and Set, so element types are fixed by implementations, not here.
 */
public interface MediaStoreQuery {
    Long findIdByUri(String uri);

    Long findMediaIdByPath(String path);

    List listFilesByIds(String volume, Collection<Long> ids);

    List listFilesInFolder(String folder);

    List listFilesModifiedSince(String volume, long since);

    Set listIdsInVolume(String volume);

    String getMimeType(String uri);

    Integer getTrackNumber(String uri);
}
