/*
 * Turns raw error code strings into a small fixed set of canonical codes and into user-facing
 * messages, through one shared instance. normalizeErrorCode cleans up a code before describeError
 * looks up its text, but describeError also knows codes outside that set.
 */
package com.jalvirix.applemusic;

import java.util.Locale;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class AppleMusicErrors {
    public static final AppleMusicErrors INSTANCE = new AppleMusicErrors();
    private static final Set<String> knownErrorCodes =
            SetsKt.setOf("NO_SUBSCRIPTION", "SUBSCRIPTION_EXPIRED", "TOKEN_FETCH_ERROR", "USER_CANCELLED", "UNKNOWN");

    private AppleMusicErrors() {
    }

    /**
     * Trims the code and upper-cases it with Locale.ROOT, so " no_subscription " becomes
     * NO_SUBSCRIPTION. A null code, or any code outside the set (including BUSY or SDK_MISSING),
     * gives UNKNOWN.
     */
    public String normalizeErrorCode(String code) {
        String trimmed;
        String normalized = null;
        if (code != null && (trimmed = StringsKt.trim(code).toString()) != null) {
            String upperCase = trimmed.toUpperCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
            if (!knownErrorCodes.contains(upperCase)) {
                upperCase = null;
            }
            normalized = upperCase;
        }
        return normalized != null ? normalized : "UNKNOWN";
    }

    public String describeError(String code) {
        Intrinsics.checkNotNullParameter(code, "code");
        // Matching is exact and case-sensitive, so un-normalized input such as "busy" gets the
        // generic message. UNKNOWN and any unlisted code also fall through to that default.
        switch (code) {
            case "NO_SUBSCRIPTION":
                return "This Apple ID has no Apple Music subscription";
            case "SUBSCRIPTION_EXPIRED":
                return "The Apple Music subscription has expired";
            case "USER_CANCELLED":
                return "Apple Music login cancelled";
            case "TOKEN_FETCH_ERROR":
                return "Apple Music could not issue a user token";
            case "SDK_MISSING":
                return "MusicKit for Android is not in this build";
            case "BUSY":
                return "An Apple Music login is already in progress";
            case "NO_DEVELOPER_TOKEN":
                return "No Apple Music developer token in the vault";
            case "NO_ACTIVITY":
                return "No activity to start the Apple Music login";
            default:
                return "Apple Music login failed";
        }
    }
}
