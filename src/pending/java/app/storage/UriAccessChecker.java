package app.storage;

import d9.StringsKt;

import g8.CollectionsKt;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import u8.Function1;

import v8.Intrinsics;

/**
 * Checks URIs against the app's own package and against protected directories.
 */
public final class UriAccessChecker {
    public static final UriAccessChecker instance = new UriAccessChecker();

    private UriAccessChecker() {
    }

    /**
     * Returns distinct URIs in input order, at most 50 of them. Blank entries are skipped.
     */
    public final List filterAllowedUris(List uris, Function1 canonicalPathOf, String packageName, List protectedDirs) {
        Intrinsics.g(uris, "uris");
        Intrinsics.g(canonicalPathOf, "canonicalPathOf");
        Intrinsics.g(packageName, "packageName");
        Intrinsics.g(protectedDirs, "protectedDirs");
        LinkedHashSet accepted = new LinkedHashSet();
        for (String raw : (List<String>) uris) {
            // Only accepted URIs count toward the limit. Rejected ones do not use it up.
            if (accepted.size() >= 50) {
                break;
            }
            String uri = StringsKt.Z0(raw).toString();
            if (uri.length() != 0) {
                // canonicalPathOf is called only for file: URIs. Other URIs are checked with a
                // null path.
                String absolutePath = StringsKt.M(uri, "file:", true) ? (String) canonicalPathOf.invoke(uri) : null;
                if (isUriAllowed(uri, absolutePath, packageName, protectedDirs)) {
                    accepted.add(uri);
                }
            }
        }
        return CollectionsKt.C0(accepted);
    }

    public final boolean isUriAllowed(String uri, String absolutePath, String packageName, List protectedDirs) {
        Intrinsics.g(uri, "uri");
        Intrinsics.g(packageName, "packageName");
        Intrinsics.g(protectedDirs, "protectedDirs");
        String trimmed = StringsKt.Z0(uri).toString();
        String scheme = StringsKt.V0(trimmed, ':', "");
        Locale locale = Locale.ROOT;
        Intrinsics.f(locale, "ROOT");
        String lowercaseScheme = scheme.toLowerCase(locale);
        Intrinsics.f(lowercaseScheme, "toLowerCase(...)");
        if (Intrinsics.c(lowercaseScheme, "content")) {
            String remainder = StringsKt.Q0(trimmed, "://", "");
            String authority = StringsKt.W0(remainder, '/', (String) null, 2, (Object) null);
            String authority2 = StringsKt.W0(authority, '?', (String) null, 2, (Object) null);
            String authority3 = StringsKt.U0(authority2, '@', (String) null, 2, (Object) null);
            // A port after ':' is ignored, so "my.app:8080" compares as "my.app".
            String authority4 = StringsKt.W0(authority3, ':', (String) null, 2, (Object) null);
            Locale locale2 = Locale.ROOT;
            Intrinsics.f(locale2, "ROOT");
            String lowercaseAuthority = authority4.toLowerCase(locale2);
            Intrinsics.f(lowercaseAuthority, "toLowerCase(...)");
            Intrinsics.f(locale2, "ROOT");
            String lowercasePkgName = packageName.toLowerCase(locale2);
            Intrinsics.f(lowercasePkgName, "toLowerCase(...)");
            // A content URI is allowed only if its authority is non-empty and is neither the
            // package name nor below it. With package "my.app", "my.app.files" is rejected and
            // "other.app" is allowed.
            return (lowercaseAuthority.length() <= 0 || Intrinsics.c(lowercaseAuthority, lowercasePkgName) || StringsKt.O(lowercaseAuthority, lowercasePkgName + ".", false, 2, (Object) null)) ? false : true;
        } else if (!Intrinsics.c(lowercaseScheme, "file")) {
            return false;
        } else {
            String path = absolutePath;
            if (path == null) {
                // A file URI whose canonical path could not be found is rejected.
                return false;
            }
            List dirs = protectedDirs;
            // With no protected directories, every resolved file path is allowed.
            if (dirs != null && dirs.isEmpty()) {
                return true;
            }
            for (String dir : (List<String>) dirs) {
                // Empty entries protect nothing.
                if (dir.length() > 0) {
                    StringBuilder sb = new StringBuilder();
                    String trimmedDir = StringsKt.b1(dir, '/');
                    // Matches the directory itself or anything below it. A sibling such as
                    // "/data/xy" is not caught by "/data/x".
                    if (Intrinsics.c(path, dir) || StringsKt.O(path, sb.append(trimmedDir).append('/').toString(), false, 2, (Object) null)) {
                        return false;
                    }
                }
            }
            return true;
        }
    }
}
