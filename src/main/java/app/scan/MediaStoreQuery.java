/*
 * Abstracts per-volume lookups against the media store; every method takes a volume string and
 * returns boxed counters, a version string, an id set or untyped lists.
 */
package app.scan;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface MediaStoreQuery {
    Long getGeneration(String volume);

    Long getFingerprint(String volume);

    List listFilesByIds(String volume, Collection<Long> ids);

    List listStamps(String volume);

    List listFilesModifiedSince(String volume, long since);

    Set listIdsInVolume(String volume);

    String getVersion(String volume);

    Integer countRows(String volume);
}
