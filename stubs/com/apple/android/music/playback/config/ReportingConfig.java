/*
 * Stand-in for the music SDK, which no registry serves. It carries only the members the project's
 * code calls, so the code compiles and runs in tests; it reaches no service and plays nothing.
 */
package com.apple.android.music.playback.config;

import java.io.File;

public interface ReportingConfig {
    File getStorageDirectory();

    String getUserAgent();

    String getAccessToken();

    boolean isNetworkReachable();
}
