/*
 * Robolectric tests of DocumentScanner.list walking a document tree served by a FolderTreeProvider
 * rooted in the app's cache folder. Before each test the provider is registered under a test
 * authority. Each test writes files below that folder, lists a root inside the tree, and compares
 * the result with PlaylistEntry values that playlist builds from the same files, so sizes and
 * modification times match exactly.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.provider.DocumentsContract;

import app.documents.FolderTreeProvider;
import app.playlist.PlaylistEntry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;

@RunWith(RobolectricTestRunner.class)
public class DocumentScannerTest {
    private static final String AUTHORITY = "test.tree";
    /**
     * Reassigned in every setUp, because the static helpers write and read relative to it.
     */
    private static File base;

    @Before
    public void registerProvider() {
        base = RuntimeEnvironment.getApplication().getCacheDir();
        // Registered before each test so that URIs built with AUTHORITY resolve to this provider.
        ContentProviderController.of(new FolderTreeProvider(base)).create(AUTHORITY);
    }

    /**
     * One byte is enough: only names, sizes and times matter to the listing. mkdirs creates the
     * folders the path passes through.
     */
    private static void write(String path) throws IOException {
        File file = new File(base, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});
    }

    private static SafListing list(String treeDocumentId, Set<String> skip) {
        // The tree always grants primary:Music; only treeDocumentId picks the root actually
        // walked, which lets a root outside the grant be tried.
        String treeUri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:Music").toString();
        return new DocumentScanner(RuntimeEnvironment.getApplication())
                .list(new LibraryRef("ext_1", "Music", treeUri, treeDocumentId, "primary"), new SafOptions(true), skip, () -> false);
    }

    private static PlaylistEntry playlist(String documentId) {
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:Music");
        // The name is what follows the last slash, e.g. "primary:Music/Sub/Deeper/e.m3u8" gives
        // "e.m3u8".
        String name = documentId.substring(documentId.lastIndexOf('/') + 1);
        // substring(8) drops the 8 characters of "primary:", leaving a path such as "Music/a.m3u"
        // under base, so only ids with that prefix map to files here.
        File file = new File(base, documentId.substring(8));
        return new PlaylistEntry(DocumentsContract.buildDocumentUriUsingTree(tree, documentId).toString(), name, documentId, file.length(), file.lastModified());
    }

    @Test
    public void walkFindsPlaylistsAndLeavesOutNomediaHiddenAndSkippedFolders() throws IOException {
        write("Music/a.m3u");
        write("Music/.b.m3u");
        write("Music/Sub/Deeper/e.m3u8");
        write("Music/.hidden/c.m3u");
        write("Music/Quiet/.nomedia");
        write("Music/Quiet/d.m3u");
        write("Music/Skip/f.m3u");

        // The skip entry "PRIMARY:Music/skip" differs in case from the folder "Music/Skip" written
        // above, yet that folder is left out, so skip matching ignores case.
        SafListing listing = list("primary:Music", Collections.singleton("PRIMARY:Music/skip"));

        assertTrue(listing.isComplete());
        assertNull(listing.getError());
        // Only a.m3u and the nested e.m3u8 remain. The dot-named file, the dot-named folder, the
        // folder holding .nomedia and the skipped folder all drop out.
        assertEquals(Arrays.asList(playlist("primary:Music/a.m3u"), playlist("primary:Music/Sub/Deeper/e.m3u8")), listing.getPlaylists());
        // Only the .nomedia folder is reported as excluded; the hidden and the skipped folders are
        // not listed here.
        assertEquals(Collections.singletonList("primary:Music/Quiet"), listing.getExcludedDirs());
    }

    @Test
    public void refusedRootEndsWithPermissionMissing() {
        // The tree grants primary:Music; a root outside it is refused by the provider.
        SafListing listing = list("primary:Other", Collections.emptySet());

        assertFalse(listing.isComplete());
        // A refused root yields the error code and no files rather than a partial listing.
        assertEquals("permission_missing", listing.getError());
        assertEquals(Collections.emptyList(), listing.getFiles());
    }
}
