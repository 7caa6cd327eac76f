package app.storage;

import kotlin.text.Regex;

import kotlin.text.StringsKt;

import kotlin.collections.CollectionsKt;

import java.net.URLDecoder;
import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

/**
 * Converts SAF content URIs, file URIs and file system paths into normalized "f:volume:path" keys.
 */
public final class SafPathResolver {
    public static final SafPathResolver instance = new SafPathResolver();
    /**
     * Accepts two groups of four letters or digits joined by a hyphen, such as "1A2B-3C4D".
     */
    private static final Regex volumeIdPattern = new Regex("^[0-9A-Za-z]{4}-[0-9A-Za-z]{4}$");
    private static final List emulatedRoots;

    private SafPathResolver() {
    }

    /**
     * Path prefixes that map to the primary storage volume.
     */
    static {
        // Each prefix ends in a slash, so "/sdcard" alone or "/sdcardX/..." does not count as
        // primary storage.
        emulatedRoots = CollectionsKt.listOf("/sdcard/", "/storage/self/primary/", "/mnt/sdcard/", "/mnt/user/0/primary/");
    }

    /**
     * Extracts the URI authority to identify the SAF provider.
     *
     * @param uri Target Android URI string, may be null.
     * @return Lowercase URI authority if the URI has the content scheme; null otherwise.
     */
    public final String authorityOf(String uri) {
        String trimmed = uri != null ? StringsKt.trim(uri).toString() : null;
        if (trimmed == null) {
            trimmed = "";
        }
        if (!StringsKt.startsWith(trimmed, "content://", true)) {
            return null;
        }
        String substring = trimmed.substring(10);
        Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
        String authority = StringsKt.substringBefore(substring, '/', substring);
        String userInfoRemoved = StringsKt.substringAfterLast(StringsKt.substringBefore(authority, '?', authority), '@', StringsKt.substringBefore(authority, '?', authority));
        Locale locale = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
        // Locale.ROOT keeps the result independent of the device locale, such as the Turkish
        // dotless i.
        String lowerAuthority = userInfoRemoved.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerAuthority, "toLowerCase(...)");
        // An empty authority yields null, so callers only need a null check.
        return lowerAuthority.length() == 0 ? null : lowerAuthority;
    }

    public final String normalizeDocumentId(String documentId) {
        String documentId2;
        Intrinsics.checkNotNullParameter(documentId, "documentId");
        // Ids in the "home:" form are rewritten under primary:Documents/. All other ids pass
        // through unchanged.
        if (StringsKt.startsWith(documentId, "home:", true)) {
            // 5 is the length of "home:".
            String substring = documentId.substring(5);
            Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
            documentId2 = StringsKt.trimEnd("primary:Documents/" + StringsKt.trimStart(substring, '/'), '/');
        } else {
            documentId2 = documentId;
        }
        return documentId2;
    }

    /**
     * Extracts the raw document ID from a document SAF URI.
     *
     * @param uri Document URI string, may be null.
     * @return Decoded document ID, or null if it is empty or invalid or the input lacks the
     * /document/ segment.
     */
    public final String documentIdOf(String uri) {
        String trimmed = uri != null ? StringsKt.trim(uri).toString() : null;
        if (trimmed == null) {
            trimmed = "";
        }
        if (!StringsKt.startsWith(trimmed, "content://", true)) {
            return null;
        }
        int start = StringsKt.lastIndexOf(trimmed, "/document/", StringsKt.getLastIndex(trimmed), false);
        if (start < 0) {
            return null;
        }
        // 10 is the length of "/document/", so idx points at the first character of the id.
        int idx = start + 10;
        String documentId = trimmed.substring(idx);
        Intrinsics.checkNotNullExpressionValue(documentId, "substring(...)");
        String decoded = urlDecode(StringsKt.substringBefore(StringsKt.substringBefore(documentId, '?', documentId), '#', StringsKt.substringBefore(documentId, '?', documentId)));
        // urlDecode returns null on a malformed escape such as "%zz", so the whole URI becomes
        // unresolvable.
        if (decoded == null) {
            return null;
        }
        String decodedId = StringsKt.trim(decoded).toString();
        // An id that is empty after decoding is reported as null, not as an empty string.
        return decodedId.length() == 0 ? null : decodedId;
    }

    /**
     * Resolves a document URI to its "f:volume:path" key, using raw paths or external storage
     * document IDs.
     *
     * @param uri Document URI string, may be null.
     * @return The key, or null if the URI cannot be resolved.
     */
    public final String documentUriToKey(String uri) {
        String documentId = documentIdOf(uri);
        if (documentId == null) {
            return null;
        }
        // A "raw:" id carries a file system path, so it is resolved like a plain path.
        if (StringsKt.startsWith(documentId, "raw:", false)) {
            return pathToKey(StringsKt.removePrefix(documentId, "raw:"));
        }
        // Only this provider's ids are read in volume:path form. Ids from every other provider
        // give null.
        if (Intrinsics.areEqual(authorityOf(uri), "com.android.externalstorage.documents")) {
            return documentIdToKey(documentId);
        }
        return null;
    }

    /**
     * Converts document IDs (e.g., 'primary:Documents/file.txt') into keys.
     *
     * @param documentId Raw document ID, may be null.
     * @return Key ("f:volume:path"), or null if the ID has no volume or no path.
     */
    public final String documentIdToKey(String documentId) {
        String trimmed = documentId != null ? StringsKt.trim(documentId).toString() : null;
        String normalized = normalizeDocumentId(trimmed == null ? "" : trimmed);
        int colonIndex = StringsKt.indexOf(normalized, ':', 0, false);
        // The colon must be neither first nor last. ":DCIM" and "primary:" are rejected, while
        // "primary:DCIM" (colon at 7, length 12) is accepted.
        if (colonIndex <= 0 || colonIndex == normalized.length() - 1) {
            return null;
        }
        // The volume and path are both lowercased, e.g. "primary:DCIM/A.jpg" becomes
        // "f:primary:dcim/a.jpg".
        return "f:" + normalizeCase(normalized);
    }

    /**
     * Maps a storage file system path (e.g., '/storage/emulated/0/DCIM') to a key
     * ('f:primary:dcim').
     *
     * @param path Absolute file system path, may be null.
     * @return The key, or null if the path is not on a known storage volume.
     */
    public final String pathToKey(String path) {
        String normalized;
        normalized = path != null ? StringsKt.replace(path, '\\', '/', false) : null;
        String normalizedPath = normalized != null ? StringsKt.trim(normalized).toString() : null;
        if (normalizedPath == null) {
            normalizedPath = "";
        }
        // Only absolute paths can map to a volume.
        if (!StringsKt.startsWith(normalizedPath, "/", false)) {
            return null;
        }
        // The first matching root wins, and the rest of the path is keyed under primary.
        for (String root : (List<String>) emulatedRoots) {
            if (StringsKt.startsWith(normalizedPath, root, false)) {
                String substring = normalizedPath.substring(root.length());
                Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                return buildDocumentId("primary", substring);
            }
        }
        // The user number is skipped, so every user folder maps to primary.
        // "/storage/emulated/0/DCIM" becomes "f:primary:dcim".
        if (StringsKt.startsWith(normalizedPath, "/storage/emulated/", false)) {
            String relative = StringsKt.removePrefix(normalizedPath, "/storage/emulated/");
            int userEnd = StringsKt.indexOf(relative, '/', 0, false);
            // Rejects a path with no user folder, or with an empty one.
            if (userEnd <= 0) {
                return null;
            }
            String substring2 = relative.substring(userEnd + 1);
            Intrinsics.checkNotNullExpressionValue(substring2, "substring(...)");
            return buildDocumentId("primary", substring2);
        }
        if (!StringsKt.startsWith(normalizedPath, "/storage/", false)) {
            return null;
        }
        String relative2 = StringsKt.removePrefix(normalizedPath, "/storage/");
        int volumeEnd = StringsKt.indexOf(relative2, '/', 0, false);
        if (volumeEnd <= 0) {
            return null;
        }
        String substring3 = relative2.substring(0, volumeEnd);
        Intrinsics.checkNotNullExpressionValue(substring3, "substring(...)");
        String volume = substring3;
        // Other names directly under /storage/ are rejected unless they look like a volume id.
        if (!volumeIdPattern.matches(volume)) {
            return null;
        }
        String substring4 = relative2.substring(volumeEnd + 1);
        Intrinsics.checkNotNullExpressionValue(substring4, "substring(...)");
        // "/storage/1A2B-3C4D/Music" becomes "f:1a2b-3c4d:music".
        return buildDocumentId(volume, substring4);
    }

    /**
     * Converts local 'file://' URIs into keys.
     *
     * @param uri File URI string, may be null.
     * @return The key, or null if the URI is not a file URI on a known storage volume.
     */
    public final String fileUriToKey(String uri) {
        String trimmed = uri != null ? StringsKt.trim(uri).toString() : null;
        if (trimmed == null) {
            trimmed = "";
        }
        if (!StringsKt.startsWith(trimmed, "file://", true)) {
            return null;
        }
        String encodedPath = trimmed.substring(7);
        Intrinsics.checkNotNullExpressionValue(encodedPath, "substring(...)");
        // A malformed escape gives a null path, which yields a null key.
        return pathToKey(urlDecode(encodedPath));
    }

    public final String childKeyOf(String volume, String parentPath, String name) {
        String name2;
        name2 = name != null ? StringsKt.trim(name).toString() : null;
        if (name2 == null) {
            name2 = "";
        }
        if (name2.length() == 0) {
            return null;
        }
        String parentPath2 = StringsKt.trim(StringsKt.replace(parentPath == null ? "" : parentPath, '\\', '/', false), '/');
        // An empty parent places the child at the volume root with no leading slash. Volume
        // "external", parent "" and name "a.txt" give "f:primary:a.txt".
        String str = parentPath2.length() == 0 ? parentPath2 : parentPath2 + "/";
        return "f:" + normalizeCase(normalizeVolume(volume) + ":" + str + name2);
    }

    public final String uriToKey(String uri) {
        // File URIs are tried first. Anything else falls back to document URI resolution.
        String key = fileUriToKey(uri);
        return key == null ? documentUriToKey(uri) : key;
    }

    /**
     * Extracts the numeric media id from media and download provider URIs.
     */
    public final Long getMediaStoreId(String uri) {
        String documentId;
        String value = uri != null ? StringsKt.trim(uri).toString() : null;
        if (value == null) {
            value = "";
        }
        String authority = authorityOf(value);
        if (authority == null) {
            return null;
        }
        // Every case also checks equals, so a hash collision cannot select the wrong branch.
        switch (authority.hashCode()) {
            case 103772132:
                if (authority.equals("media")) {
                    String path = StringsKt.trimEnd(StringsKt.substringBefore(value, '?', value), '/');
                    return StringsKt.toLongOrNull(StringsKt.substringAfterLast(path, '/', path));
                }
                return null;
            case 320699453:
                if (authority.equals("com.android.providers.downloads.documents")) {
                    String initialDocId = documentIdOf(value);
                    // Only download ids starting with "msf:" carry a media id. All other ids give
                    // null.
                    String segment = initialDocId != null ? !StringsKt.startsWith(initialDocId, "msf:", false) ? null : initialDocId : null;
                    if (segment != null) {
                        String idPart = StringsKt.substringAfter(segment, ':', segment);
                        if (idPart != null) {
                            return StringsKt.toLongOrNull(idPart);
                        }
                        return null;
                    }
                    return null;
                }
                return null;
            case 1734583286:
                if (authority.equals("com.android.providers.media.documents") && (documentId = documentIdOf(value)) != null) {
                    // Takes the part after the colon, e.g. "image:42" gives 42.
                    String id = StringsKt.substringAfter(documentId, ':', "");
                    if (id != null) {
                        return StringsKt.toLongOrNull(id);
                    }
                    return null;
                }
                return null;
            default:
                return null;
        }
    }

    /**
     * Normalizes text to Unicode NFC and lowercase.
     *
     * @param s Input text.
     * @return Normalized text.
     */
    public final String normalizeCase(String s) {
        Intrinsics.checkNotNullParameter(s, "s");
        // NFC comes before lowercasing, so a precomposed "é" and an "e" with a combining accent
        // produce the same key.
        String normalize = Normalizer.normalize(s, Normalizer.Form.NFC);
        Intrinsics.checkNotNullExpressionValue(normalize, "normalize(...)");
        Locale locale = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
        String lowerCase = normalize.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        return lowerCase;
    }

    public final String normalizeVolume(String volume) {
        String lowerCase;
        if (volume != null) {
            String str = StringsKt.trim(volume).toString();
            Locale locale = Locale.ROOT;
            Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
            lowerCase = str.toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        } else {
            lowerCase = null;
        }
        String normalized = lowerCase == null ? "" : lowerCase;
        // Null, blank, "external" and "external_primary" all mean the primary volume.
        return (normalized.length() == 0 || Intrinsics.areEqual(normalized, "external") || Intrinsics.areEqual(normalized, "external_primary")) ? "primary" : normalized;
    }

    private final String urlDecode(String value) {
        try {
            try {
                // URLDecoder would turn '+' into a space, so it is escaped first to keep a literal
                // plus.
                String replace = StringsKt.replace(value, "+", "%2B", false);
                String surrogates = URLDecoder.decode(replace, "UTF-8");
                return surrogates;
            } catch (IllegalArgumentException e) {
                return null;
            }
        } catch (Throwable th) {
            // Any other throwable, including the checked encoding exception, propagates unchanged.
            throw rethrow(th);
        }
    }

    private final String buildDocumentId(String volume, String path) {
        String trimmedPath = StringsKt.trim(path, '/');
        // A volume root with no path below it has no key, e.g. "/sdcard/" gives null.
        if (trimmedPath.length() == 0) {
            return null;
        }
        return "f:" + normalizeCase(volume + ":" + trimmedPath);
    }

    /**
     * Rethrows any throwable, including checked exceptions, without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked, so the original throwable is thrown as is. The return type only
        // lets callers write "throw rethrow(th)".
        throw (T) thrown;
    }
}
