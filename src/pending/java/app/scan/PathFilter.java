package app.scan;

import g8.s0_2;
import v8.l_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public final class PathFilter {
    public static final PathFilter INSTANCE = new PathFilter();

    private static final Set blockedExtensions = s0_2.h(new String[]{"", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", ""});

    private PathFilter() {
    }

    public final boolean hasBlockedExtension(String name) {
        l_2.g(name, "name");
        int dotIndex = d9.p_2.l0(name, '.', 0, false, 6, null);
        if (dotIndex < 0 || dotIndex == name.length() - 1) {
            return false;
        }
        Set set = blockedExtensions;
        String extension = name.substring(dotIndex + 1);
        l_2.f(extension, "substring(...)");
        Locale locale = Locale.ROOT;
        l_2.f(locale, "ROOT");
        String lowerCase = extension.toLowerCase(locale);
        l_2.f(lowerCase, "toLowerCase(...)");
        return set.contains(lowerCase);
    }

    public final boolean isHiddenMediaPath(String relativePath, String documentId) {
        if (relativePath == null) {
            relativePath = getRootPath(documentId);
        }
        return isHiddenPath(relativePath);
    }

    public final boolean isHiddenName(String name) {
        l_2.g(name, "name");
        return d9.p_2.O(name, ".", false, 2, null);
    }

    public final boolean isHiddenPath(String path) {
        String segment;
        Iterable parts = d9.p_2.I0(d9.p_2.H(path == null ? "" : path, '\\', '/', false, 4, null), new char[]{}, false, 0, 6, null);
        ArrayList segments = new ArrayList();
        Iterator it = parts.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            if (((String) next).length() > 0) {
                segments.add(next);
            }
        }
        String first = (String) g8.p_2.c0(segments);
        if (first != null && d9.p_2.B(first, "Android", true)) {
            return true;
        }
        if (segments.isEmpty()) {
            return false;
        }
        Iterator it2 = segments.iterator();
        do {
            if (!it2.hasNext()) {
                return false;
            }
            segment = (String) it2.next();
        } while (!INSTANCE.isHiddenName(segment));
        return true;
    }

    public final boolean isHiddenUnderTree(String treeDocumentId, String documentId) {
        l_2.g(treeDocumentId, "treeDocumentId");
        l_2.g(documentId, "documentId");
        if (!TreePathChecker.INSTANCE.isInsideTree(treeDocumentId, documentId)) {
            return true;
        }
        String treeRoot = d9.p_2.b1(treeDocumentId, '/');
        String relative = documentId.substring(Math.min(treeRoot.length(), documentId.length()));
        l_2.f(relative, "substring(...)");
        Iterable parts = d9.p_2.I0(d9.p_2.H(d9.p_2.d1(relative, '/'), '\\', '/', false, 4, null), new char[]{}, false, 0, 6, null);
        ArrayList segments = new ArrayList();
        Iterator it = parts.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            if (((String) next).length() > 0) {
                segments.add(next);
            }
        }
        if (segments.isEmpty()) {
            return false;
        }
        if (d9.p_2.A(treeRoot, ":", false, 2, null) && segments.size() > 1 && d9.p_2.B((String) g8.p_2.a0(segments), "Android", true)) {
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

    public final boolean isOlderThan(Long value, long limit) {
        return limit > 0 && value != null && value.longValue() > 0 && value.longValue() < limit;
    }

    public final boolean isSkippedEntry(DiscoveredFile discoveredFile, long limit) {
        l_2.g(discoveredFile, "");
        return isHiddenName(discoveredFile.getName()) || discoveredFile.getSize() <= 0 || isOlderThan(discoveredFile.getDurationMs(), limit) || (discoveredFile.getSource() == FileSource.FOLDER && !hasBlockedExtension(discoveredFile.getName())) || (discoveredFile.getSource() == FileSource.MEDIASTORE && isHiddenMediaPath(discoveredFile.getRelativePath(), discoveredFile.getDocumentId()));
    }

    public final boolean isSkippedFile(String name, long size) {
        l_2.g(name, "name");
        return isHiddenName(name) || size <= 0 || !hasBlockedExtension(name);
    }

    public final boolean isSkippedName(String name, boolean skipAndroid) {
        l_2.g(name, "name");
        return isHiddenName(name) || (skipAndroid && d9.p_2.B(name, "Android", true));
    }

    public final boolean isSkippedRecord(MediaStoreStamp mediaStoreStamp, long limit) {
        l_2.g(mediaStoreStamp, "");
        return isHiddenPath(mediaStoreStamp.getRelativePath()) || isHiddenName(mediaStoreStamp.getName()) || mediaStoreStamp.getSize() <= 0 || isOlderThan(mediaStoreStamp.getDurationMs(), limit);
    }

    // Returns the folder part after the volume prefix ("volume:"), or null when there is no prefix.
    public final String getRootPath(String documentId) {
        String trimmed;
        if (documentId != null) {
            trimmed = d9.p_2.Z0(documentId).toString();
        } else {
            trimmed = null;
        }
        if (trimmed == null) {
            trimmed = "";
        }
        int colonIndex = d9.p_2.f0(trimmed, ':', 0, false, 6, null);
        if (colonIndex <= 0) {
            return null;
        }
        String afterColon = trimmed.substring(colonIndex + 1);
        l_2.f(afterColon, "substring(...)");
        String path = d9.p_2.H(afterColon, '\\', '/', false, 4, null);
        int slashIndex = d9.p_2.l0(path, '/', 0, false, 6, null);
        if (slashIndex < 0) {
            return "";
        }
        String strSubstring = path.substring(0, slashIndex + 1);
        l_2.f(strSubstring, "substring(...)");
        return strSubstring;
    }
}
