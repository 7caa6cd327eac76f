/*
 * Runs a scan coordinator against a fake MediaStore and checks what it writes to a fresh library
 * store. Rows are kept in a static list of column maps, written as JSON to a temp file that a
 * RowsMediaProvider registered under the "media" authority serves. Each scan is submitted, and the
 * test then blocks on a queue that the listener's onDone feeds. Time comes from an AtomicLong
 * clock handed to the coordinator, so retry backoff can be stepped without sleeping. Tests raise
 * the static generation before editing rows and expect incremental scans to report only those
 * edits.
 */
package com.jalvirix.librarydb.scanner;

import static app.music.TestStores.offMainThread;
import static app.music.TestStores.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.Uri;

import android.provider.DocumentsContract;

import app.library.bridge.ScanBridge;
import app.library.sync.LibraryTrackSync;
import app.documents.FolderTreeProvider;
import app.music.TestStores;
import app.scan.ScanListener;
import app.scan.ScanProgress;
import app.scan.ScanRequest;
import app.scan.ScanSummary;

import com.android.providers.media.RowsMediaProvider;
import com.getcapacitor.JSObject;
import com.jalvirix.librarydb.db.LibraryStore;
import com.jalvirix.librarydb.db.LocalMigrations;
import com.jalvirix.librarydb.db.ScanBlacklistEntity;
import com.jalvirix.librarydb.db.TrackEntity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;

@RunWith(RobolectricTestRunner.class)
public class ScanCoordinatorTest {
    /**
     * One map per MediaStore row, keyed by column name; it is static, so setUp clears it before
     * every test.
     */
    private static final List<Map<String, Object>> rows = new ArrayList<>();
    /**
     * Stamped as generation_modified on each row put writes; tests set it to 2 before the edits an
     * incremental scan should find.
     */
    private static long generation;
    private File rowsFile;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Fake clock in milliseconds, starting at 1,000,000; the coordinator reads it through now::get
     * and the backoff test advances it by hand.
     */
    private final AtomicLong now = new AtomicLong(1_000_000L);
    /**
     * Fed by the listener's onDone; scan() waits up to 30 seconds on it, so a scan that never
     * finishes fails an assertion instead of hanging the run.
     */
    private final BlockingQueue<ScanSummary> done = new LinkedBlockingQueue<>();
    private final List<ScanProgress> progress = new ArrayList<>();

    /**
     * Replaces any row with the same id, so calling it again for an id edits that row. The title
     * is the name up to its first dot ("a.wv" gives "a"); a name with no dot makes substring
     * throw. Size and duration are fixed.
     */
    private static void put(long id, String folder, String name, long mtimeSec) {
        rows.removeIf(r -> (long) r.get("_id") == id);
        Map<String, Object> row = new HashMap<>();
        row.put("_id", id);
        row.put("relative_path", folder);
        row.put("_display_name", name);
        row.put("_size", 1000L);
        row.put("date_modified", mtimeSec);
        row.put("duration", 200_000L);
        row.put("title", name.substring(0, name.indexOf('.')));
        row.put("generation_modified", generation);
        rows.add(row);
    }

    /**
     * Each test gets an empty row list, generation 1, a new backing file and read permission for
     * audio media.
     */
    @Before
    public void setUp() throws Exception {
        rows.clear();
        generation = 1;
        rowsFile = Files.createTempFile("media", ".json").toFile();
        // Registered under the authority "media", so MediaStore queries in the app reach this
        // provider and read rowsFile.
        ContentProviderController.of(new RowsMediaProvider(rowsFile)).create("media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
    }

    /**
     * Each call opens a store in its own temp directory and runs the local migration on it before
     * the coordinator is built. Summaries go to done, and every progress update goes to progress.
     */
    private ScanCoordinator coordinator() throws Exception {
        LibraryStore store = TestStores.open(Files.createTempDirectory("scan").toFile());
        LocalMigrations.INSTANCE.tryLocalMigration(store, 1L);
        ScanCoordinator scanner = ScanCoordinator.Companion.create(context, store, now::get);
        scanner.addListener(new ScanListener() {
            @Override
            public void onDone(ScanSummary s) {
                done.add(s);
            }

            @Override
            public void onProgress(ScanProgress p) {
                progress.add(p);
            }
        });
        return scanner;
    }

    /**
     * The rows are written out before the request is submitted, so the provider serves the list as
     * it stands at this call. Only the first ScanRequest flag changes here, to choose between a
     * full and an incremental scan.
     */
    private ScanSummary scan(ScanCoordinator scanner, boolean full) throws Exception {
        Files.write(rowsFile.toPath(), new JSONArray(rows).toString().getBytes());
        scanner.submitScan(new ScanRequest(full, true, null, false));
        ScanSummary s = done.poll(30, TimeUnit.SECONDS);
        assertTrue("scan finished", s != null);
        return s;
    }

    /**
     * Reads only the first page of 100 tracks, which is enough for these tests. The ids are sorted
     * in natural order so comparisons do not depend on how the store orders rows.
     */
    private static List<String> trackIds(ScanCoordinator scanner) {
        List<String> ids = new ArrayList<>();
        for (Object t : scanner.getStore().getDatabase().trackDao().pagedTracks(100, 0)) ids.add(((TrackEntity) t).getId());
        ids.sort(null);
        return ids;
    }

    /**
     * Track ids are lower-cased from volume, folder and name: "Music/Album/" plus "b.ape" becomes
     * "f:primary:music/album/b.ape".
     */
    @Test
    public void incrementalScanAddsUpdatesAndRemovesWhatChangedSinceTheFullOne() throws Exception {
        offMainThread(() -> {
            ScanCoordinator scanner = coordinator();
            put(1, "Music/", "a.wv", 100);
            put(2, "Music/Album/", "b.ape", 100);
            ScanSummary first = scan(scanner, true);
            assertEquals("full", first.getKind());
            assertEquals(2, first.getAdded());
            assertEquals(Arrays.asList("f:primary:music/a.wv", "f:primary:music/album/b.ape"), trackIds(scanner));

            // Unchanged index: the incremental scan skips the volume.
            assertEquals(0, scan(scanner, false).getRead());

            // With generation 2, row 1 gets a newer mtime (200 instead of 100), row 3 is new and
            // row 2 is gone. The incremental scan should count one of each: updated, added and
            // missing.
            generation = 2;
            put(1, "Music/", "a.wv", 200);
            put(3, "Music/", "c.wv", 100);
            rows.removeIf(r -> (long) r.get("_id") == 2L);
            ScanSummary second = scan(scanner, false);

            assertEquals("incremental", second.getKind());
            assertTrue(second.isOk());
            assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(second.getAdded(), second.getUpdated(), second.getMissing()));
            assertEquals(Arrays.asList("f:primary:music/c.wv"), second.getAddedIds());
            assertEquals(Arrays.asList("f:primary:music/a.wv", "f:primary:music/c.wv"), trackIds(scanner));
            // Two rows remain in the index (1 and 3), so the final progress update should read 2
            // of 2 and carry the same seqs as the summary.
            ScanProgress last = progress.get(progress.size() - 1);
            assertEquals(Arrays.asList(last.getDone(), last.getTotal()), Arrays.asList(2, 2));
            assertEquals(second.getSeqs(), last.getSeqs());
            // Once onDone has fired, no request is active and the coordinator's last result equals
            // the summary that was delivered.
            assertFalse(scanner.hasActiveRequest());
            assertEquals(second, scanner.getLastResult());
        });
    }

    /**
     * The favourite is stored in track_user and joined to track through user_key, so it must
     * survive the track row being rewritten when the file changes.
     */
    @Test
    public void changedFileKeepsItsFavouriteAndItsAlbumRowFollows() throws Exception {
        offMainThread(() -> {
            ScanCoordinator scanner = coordinator();
            LibraryStore store = scanner.getStore();
            put(1, "Music/", "a.wv", 100);
            rows.get(0).put("album", "Alb");
            scan(scanner, true);
            assertEquals(Arrays.asList("Alb"), rows(store, "SELECT title FROM album"));
            assertTrue(new LibraryTrackSync(store).setFavorite("f:primary:music/a.wv", true));

            generation = 2;
            put(1, "Music/", "a.wv", 200);
            rows.get(0).put("album", "Alb 2");
            assertEquals(1, scan(scanner, false).getUpdated());

            assertEquals(Arrays.asList("Alb 2"), rows(store, "SELECT title FROM album"));
            assertEquals(Arrays.asList("1"), rows(store, "SELECT u.favorite FROM track_user u JOIN track t ON t.user_key = u.user_key"));
        });
    }

    /**
     * Each round, a full scan fails to read the file and the blacklist reason is recorded. Over
     * five rounds the reasons run retry, retry:2, retry:3, retry:4 and then gave_up.
     */
    @Test
    public void unreadableFileIsRetriedAfterItsBackoffThenGivenUp() throws Exception {
        offMainThread(() -> {
            ScanCoordinator scanner = coordinator();
            put(1, "Music/", "bad.flac", 100);
            StringBuilder reasons = new StringBuilder();
            for (int attempt = 0; attempt < 5; attempt++) {
                assertEquals(1, scan(scanner, true).getReadFailed());
                List<ScanBlacklistEntity> entries = scanner.getStore().getDatabase().scanDao().getBlacklist();
                reasons.append(entries.get(0).getReason()).append(' ');
                // Before the backoff is over the file is not read again.
                if (attempt == 0) assertEquals(1, scan(scanner, true).getBlacklisted());
                // 25 hours is 90,000,000 ms, which the test expects to exceed the backoff of every
                // round.
                now.addAndGet(25L * 60 * 60 * 1000);
            }
            assertEquals("retry retry:2 retry:3 retry:4 gave_up ", reasons.toString());
            // Even 100 days later (8,640,000,000 ms), a file marked gave_up is counted as
            // blacklisted and is not read again.
            now.addAndGet(100L * 24 * 60 * 60 * 1000);
            ScanSummary after = scan(scanner, true);
            assertEquals(Arrays.asList(0, 1), Arrays.asList(after.getReadFailed(), after.getBlacklisted()));
        });
    }

    @Test
    public void pickedFolderIsRegisteredListedWithItsStatusAndRemoved() throws Exception {
        offMainThread(() -> {
            ScanCoordinator scanner = coordinator();
            ScanBridge bridge = new ScanBridge(scanner, context);
            // A tree URI for primary:Music under the external storage documents authority, as a
            // folder picker would return it.
            Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Music");

            JSObject added = scanner.getLibraryManager().registerFolder(tree);
            String id = added.getJSObject("library").getString("id");
            assertEquals("Music", added.getJSObject("library").getString("displayName"));
            // The same tree again is a conflict with the library already connected.
            assertEquals("external", scanner.getLibraryManager().registerFolder(tree).getJSObject("conflict").getString("kind"));

            JSONArray items = bridge.listLibraryFolders().getJSONArray("items");
            assertEquals(1, items.length());
            assertEquals(Arrays.asList(id, "connected"), Arrays.asList(items.getJSONObject(0).getString("id"), items.getJSONObject(0).getString("status")));

            // Removing the folder also releases the persisted URI permission, so the list comes
            // back empty and so do the resolver's grants.
            assertTrue(bridge.removeLibraryFolder(id).getBoolean("ok"));
            assertEquals(0, bridge.listLibraryFolders().getJSONArray("items").length());
            assertTrue(context.getContentResolver().getPersistedUriPermissions().isEmpty());

            // The volume the scan saw comes back with its MediaStore index.
            scan(scanner, false);
            // The primary volume is listed as mounted and backed by a MediaStore index.
            JSONObject volume = bridge.listVolumes().getJSONArray("items").getJSONObject(0);
            assertEquals(Arrays.asList("primary", "mounted", true), Arrays.asList(volume.getString("id"), volume.getString("state"), volume.getBoolean("mediaStore")));
        });
    }

    /**
     * A FolderTreeProvider over a temp directory stands in for a document tree, registered under
     * the authority "test.tree".
     */
    @Test
    public void scannedFolderLibraryIsListedWithItsScanTime() throws Exception {
        File music = new File(Files.createTempDirectory("tree").toFile(), "Music");
        music.mkdirs();
        ContentProviderController.of(new FolderTreeProvider(music.getParentFile())).create("test.tree");
        offMainThread(() -> {
            ScanCoordinator scanner = coordinator();
            String id = scanner.getLibraryManager().registerFolder(FolderTreeProvider.treeUri("test.tree", music))
                .getJSObject("library").getString("id");
            // This request is limited to the one registered library id rather than the whole
            // MediaStore.
            scanner.submitScan(new ScanRequest(false, false, Collections.singleton(id), false));
            assertTrue("scan finished", done.poll(30, TimeUnit.SECONDS) != null);
            JSONObject listed = new ScanBridge(scanner, context).listLibraryFolders().getJSONArray("items").getJSONObject(0);
            // The clock never moves in this test, so lastScanAt must equal the fake clock's
            // current value.
            assertEquals(now.get(), listed.getLong("lastScanAt"));
        });
    }
}
