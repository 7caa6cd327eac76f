package app.scan;

import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import kotlin.text.StringsKt;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.List;

/**
 * SAF and permission checks.
 */
public final class SafHelper {

    public static final SafHelper INSTANCE = new SafHelper();

    private SafHelper() {
    }

    /**
     * read permission name for the platform.
     */
    public final String readPermissionName() {
        // API 33 and later use the audio-only media permission; older releases use the broad
        // storage permission.
        if (Build.VERSION.SDK_INT >= 33) {
            return "android.permission.READ_MEDIA_AUDIO";
        }
        return "android.permission.READ_EXTERNAL_STORAGE";
    }

    /**
     * check if we hold read permission.
     *
     * @param context app context
     * @return true if permission is granted.
     */
    public final boolean hasReadPermission(Context context) {
        // 0 is PackageManager.PERMISSION_GRANTED.
        return context.checkSelfPermission(readPermissionName()) == 0;
    }

    /**
     * check if we hold persisted URI permission for a tree.
     *
     * @param context  app context
     * @param treeUri  tree URI string
     * @return true if we have persisted read permission.
     */
    public final boolean hasPersistedPermission(Context context, String treeUri) {
        // Any exception, including a failed parse or resolver call, is reported as no permission.
        boolean r;
        try {
            Uri uri = Uri.parse(treeUri);
            List perms = context.getContentResolver().getPersistedUriPermissions();
            if (!perms.isEmpty()) {
                Iterator iterator = perms.iterator();

                while (true) {
                    if (iterator.hasNext()) {
                        UriPermission perm = (UriPermission) iterator.next();
                        boolean found;
                        // A match needs an equal Uri and the read mode; a write-only grant does
                        // not count.
                        if (!Intrinsics.areEqual(perm.getUri(), uri) || !perm.isReadPermission()) {
                            continue;
                        }

                        found = true;
                        r = found;
                        break;
                    }

                    r = false;
                    break;
                }
            } else {
                r = false;
            }
        } catch (Exception e) {
            r = false;
        }

        return r;
    }

    /**
     * release persisted URI permission for a tree.
     *
     * @param context app context
     * @param treeUri tree URI string
     */
    public final void releasePersistedPermission(Context context, String treeUri) {
        try {
            Uri uri = Uri.parse(treeUri);
            Iterable perms = context.getContentResolver().getPersistedUriPermissions();
            Iterator iterator = perms.iterator();

            Object element;
            while (true) {
                if (iterator.hasNext()) {
                    // Only the first grant with an equal Uri is considered.
                    element = iterator.next();
                    UriPermission perm = (UriPermission) element;
                    if (!Intrinsics.areEqual(perm.getUri(), uri)) {
                        continue;
                    }

                    break;
                }

                element = null;
                break;
            }

            UriPermission match = (UriPermission) element;
            if (match == null) {
                return;
            } else {
                int flags = 0;
                // 1 and 2 are Intent.FLAG_GRANT_READ_URI_PERMISSION and
                // FLAG_GRANT_WRITE_URI_PERMISSION. Only the modes actually held are released.
                if (match.isReadPermission()) flags |= 1;
                if (match.isWritePermission()) flags |= 2;

                // A flag value of 0 means neither mode is held, so no release call is made.
                if (flags != 0) {
                    context.getContentResolver().releasePersistableUriPermission(uri, flags);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * check if a document exists in a tree.
     *
     * @param context    app context
     * @param treeUri    tree URI string
     * @param documentId document ID within tree
     * @return true if exists, false if missing, null on error.
     */
    public final Boolean documentExists(Context context, String treeUri, String documentId) {
        // Three-way result: true means present, false means known to be missing, and null means it
        // could not be determined. Callers must not treat null as missing.
        Boolean result = null;

        try {
            Uri treeDoc = Uri.parse(treeUri);
            Uri uri = DocumentsContract.buildDocumentUriUsingTree(treeDoc, documentId);

            try {
                Cursor c = context.getContentResolver().query(
                        uri, new String[]{"document_id"}, null, null, null
                );
                if (c == null) {
                    // Without a cursor nothing can be decided, so the result is unknown rather
                    // than missing.
                    return null;
                }

                Throwable failure = null;
                Boolean exists;
                try {
                    // The document exists exactly when the query returns at least one row.
                    exists = c.moveToFirst();
                } catch (Throwable t) {
                    failure = t;
                    throw t;
                } finally {
                    // The cursor is closed on both paths. Kotlin's closeFinally keeps the original
                    // failure and records a close error as suppressed.
                    CloseableKt.closeFinally(c, failure);
                }
                return exists;
            } catch (IllegalArgumentException iae) {
                // An IllegalArgumentException counts as missing only when its cause is
                // FileNotFoundException or its message passes the StringsKt.contains check against "Missing
                // file"; any other one gives null.
                if (!(iae.getCause() instanceof FileNotFoundException)) {
                    String msg = iae.getMessage();
                    if (msg == null || !StringsKt.contains(msg, "Missing file", false)) {
                        return null;
                    }
                }

                result = false;
            } catch (Exception e) {
                // a missing document surfaces as FileNotFoundException
                if (e instanceof FileNotFoundException) {
                    result = false;
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * build a document URI using a tree.
     *
     * @param treeUri    tree URI string
     * @param documentId document ID within tree
     * @return document URI string or null on error.
     */
    public final String buildDocumentUri(String treeUri, String documentId) {
        String result;
        try {
            Uri treeDoc = Uri.parse(treeUri);
            Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeDoc, documentId);
            result = docUri.toString();
        } catch (Exception e) {
            // Parse or build failures give null instead of throwing.
            result = null;
        }

        return result;
    }
}
