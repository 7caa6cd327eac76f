package app.library;

import app.storage.SafPathResolver;

import kotlin.jvm.internal.Intrinsics;

/**
 * Key stems of files found in a document tree. A stem is the document id in the form
 * SafPathResolver gives MediaStore rows ("volume:path", "home:" ids under primary:Documents/,
 * NFC and lowercased), so a file found through the tree and through MediaStore gets the same
 * "f:" key.
 */
public final class FolderKeys {
    public static final FolderKeys instance = new FolderKeys();

    private FolderKeys() {
    }

    public final String stemOf(String documentId) {
        Intrinsics.checkNotNullParameter(documentId, "documentId");
        SafPathResolver resolver = SafPathResolver.instance;
        return resolver.normalizeCase(resolver.normalizeDocumentId(kotlin.text.StringsKt.trim(documentId).toString()));
    }

    /**
     * The volume part of a stem (before the first ':'), or null when the stem has none.
     */
    public final String volumeIdOf(String stem) {
        Intrinsics.checkNotNullParameter(stem, "stem");
        int colonIndex = kotlin.text.StringsKt.indexOf(stem, ':', 0, false);
        if (colonIndex <= 0) {
            return null;
        }
        return stem.substring(0, colonIndex);
    }
}
