/*
 * Stand-in for the music SDK, which no registry serves. It carries only the members the project's
 * code calls, so the code compiles and runs in tests; it reaches no service and plays nothing.
 */
package com.apple.android.music.playback.util;

import com.apple.android.music.playback.config.ReportingConfig;

public final class StoreFrontUtil {
    private StoreFrontUtil() {
    }

    /** No account is signed in to the stand-in, so there is no storefront. */
    public static String getStoreFrontId(ReportingConfig config) {
        return null;
    }
}
