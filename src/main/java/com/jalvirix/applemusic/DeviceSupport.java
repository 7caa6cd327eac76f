/*
 * Answers two device questions through a single INSTANCE: which version name the package
 * com.apple.android.music reports, and whether any ABI the device supports is one of the two ARM
 * ABIs in supportedAbis.
 */
package com.jalvirix.applemusic;

import android.content.Context;
import android.os.Build;

import kotlin.collections.SetsKt;

import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceSupport
{
    public static final DeviceSupport INSTANCE;
    private static final Set supportedAbis;

    static {
        INSTANCE = new DeviceSupport();
        supportedAbis = SetsKt.setOf(new String[] { "arm64-v8a", "armeabi-v7a" });
    }

    private DeviceSupport() {
    }

    /**
     * Returns the version name, an empty string when the package has none, or null when the
     * package lookup throws, as it does for a package that is not installed.
     */
    public final String getAppleMusicVersion(final Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            final String versionName = context.getPackageManager().getPackageInfo("com.apple.android.music", 0).versionName;
            String s;
            if ((s = versionName) == null) {
                s = "";
            }
            return s;
        }
        catch (final Exception ex) {
            return null;
        }
    }

    public final boolean isSupportedAbi() {
        return this.matchesSupportedAbi(Build.SUPPORTED_ABIS);
    }

    /**
     * Returns true at the first entry found in supportedAbis, so {x86_64, arm64-v8a} gives true; a
     * null or empty array gives false.
     */
    public final boolean matchesSupportedAbi(final String[] array) {
        if (array != null) {
            for (int length = array.length, i = 0; i < length; ++i) {
                if (DeviceSupport.supportedAbis.contains(array[i])) {
                    return true;
                }
            }
        }
        return false;
    }
}
