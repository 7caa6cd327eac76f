/*
 * Stand-in for the music SDK, which no registry serves. It carries only the members the project's
 * code calls, so the code compiles and runs in tests; it reaches no service and plays nothing.
 */
package com.apple.android.music.playback.util;

import com.apple.android.music.playback.model.CatalogResource;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

public final class CatalogResponseParser {
    private CatalogResponseParser() {
    }

    /** The stand-in knows no catalog format: every response yields no resources. */
    public static Map<String, CatalogResource> parse(InputStream in) {
        return Collections.emptyMap();
    }
}
