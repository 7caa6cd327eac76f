/*
 * Screens incoming URI strings before use. Content URIs are rejected when their authority belongs
 * to the given package. File URIs are rejected when their canonical path lies inside a protected
 * directory. Every other scheme is rejected.
 */
package app.storage;

import kotlin.text.StringsKt;

import kotlin.collections.CollectionsKt;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

/**
 * Checks URIs against the app's own package and against protected directories.
 */
public final class UriAccessChecker {
    public static final UriAccessChecker instance = new UriAccessChecker();

    private UriAccessChecker() {
    }

    public final List filterAllowedUris(List uris, Function1 canonicalPathOf, String packageName, List protectedDirs) {
        Intrinsics.checkNotNullParameter(uris, "uris");
        Intrinsics.checkNotNullParameter(canonicalPathOf, "canonicalPathOf");
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        Intrinsics.checkNotNullParameter(protectedDirs, "protectedDirs");
        // The insertion-ordered set removes repeated URIs and keeps the order in which they were
        // accepted.
        LinkedHashSet accepted = new LinkedHashSet();
        for (String raw : (List<String>) uris) {
            // The limit counts accepted URIs, not inputs, so rejected or blank entries do not use
            // up the 50 slots.
            if (accepted.size() >= 50) {
                break;
            }
            String uri = StringsKt.trim(raw).toString();
            if (uri.length() != 0) {
                // The canonical-path callback is invoked only for file URIs; a content URI never
                // triggers it.
                String absolutePath = StringsKt.startsWith(uri, "file:", true) ? (String) canonicalPathOf.invoke(uri) : null;
                if (isUriAllowed(uri, absolutePath, packageName, protectedDirs)) {
                    accepted.add(uri);
                }
            }
        }
        return CollectionsKt.toList(accepted);
    }

    public final boolean isUriAllowed(String uri, String absolutePath, String packageName, List protectedDirs) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        Intrinsics.checkNotNullParameter(protectedDirs, "protectedDirs");
        String trimmed = StringsKt.trim(uri).toString();
        String scheme = StringsKt.substringBefore(trimmed, ':', "");
        Locale locale = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
        String lowercaseScheme = scheme.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowercaseScheme, "toLowerCase(...)");
        if (Intrinsics.areEqual(lowercaseScheme, "content")) {
            String remainder = StringsKt.substringAfter(trimmed, "://", "");
            String authority = StringsKt.substringBefore(remainder, '/', remainder);
            String authority2 = StringsKt.substringBefore(authority, '?', authority);
            String authority3 = StringsKt.substringAfterLast(authority2, '@', authority2);
            String authority4 = StringsKt.substringBefore(authority3, ':', authority3);
            Locale locale2 = Locale.ROOT;
            Intrinsics.checkNotNullExpressionValue(locale2, "ROOT");
            String lowercaseAuthority = authority4.toLowerCase(locale2);
            Intrinsics.checkNotNullExpressionValue(lowercaseAuthority, "toLowerCase(...)");
            Intrinsics.checkNotNullExpressionValue(locale2, "ROOT");
            String lowercasePkgName = packageName.toLowerCase(locale2);
            Intrinsics.checkNotNullExpressionValue(lowercasePkgName, "toLowerCase(...)");
            // The authority is rejected when it is empty, equal to the package, or a dotted child
            // of it. With package "com.example.app", "com.example.app.provider" is rejected, while
            // "com.example.apple" is allowed.
            return (lowercaseAuthority.length() <= 0 || Intrinsics.areEqual(lowercaseAuthority, lowercasePkgName) || StringsKt.startsWith(lowercaseAuthority, lowercasePkgName + ".", false)) ? false : true;
        } else if (!Intrinsics.areEqual(lowercaseScheme, "file")) {
            return false;
        } else {
            String path = absolutePath;
            // A file URI whose canonical path could not be determined is refused.
            if (path == null) {
                return false;
            }
            List dirs = protectedDirs;
            // With no protected directories, every file path that resolved is allowed.
            if (dirs != null && dirs.isEmpty()) {
                return true;
            }
            for (String dir : (List<String>) dirs) {
                if (dir.length() > 0) {
                    StringBuilder sb = new StringBuilder();
                    String trimmedDir = StringsKt.trimEnd(dir, '/');
                    // A trailing slash is added to the directory before the prefix test. So
                    // "/data/app/" blocks "/data/app/x" but not "/data/apple". Empty directory
                    // entries are skipped.
                    if (Intrinsics.areEqual(path, dir) || StringsKt.startsWith(path, sb.append(trimmedDir).append('/').toString(), false)) {
                        return false;
                    }
                }
            }
            return true;
        }
    }
}
