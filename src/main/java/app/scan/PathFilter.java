/*
 * Decides which scanned files, folders and media records are skipped, using only string checks on
 * names, paths and document ids, with no file access. The shared INSTANCE holds no mutable state.
 * The entry points isSkippedEntry, isSkippedFile, isSkippedName and isSkippedRecord each combine
 * the lower checks: a leading dot on a name or segment, a leading Android segment, a non-positive
 * size, a duration under a limit, and a lowercased extension lookup in a fixed set. Document ids
 * are read as a volume prefix ending in a colon, followed by a path in which backslashes count as
 * slashes.
 */
package app.scan;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public final class PathFilter {
    public static final PathFilter INSTANCE = new PathFilter();

    /**
     * Fixed lookup set for hasBlockedExtension. Extensions are lowercased with Locale.ROOT before
     * the lookup, so an entry can only match if it is lowercase.
     */
    private static final Set blockedExtensions = SetsKt.setOf(new String[]{"", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", ""});

    private PathFilter() {
    }

    public final boolean hasBlockedExtension(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        // Takes the text after the last dot. A name with no dot, or one ending in a dot such as
        // "track.", returns false without consulting the set.
        int dotIndex = kotlin.text.StringsKt.lastIndexOf(name, '.', kotlin.text.StringsKt.getLastIndex(name), false);
        if (dotIndex < 0 || dotIndex == name.length() - 1) {
            return false;
        }
        Set set = blockedExtensions;
        String extension = name.substring(dotIndex + 1);
        Intrinsics.checkNotNullExpressionValue(extension, "substring(...)");
        Locale locale = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
        // Locale.ROOT keeps lowercasing the same under every device locale, so "Song.MP3" is
        // looked up as "mp3".
        String lowerCase = extension.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        return set.contains(lowerCase);
    }

    /**
     * When relativePath is null, the folder is derived from documentId through relativePathOf. If
     * that also yields null, isHiddenPath treats it as an empty path and returns false.
     */
    public final boolean isHiddenMediaPath(String relativePath, String documentId) {
        if (relativePath == null) {
            relativePath = relativePathOf(documentId);
        }
        return isHiddenPath(relativePath);
    }

    /**
     * A name is hidden when it starts with a dot, such as ".nomedia"; an empty name is not hidden.
     */
    public final boolean isHiddenName(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        return kotlin.text.StringsKt.startsWith(name, ".", false);
    }

    public final boolean isHiddenPath(String path) {
        String segment;
        // Null becomes an empty path, and backslashes become forward slashes before the split, so
        // either separator style is handled the same way.
        Iterable parts = kotlin.text.StringsKt.split(kotlin.text.StringsKt.replace(path == null ? "" : path, '\\', '/', false), new char[]{}, false, 0);
        ArrayList segments = new ArrayList();
        Iterator it = parts.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            // Empty pieces are dropped, so no blank segment reaches the checks below.
            if (((String) next).length() > 0) {
                segments.add(next);
            }
        }
        String first = (String) kotlin.collections.CollectionsKt.firstOrNull(segments);
        // A first segment equal to Android, in any letter case, hides the whole path. firstOrNull
        // yields null for an empty list, so this check works ahead of the emptiness test.
        if (first != null && kotlin.text.StringsKt.equals(first, "Android", true)) {
            return true;
        }
        if (segments.isEmpty()) {
            return false;
        }
        Iterator it2 = segments.iterator();
        // Returns true at the first segment whose name starts with a dot, and false once every
        // segment has passed.
        do {
            if (!it2.hasNext()) {
                return false;
            }
            segment = (String) it2.next();
        } while (!INSTANCE.isHiddenName(segment));
        return true;
    }

    /**
     * A document outside the tree is reported as hidden, so callers skip it.
     */
    public final boolean isHiddenUnderTree(String treeDocumentId, String documentId) {
        Intrinsics.checkNotNullParameter(treeDocumentId, "treeDocumentId");
        Intrinsics.checkNotNullParameter(documentId, "documentId");
        if (!TreePathChecker.INSTANCE.isInsideTree(treeDocumentId, documentId)) {
            return true;
        }
        // Strips trailing slashes from the tree id and cuts that many characters off the front of
        // the document id; Math.min keeps the substring in range when the document id is shorter.
        // For tree "primary:Music/" and document "primary:Music/.x/a.mp3", the root is
        // "primary:Music" and the relative part "/.x/a.mp3" becomes ".x/a.mp3" once its leading
        // slash is trimmed.
        String treeRoot = kotlin.text.StringsKt.trimEnd(treeDocumentId, '/');
        String relative = documentId.substring(Math.min(treeRoot.length(), documentId.length()));
        Intrinsics.checkNotNullExpressionValue(relative, "substring(...)");
        Iterable parts = kotlin.text.StringsKt.split(kotlin.text.StringsKt.replace(kotlin.text.StringsKt.trimStart(relative, '/'), '\\', '/', false), new char[]{}, false, 0);
        ArrayList segments = new ArrayList();
        Iterator it = parts.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            if (((String) next).length() > 0) {
                segments.add(next);
            }
        }
        // The tree root itself yields no segments and is not hidden.
        if (segments.isEmpty()) {
            return false;
        }
        // The Android rule applies only when the tree is a whole volume, meaning its id ends with
        // a colon. It also needs more than one segment, so the Android entry alone is not hidden
        // by this rule.
        if (kotlin.text.StringsKt.endsWith(treeRoot, ":", false) && segments.size() > 1 && kotlin.text.StringsKt.equals((String) kotlin.collections.CollectionsKt.first(segments), "Android", true)) {
            return true;
        }
        if (segments.isEmpty()) {
            return false;
        }
        Iterator it2 = segments.iterator();
        String segment;
        do {
            if (!it2.hasNext()) {
                return false;
            }
            segment = (String) it2.next();
        } while (!INSTANCE.isHiddenName(segment));
        return true;
    }

    /**
     * A limit of zero or less disables the check, and a null or non-positive duration never counts
     * as short. With limit 30000, a value of 20000 is shorter and 30000 is not.
     */
    public final boolean isShorterThan(Long value, long limit) {
        return limit > 0 && value != null && value.longValue() > 0 && value.longValue() < limit;
    }

    /**
     * Skips an entry whose name is hidden, whose size is not positive, or whose duration is under
     * limit. FOLDER sources are also skipped when hasBlockedExtension is false, and MEDIASTORE
     * sources when their relative path or document id puts them in a hidden folder. The chain
     * stops at the first true condition.
     */
    public final boolean isSkippedEntry(DiscoveredFile discoveredFile, long limit) {
        Intrinsics.checkNotNullParameter(discoveredFile, "");
        return isHiddenName(discoveredFile.getName()) || discoveredFile.getSize() <= 0 || isShorterThan(discoveredFile.getDurationMs(), limit) || (discoveredFile.getSource() == FileSource.FOLDER && !hasBlockedExtension(discoveredFile.getName())) || (discoveredFile.getSource() == FileSource.MEDIASTORE && isHiddenMediaPath(discoveredFile.getRelativePath(), discoveredFile.getDocumentId()));
    }

    /**
     * Applies the same name, size and extension rules as the FOLDER branch of isSkippedEntry, for
     * callers that hold only a name and a size.
     */
    public final boolean isSkippedFile(String name, long size) {
        Intrinsics.checkNotNullParameter(name, "name");
        return isHiddenName(name) || size <= 0 || !hasBlockedExtension(name);
    }

    /**
     * The Android match ignores case and applies only when skipAndroid is true; hidden names are
     * skipped either way.
     */
    public final boolean isSkippedName(String name, boolean skipAndroid) {
        Intrinsics.checkNotNullParameter(name, "name");
        return isHiddenName(name) || (skipAndroid && kotlin.text.StringsKt.equals(name, "Android", true));
    }

    /**
     * A null relative path counts as not hidden here, so the record is then judged only on name,
     * size and duration.
     */
    public final boolean isSkippedRecord(MediaStoreStamp mediaStoreStamp, long limit) {
        Intrinsics.checkNotNullParameter(mediaStoreStamp, "");
        return isHiddenPath(mediaStoreStamp.getRelativePath()) || isHiddenName(mediaStoreStamp.getName()) || mediaStoreStamp.getSize() <= 0 || isShorterThan(mediaStoreStamp.getDurationMs(), limit);
    }

    // Returns the folder part after the volume prefix ("volume:"), or null when there is no prefix.
    public final String relativePathOf(String documentId) {
        String trimmed;
        if (documentId != null) {
            trimmed = kotlin.text.StringsKt.trim(documentId).toString();
        } else {
            trimmed = null;
        }
        // A null or blank id ends up as an empty string, which has no colon and so returns null.
        if (trimmed == null) {
            trimmed = "";
        }
        int colonIndex = kotlin.text.StringsKt.indexOf(trimmed, ':', 0, false);
        // A colon at index 0 does not count as a volume prefix, so ":a/b" returns null.
        if (colonIndex <= 0) {
            return null;
        }
        String afterColon = trimmed.substring(colonIndex + 1);
        Intrinsics.checkNotNullExpressionValue(afterColon, "substring(...)");
        String path = kotlin.text.StringsKt.replace(afterColon, '\\', '/', false);
        // For "primary:Music/Rock/song.mp3", the colon is at 7 and the last slash of
        // "Music/Rock/song.mp3" is at 10, giving "Music/Rock/" with its trailing slash kept.
        // "primary:song.mp3" has no slash and gives an empty string.
        int slashIndex = kotlin.text.StringsKt.lastIndexOf(path, '/', kotlin.text.StringsKt.getLastIndex(path), false);
        if (slashIndex < 0) {
            return "";
        }
        String strSubstring = path.substring(0, slashIndex + 1);
        Intrinsics.checkNotNullExpressionValue(strSubstring, "substring(...)");
        return strSubstring;
    }
}
