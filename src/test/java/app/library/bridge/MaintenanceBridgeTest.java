/*
 * Checks one maintenance run end to end. A track is imported through LibraryBridge2 with a
 * MediaStore-style document id, then given a favorite and lyrics. MaintenanceBridge must relink it
 * to a file document id, and its user data and lyrics must follow it. A second run must be
 * skipped. A temporary JSON file supplies the MediaStore rows through RowsMediaProvider.
 */
package app.library.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;

import app.music.TestStores;
import com.android.providers.media.RowsMediaProvider;
import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import app.scan.SafHelper;
import kotlin.jvm.functions.Function0;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceBridgeTest {

    @Test
    public void legacyMediaStoreRowIsRelinkedKeepingUserDataAndTheStampStopsARerun() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // MediaStore's audio table holds id 42 in Music/ as song.mp3.
        File rows = File.createTempFile("media", ".json");
        // The row's id 42 is the number at the end of the documentId "mediastore:external:42"
        // imported below, which is how the legacy track finds this row.
        Files.write(rows.toPath(), "[{\"_id\": 42, \"relative_path\": \"Music/\", \"_display_name\": \"song.mp3\"}]".getBytes());
        ContentProviderController.of(new RowsMediaProvider(rows)).create("media");
        // Grants the read permission that SafHelper names before anything queries the media rows.
        shadowOf(app).grantPermissions(SafHelper.INSTANCE.readPermissionName());
        TestStores.withStore((store, dir) -> {
            // The clock is fixed at 5000, so any time the bridge stamps is the same on every run.
            LibraryBridge2 writes = new LibraryBridge2(store, new File(dir, "artwork"), (Function0<Long>) () -> 5000L);
            writes.importTracks(new JSONObject().put("tracks", new JSONArray().put(new JSONObject().put("id", "x")
                    .put("storageMode", "external").put("title", "X").put("documentId", "mediastore:external:42"))), false);
            writes.setFavorite(new JSONObject().put("id", "x").put("favorite", true));
            writes.setLyrics(new JSONObject().put("id", "x").put("lyrics", new JSONObject().put("text", "la la")));
            MaintenanceBridge maintenance = new MaintenanceBridge(app, store);

            JSObject result = maintenance.runMaintenance(new JSONObject());

            // Expected counts: one legacy row found, one rekeyed, none left unresolved, and the
            // run reports done.
            assertEquals(Arrays.asList(1, 1, 0, true), Arrays.asList(result.getInt("legacy"), result.getInt("rekeyed"),
                    result.getInt("unresolved"), result.getBoolean("done")));
            try (Cursor c = store.getDatabase().getOpenHelper().getReadableDatabase().query(
                    "SELECT t.document_id, u.favorite FROM track t JOIN track_user u ON u.user_key = t.user_key")) {
                assertTrue(c.moveToFirst());
                // The new document id must name the primary volume and the row's file name. The id
                // itself is the failure message, so a wrong id shows in the report.
                assertTrue(c.getString(0), c.getString(0).contains("primary") && c.getString(0).contains("song.mp3"));
                assertEquals(1, c.getInt(1));
            }
            // The lyrics move with the user data.
            try (Cursor c = store.getDatabase().getOpenHelper().getReadableDatabase().query(
                    "SELECT COUNT(*) FROM track t JOIN lyrics l ON l.user_key = t.user_key")) {
                assertTrue(c.moveToFirst());
                assertEquals(1, c.getInt(0));
            }
            // A second run on the same store reports skipped instead of rekeying again.
            assertTrue(maintenance.runMaintenance(new JSONObject()).getBoolean("skipped"));
        });
    }
}
