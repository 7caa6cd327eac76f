/*
 * Checks LibraryStore and its Room database directly: a fresh schema at version 6, the 5 to 6
 * migration, writes through the mutation hub, and recovery from a damaged file. Most tests open a
 * store over a new temporary directory off the main thread and close the database at the end. One
 * test damages a file after a backup was taken and reopens the store, expecting the backup's rows.
 * Another opens the store the way the plugin does, through getOrOpen on a BackgroundOpener over
 * the app's files directory.
 */
package com.jalvirix.librarydb.db;

import static app.music.TestStores.offMainThread;
import static app.music.TestStores.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import androidx.room.RoomOpenDelegate;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.driver.AndroidSQLiteDriver;
import androidx.sqlite.driver.SupportSQLiteConnection;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call gives a new directory, so no two stores share an npod.db file.
     */
    private static File tempDir() throws Exception {
        return Files.createTempDirectory("librarydb").toFile();
    }

    /**
     * Reads the first column of the first row, so the query must return at least one row.
     */
    private static long count(SupportSQLiteDatabase db, String sql) {
        try (Cursor c = db.query(sql)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void freshStoreOpensAtVersion6AndPassesSchemaCheck() throws Exception {
        offMainThread(() -> {
            LibraryStore store = open(tempDir());
            SupportSQLiteDatabase db = store.getDatabase().getOpenHelper().getWritableDatabase();
            assertEquals(6, db.getVersion());
            // The generated open delegate compares the tables Room expects with those in the file
            // and explains any mismatch in expectedFoundMsg.
            RoomOpenDelegate delegate = ((LibraryDatabase_Impl) store.getDatabase()).createOpenDelegate();
            RoomOpenDelegate.ValidationResult result = delegate.onValidateSchema(new SupportSQLiteConnection(db));
            assertTrue(result.expectedFoundMsg, result.isValid);
            store.getDatabase().close();
        });
    }

    @Test
    public void version5FileMigratesTo6() throws Exception {
        offMainThread(() -> {
            File dir = tempDir();
            // A version 5 file: the version 6 schema without offline_track, which 5 -> 6 creates.
            SQLiteConnection conn = new AndroidSQLiteDriver().open(new File(dir, "npod.db").getPath());
            // Builds the full version 6 schema from the generated code, which is then cut back to
            // version 5 by hand.
            new LibraryDatabase_Impl().createOpenDelegate().createAllTables(conn);
            SQLite.execSQL(conn, "DROP TABLE offline_track");
            // Revision 7 is written before the upgrade, and the later check shows that the
            // migration keeps the meta rows.
            SQLite.execSQL(conn, "INSERT INTO meta(`key`, value) VALUES ('library_revision', 7)");
            SQLite.execSQL(conn, "PRAGMA user_version = 5");
            conn.close();

            LibraryStore store = open(dir);
            SupportSQLiteDatabase db = store.getDatabase().getOpenHelper().getWritableDatabase();
            assertEquals(6, db.getVersion());
            assertEquals(0, count(db, "SELECT COUNT(*) FROM offline_track"));
            assertEquals(7L, store.getDatabase().metaDao().getLibraryRevision());
            store.getDatabase().close();
        });
    }

    @Test
    public void writeIsSeenByReadAndListener() throws Exception {
        offMainThread(() -> {
            LibraryStore store = open(tempDir());
            List<LibraryChange> changes = new ArrayList<>();
            // The listener is a Kotlin function type, so the Java lambda must return Unit.
            store.getMutationHub().addListener(change -> {
                changes.add(change);
                return Unit.INSTANCE;
            });
            // The block runs in one write, and its return value comes back from write; afterwards
            // listeners receive a single change.
            String result = store.getMutationHub().write(tx -> {
                tx.getDatabase().metaDao().putLong("local_migration_done", 5L);
                tx.markChanged("tracks", Arrays.asList("album-1"));
                tx.markUserDataChanged();
                return "written";
            });

            assertEquals("written", result);
            assertEquals(Long.valueOf(5L), store.getDatabase().metaDao().getLong("local_migration_done"));
            assertEquals(1, changes.size());
            LibraryChange change = changes.get(0);
            assertEquals(store.getDatabase().metaDao().getLibraryRevision(), change.getRevision());
            // On a fresh store the write moves the library revision from 0 to 1.
            assertEquals(1L, change.getRevision());
            assertEquals(new HashSet<>(Arrays.asList("tracks")), change.getKinds());
            assertEquals(new HashSet<>(Arrays.asList("album-1")), change.getAlbumKeys());
            assertTrue(change.getUserData());
            // "tracks" is a content kind, so content_revision moved with library_revision.
            assertEquals(Long.valueOf(1L), store.getDatabase().metaDao().getLong("content_revision"));
            store.getDatabase().close();
        });
    }

    @Test
    public void backupRestoresAfterTheFileIsDamaged() throws Exception {
        offMainThread(() -> {
            File dir = tempDir();
            LibraryStore store = open(dir);
            store.getMutationHub().write(tx -> {
                // The raw insert runs inside the write, so markUserDataChanged is reported with
                // the same change.
                tx.getDatabase().getOpenHelper().getWritableDatabase().execSQL(
                        "INSERT INTO track_user(user_key, rating, favorite, play_count, last_played_at, position,"
                                + " skip_count, last_skipped_at, updated_at) VALUES (?, 4, 1, 0, 0, 0, 0, 0, 0)",
                        new Object[]{"user-1"});
                tx.markUserDataChanged();
                return null;
            });
            // The backup is taken while the row exists, and the database is closed before the file
            // is damaged.
            assertNotNull(store.getBackups().writeBackupFile());
            store.getDatabase().close();
            damage(new File(dir, "npod.db"));

            LibraryStore reopened = open(dir);
            // The reopened store reports recovery, and the rating 4 it reads back can only come
            // from the backup.
            assertTrue(reopened.getRecovered());
            SupportSQLiteDatabase db = reopened.getDatabase().getOpenHelper().getWritableDatabase();
            assertEquals(4, count(db, "SELECT rating FROM track_user WHERE user_key = 'user-1'"));
            reopened.getDatabase().close();
        });
    }

    @Test
    public void corruptFileIsMovedAsideAndOpenReportsReady() throws Exception {
        // As the plugin opens it: getOrOpen on a background opener over the app's files dir.
        File file = new File(context.getFilesDir(), "npod.db");
        file.getParentFile().mkdirs();
        // 4096 zero bytes, whose header damage then overwrites.
        Files.write(file.toPath(), new byte[4096]);
        damage(file);
        // Opens on a named thread and waits up to 30 s for the store.
        BackgroundOpener<LibraryStore> opener = new BackgroundOpener<>("librarydb-open",
                () -> LibraryStore.Companion.getOrOpen(context));
        opener.startOpening();
        LibraryStore store = opener.awaitResult(30_000L);

        OpenStatus status = LibraryStore.Companion.getState();
        // The open state is READY even though recovery happened.
        assertEquals(OpenState.READY, status.getState());
        assertTrue(store.getRecovered());
        // The damaged file is renamed with the npod.db.corrupt- prefix, exactly once, and a new
        // version 6 database takes its place.
        String[] aside = context.getFilesDir().list((d, name) -> name.startsWith("npod.db.corrupt-"));
        assertEquals(1, aside.length);
        assertEquals(6, store.getDatabase().getOpenHelper().getWritableDatabase().getVersion());
    }

    /** Overwrites the SQLite header, so the file is no longer a database. */
    private static void damage(File file) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // The SQLite file header takes up the first 100 bytes, so all of it is filled with
            // 0x5a.
            byte[] junk = new byte[100];
            Arrays.fill(junk, (byte) 0x5a);
            raf.write(junk);
        }
    }
}
