package app.storage;

import d9.StringsKt;

import java.util.ArrayList;
import java.util.List;

import v8.Intrinsics;

/**
 * Selects persisted content URIs that are not tree URIs.
 */
public final class PersistedUriFilter {
    public static final PersistedUriFilter instance = new PersistedUriFilter();

    private PersistedUriFilter() {
    }

    public final List filterNonTreeUris(List persisted) {
        Intrinsics.g(persisted, "persisted");
        ArrayList result = new ArrayList();
        for (Object element : persisted) {
            String uri = (String) element;
            String treeSegment = StringsKt.P0(StringsKt.Q0(uri, "://", ""), '/', "");
            if (StringsKt.M(uri, "content://", true) && !StringsKt.O(treeSegment, "tree/", false, 2, (Object) null)) {
                result.add(element);
            }
        }
        return result;
    }
}
