/*
 * Walks a granted document tree with DocumentsContract queries and sorts what it finds into audio
 * candidates, playlist files and folders excluded by a .nomedia marker, all returned in one
 * SafListing. list drives the walk with an explicit stack of (document id, hidden) pairs, so depth
 * is not limited by the call stack, and it calls listChildren once per folder. A missing
 * permission on the root aborts with an error code, while failures deeper down only clear the
 * complete flag. Cancellation is polled before each folder, and whatever has been gathered so far
 * is returned.
 */
package app.scan;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import app.library.FolderKeys;
import app.playlist.PlaylistEntry;
import app.playlist.PlaylistNames;

import kotlin.text.StringsKt;

import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;

import kotlin.ranges.RangesKt;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.io.CloseableKt;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Lists a SAF tree through DocumentsContract with an iterative depth-first walk from the
 * tree root. When .nomedia is respected, a folder containing it is recorded and its whole
 * subtree is not traversed.
 */
public final class DocumentScanner implements SafLister {
    /**
     * Supplies the content resolver for every child query.
     */
    private final Context context;

    private static final Companion Companion = new Companion(null);

    private static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public DocumentScanner(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    /**
     * Queries one folder's children with null-safe defaults: rows without a document id are
     * dropped, and a missing name or MIME type becomes an empty string. It returns null when the
     * provider gives no cursor. Query exceptions propagate to list, which treats SecurityException
     * separately.
     */
    private List<DocumentEntry> listChildren(Uri treeUri, String parentDocId) {
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocId);
        // Positions 0 to 4 of this array are read by index below, so the order must match.
        String[] projection = {"document_id", "_display_name", "mime_type", "_size", "last_modified"};
        Cursor cursor = this.context.getContentResolver().query(childrenUri, projection, null, null, null);
        if (cursor != null) {
            ArrayList result;
            try {
                result = new ArrayList(cursor.getCount());
                while (cursor.moveToNext()) {
                    String documentId = cursor.getString(0);
                    if (documentId == null) {
                        continue;
                    } else {
                        String string = cursor.getString(1);
                        String displayName = string == null ? "" : string;
                        String string2 = cursor.getString(2);
                        result.add(new DocumentEntry(documentId, displayName, string2 == null ? "" : string2, RangesKt.coerceAtLeast(cursor.getLong(3), 0L), RangesKt.coerceAtLeast(cursor.getLong(4), 0L)));
                    }
                }
            } catch (Throwable th) {
                // Closes the cursor with th attached, then rethrows so list sees the original
                // failure.
                CloseableKt.closeFinally(cursor, th);
                throw th;
            }
            CloseableKt.closeFinally(cursor, null);
            return result;
        }
        return null;
    }

    /**
     * @param lib              tree root (recursive under it)
     * @param opts             whether .nomedia is respected
     * @param skipDocumentIds  document ids (compared case-insensitively) of folders whose
     *                         subtree is not traversed
     * @param cancelled        cancellation signal; everything already collected is returned
     *                         with {@code complete = false}.
     */
    @Override
    public SafListing list(LibraryRef lib, SafOptions opts, Set<String> skipDocumentIds, final Function0<Boolean> cancelled) {

        Intrinsics.checkNotNullParameter(lib, "lib");
        Intrinsics.checkNotNullParameter(opts, "opts");
        Intrinsics.checkNotNullParameter(skipDocumentIds, "skipDocumentIds");
        Intrinsics.checkNotNullParameter(cancelled, "cancelled");
        // Base for every child query and every document URI built during the walk.
        Uri treeUri = Uri.parse(lib.getTreeUri());
        String rootId = lib.getTreeDocumentId();
        // Without a root document id there is nothing to walk, so an empty, incomplete listing
        // with the "io" error code is returned.
        if (rootId == null) {
            List<DiscoveredFile> files = CollectionsKt.emptyList();
            return new SafListing(files, false, "io", null, null, 24, null);
        }
        // Skip ids are lowercased with Locale.ROOT, as child ids are below, so matching ignores
        // case and does not depend on the device locale (Turkish dotted and dotless i, for
        // example).
        Collection<String> loweredIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(skipDocumentIds, 10));
        for (String skipId : skipDocumentIds) {
            String strToLowerCase = skipId.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(strToLowerCase, "toLowerCase(...)");
            loweredIds.add(strToLowerCase);
        }
        final Set<String> skipIds = CollectionsKt.toSet(loweredIds);
        ArrayList files2 = new ArrayList();
        ArrayList playlists2 = new ArrayList();
        ArrayList exclDirs = new ArrayList();
        // Stack of (document id, hidden) pairs; pushing and popping at the end gives depth-first
        // order.
        final ArrayDeque pending = new ArrayDeque();
        pending.addLast(TuplesKt.to(rootId, false));
        // Stays true only until the first folder is processed, so a SecurityException is fatal
        // only on the tree root.
        boolean root = true;
        boolean complete = true;
        while (!pending.isEmpty()) {
            // Checked once per folder, so cancellation takes effect between folders. The partial
            // result carries no error code.
            if (cancelled.invoke()) {
                return new SafListing(files2, false, null, playlists2, exclDirs);
            }
            Pair popped = (Pair) pending.removeLast();
            String directoryId = (String) popped.getFirst();
            boolean hidden = ((Boolean) popped.getSecond()).booleanValue();
            List<DocumentEntry> children = null;
            try {
                children = listChildren(treeUri, directoryId);
            } catch (SecurityException th) {
                if (!root) {
                    complete = false;
                } else {
                    List files = CollectionsKt.emptyList();
                    return new SafListing(files, false, "permission_missing", null, null, 24, null);
                }
            } catch (Exception th2) {
                Log.w("NpodScanner", "listing failed: " + directoryId, th2);
                complete = false;
            }
            if (children == null) {
                // A failed listing keeps everything already collected and marks the scan incomplete.
                root = false;
                complete = false;
            } else {
                // Only non-empty listings are checked, and a non-directory child named exactly
                // ".nomedia" decides it.
                if (opts.getRespectNomedia() && !children.isEmpty()) {
                    boolean hasNomedia = false;
                    for (DocumentEntry entry : children) {
                        if (!entry.isDirectory() && Intrinsics.areEqual(entry.getDisplayName(), ".nomedia")) {
                            hasNomedia = true;
                            break;
                        }
                    }
                    if (hasNomedia) {
                        // A .nomedia file excludes this folder and its whole subtree.
                        exclDirs.add(directoryId);
                        root = false;
                        // root is cleared here too, because continue bypasses the reset at the end
                        // of this branch.
                        continue;
                    }
                }
                for (final DocumentEntry child : children) {
                    if (child.isDirectory()) {
                        boolean local = !StringsKt.contains(StringsKt.substringAfter(child.getDocumentId(), ':', ""), '/', false);

                        // Directory names that PathFilter rejects are not descended into. The
                        // second argument depends only on the shape of the child's document id.
                        if (!PathFilter.INSTANCE.isSkippedName(child.getDisplayName(), local && StringsKt.contains(child.getDocumentId(), ':', false))) {
                            String strToLowerCase2 = child.getDocumentId().toLowerCase(Locale.ROOT);
                            Intrinsics.checkNotNullExpressionValue(strToLowerCase2, "toLowerCase(...)");
                            // Folders in the skip set are neither listed nor descended into, and
                            // they are not added to exclDirs either.
                            if (!skipIds.contains(strToLowerCase2)) {
                                // Children inherit the parent's hidden flag.
                                pending.addLast(TuplesKt.to(child.getDocumentId(), Boolean.valueOf(hidden)));
                            }
                        }
                        continue;
                    }
                    // Playlist names are checked before the audio filters, so a playlist file
                    // never becomes a DiscoveredFile.
                    boolean local = PlaylistNames.instance.isPlaylist(child.getDisplayName());

                    if (local) {
                        // Playlists inside a hidden folder, or whose name PathFilter treats as
                        // hidden, are dropped. The URI is built under the tree URI, so it refers
                        // to the document through the tree grant.
                        if (!hidden && !PathFilter.INSTANCE.isHiddenName(child.getDisplayName())) {
                            String strUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, child.getDocumentId()).toString();
                            Intrinsics.checkNotNullExpressionValue(strUri, "toString(...)");
                            PlaylistEntry playlist = new PlaylistEntry(strUri, child.getDisplayName(), child.getDocumentId(), Long.valueOf(child.getSize()), Long.valueOf(child.getLastModified()));
                            playlists2.add(playlist);
                        }
                        continue;
                    }
                    // Remaining files pass through PathFilter.isSkippedFile with their name and
                    // size before becoming entries.
                    if (!PathFilter.INSTANCE.isSkippedFile(child.getDisplayName(), child.getSize())) {
                        // The key depends only on the document id, normalised by FolderKeys with
                        // an "f:" prefix. volumeIdOf receives the stem, not the raw id.
                        String stem = FolderKeys.instance.stemOf(child.getDocumentId());
                        String songKey = "f:" + stem;
                        Long mediaStoreId = null;
                        String strUri2 = DocumentsContract.buildDocumentUriUsingTree(treeUri, child.getDocumentId()).toString();
                        Intrinsics.checkNotNullExpressionValue(strUri2, "toString(...)");
                        String strVolumeIdOf = FolderKeys.instance.volumeIdOf(stem);
                        String displayName = child.getDisplayName();
                        long size = child.getSize();
                        long lastModified = child.getLastModified();
                        String mime = child.getMimeType();
                        // An empty type or the generic application/octet-stream says nothing about
                        // the format, so null is stored instead.
                        if (mime.length() == 0 || Intrinsics.areEqual(mime, "application/octet-stream")) {
                            mime = null;
                        }
                        // Folder-sourced files carry no MediaStore id and no content URI, only the
                        // tree-based document URI and the library id.
                        DiscoveredFile file = new DiscoveredFile(songKey, child.getDocumentId(), strVolumeIdOf, displayName, size, lastModified, mime, FileSource.FOLDER, mediaStoreId, null, strUri2, lib.getId(), null, null, null, null, 62208, null);
                        files2.add(file);
                    }
                }
                root = false;
            }
        }
        // complete is false if any folder listing failed. The error code is null here, unlike in
        // the early returns.
        return new SafListing(files2, complete, null, playlists2, exclDirs);
    }

    /**
     * One child row from listChildren, with empty strings in place of a missing name or MIME type.
     */
    private static final class DocumentEntry {
        private final String documentId;
        private final String displayName;
        private final String mimeType;
        private final long size;
        private final long lastModified;

        public DocumentEntry(String id, String name, String mime, long size, long lastModified) {
            Intrinsics.checkNotNullParameter(id, "id");
            Intrinsics.checkNotNullParameter(name, "name");
            Intrinsics.checkNotNullParameter(mime, "mime");
            this.documentId = id;
            this.displayName = name;
            this.mimeType = mime;
            this.size = size;
            this.lastModified = lastModified;
        }

        public final String getDocumentId() {
            return this.documentId;
        }

        public final String getDisplayName() {
            return this.displayName;
        }

        public final String getMimeType() {
            return this.mimeType;
        }

        public final long getSize() {
            return this.size;
        }

        public final long getLastModified() {
            return this.lastModified;
        }

        /**
         * This is the DocumentsContract MIME type for folders; any other value, including an empty
         * one, is treated as a file.
         */
        public final boolean isDirectory() {
            return Intrinsics.areEqual(this.mimeType, "vnd.android.document/directory");
        }
    }
}
