/*
 * Keeps only content-scheme URIs whose path does not begin with "tree/", preserving their input
 * order.
 */
package app.storage;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Selects persisted content URIs that are not tree URIs.
 */
public final class PersistedUriFilter {
    public static final PersistedUriFilter instance = new PersistedUriFilter();

    private PersistedUriFilter() {
    }

    public final List filterNonTreeUris(List persisted) {
        Intrinsics.checkNotNullParameter(persisted, "persisted");
        ArrayList result = new ArrayList();
        for (Object element : persisted) {
            String uri = (String) element;
            String treeSegment = StringsKt.substringAfter(StringsKt.substringAfter(uri, "://", ""), '/', "");
            if (StringsKt.startsWith(uri, "content://", true) && !StringsKt.startsWith(treeSegment, "tree/", false)) {
                result.add(element);
            }
        }
        return result;
    }
}
