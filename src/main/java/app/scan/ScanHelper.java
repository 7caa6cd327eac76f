/*
 * Provides three stateless decisions used around library scanning. It classifies a requested tree
 * against known libraries, finds ids present in a mirror list but absent from a database set, and
 * maps a library's state to a status string. Each method reads only its arguments, and the shared
 * singleton holds no fields.
 */
package app.scan;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ScanHelper {
    public static final ScanHelper instance = new ScanHelper();

    private ScanHelper() {
    }

    /**
     * Returns Reconnect or an external Conflict when a library has the same volume and the same
     * non-null tree document id. Failing that, it returns an external_nested Conflict when one
     * tree holds the other according to TreePathChecker, and otherwise NoMatch. The first
     * qualifying list entry wins in each pass. A null treeDocumentId can match neither pass, so it
     * always yields NoMatch.
     */
    public final MatchResult findConflict(String volumeId, String treeDocumentId, String name,
            List<LibraryInfo> existing) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(existing, "existing");
        LibraryInfo direct = null;
        Iterator<LibraryInfo> it = existing.iterator();
        while (true) {
            if (!it.hasNext()) {
                direct = null;
                break;
            }
            Object next = it.next();
            direct = (LibraryInfo) next;
            if (kotlin.jvm.internal.Intrinsics.areEqual(
                    direct.getVolumeId(),
                    volumeId)
                    && direct.getTreeDocumentId() != null
                    && kotlin.jvm.internal.Intrinsics.areEqual(direct.getTreeDocumentId(), treeDocumentId)) {
                break;
            }
        }
        LibraryInfo libraryInfo = direct;
        if (libraryInfo != null) {
            // An external library yields a Conflict with its id and a null name (mask 4); any
            // other exact match is reconnected.
            return libraryInfo.isExternal()
                    ? new MatchResult.Conflict("external", libraryInfo.getLibraryId(), null, 4, null)
                    : new MatchResult.Reconnect(libraryInfo.getLibraryId());
        }
        // No exact match: look for a library whose tree contains, or is contained in, the requested one
        Iterator<LibraryInfo> it2 = existing.iterator();
        while (true) {
            if (!it2.hasNext()) {
                direct = null;
                break;
            }
            Object next = it2.next();
            LibraryInfo other = (LibraryInfo) next;
            if (kotlin.jvm.internal.Intrinsics.areEqual(other.getVolumeId(), volumeId)
                    && other.getTreeDocumentId() != null
                    && treeDocumentId != null) {
                TreePathChecker pathChecker = TreePathChecker.INSTANCE;
                // holdsTree is called with its arguments in both orders, so the relation is
                // checked in each direction.
                if (pathChecker.holdsTree(other.getTreeDocumentId(), treeDocumentId)
                        || pathChecker.holdsTree(treeDocumentId, other.getTreeDocumentId())) {
                    direct = other;
                    break;
                }
            }
        }
        LibraryInfo libraryInfo2 = direct;
        return libraryInfo2 != null
                ? new MatchResult.Conflict("external_nested", libraryInfo2.getLibraryId(),
                        libraryInfo2.getName())
                : MatchResult.NoMatch.instance;
    }

    /**
     * Keeps the ids from mirrorIds that are not in dbIds, in first-seen order with duplicates
     * collapsed; each null or blank id contributes an empty string instead. For example, ["a", "
     * ", null] with dbIds {"a"} gives {""}.
     */
    public final Set<String> mirrorOnlyIds(
            List<String> mirrorIds, Set<String> dbIds) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mirrorIds, "mirrorIds");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dbIds, "dbIds");
        LinkedHashSet result = new LinkedHashSet();
        for (String id : mirrorIds) {
            String filteredId;
            if (id != null) {
                filteredId = kotlin.text.StringsKt.isBlank(id) ? null : id;
            } else {
                filteredId = null;
            }
            if (filteredId == null) {
                result.add("");
            } else if (!dbIds.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Checks in a fixed priority: a non-null volume that is not mounted gives card_removed even
     * without permission, then missing permission, then a lastError equal to scan_error. Anything
     * else, including other error strings, is connected. A null volumeId skips the mount check.
     */
    public final String connectionStatus(
            String lastError,
            String volumeId,
            Set<String> mountedVolumes,
            boolean hasPermission) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mountedVolumes, "mountedVolumes");
        if (volumeId != null && !mountedVolumes.contains(volumeId)) {
            return "card_removed";
        }
        if (!hasPermission) {
            return "permission_missing";
        }
        if (kotlin.jvm.internal.Intrinsics.areEqual(lastError, "scan_error")) {
            return "scan_error";
        }
        return "connected";
    }
}
