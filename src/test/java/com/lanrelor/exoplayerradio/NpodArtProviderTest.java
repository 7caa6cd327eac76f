/*
 * Opens artwork through the app's ContentResolver the way a media browser does, using URIs that
 * NpodArtProvider's companion builds from a content hash, a book id or a track id. Each test first
 * seeds what the provider reads: a file under files/artwork named by the SHA-256 hex of its bytes,
 * a row inserted with raw SQL into the library database, or a cover served by a loopback
 * MockWebServer. A case passes when the bytes read back match what was seeded, or when
 * openFileDescriptor throws FileNotFoundException with the message "no artwork". The database and
 * file work runs inside offMainThread.
 */
package com.lanrelor.exoplayerradio;

import static app.music.TestStores.offMainThread;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.jalvirix.librarydb.db.LibraryStore;
import com.jalvirix.librarydb.db.ServerEntity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/** The artwork provider as a media browser calls it: openFileDescriptor on content://app.music.art/... */
@RunWith(RobolectricTestRunner.class)
public class NpodArtProviderTest {
    /**
     * The resolver routes a content URI by its authority, so every URI built in these tests
     * carries this one.
     */
    private static final String AUTHORITY = "app.music.art";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void hashUriOpensTheStoredFileAndAnUnknownHashGetsNothing() throws Exception {
        offMainThread(() -> {
            byte[] art = {1, 2, 3, 4};
            String hash = storeArtwork(art);
            assertArrayEquals(art, open(NpodArtProvider.Companion.buildHashUri(AUTHORITY, hash)));
            // The hash of {9} is well formed but names no stored file, so the refusal comes from
            // the missing artwork and not from a malformed URI.
            assertNoArtwork(NpodArtProvider.Companion.buildHashUri(AUTHORITY, sha256(new byte[]{9})));
        });
    }

    @Test
    public void bookUriOpensTheCoverItsRowNames() throws Exception {
        offMainThread(() -> {
            byte[] art = {5, 6, 7};
            String hash = storeArtwork(art);
            // The book row's cover_url holds "native-artwork:" plus the stored hash, which is the
            // link the book URI is expected to follow to the file.
            LibraryStore.Companion.getOrOpen(context).getDatabase().getOpenHelper().getWritableDatabase().execSQL(
                    "INSERT INTO audiobook(id, source, title, num_sections, total_duration_ms, cover_url, added_at,"
                            + " updated_at, last_position_ms, last_played_at, completed) VALUES (?, 'local', 'Book', 1, 0, ?, 0, 0, 0, 0, 0)",
                    new Object[]{"book-1", "native-artwork:" + hash});
            assertArrayEquals(art, open(NpodArtProvider.Companion.buildBookUri(AUTHORITY, "book-1")));
            // A book id with no row has no cover to follow and is refused the same way as an
            // unknown hash.
            assertNoArtwork(NpodArtProvider.Companion.buildBookUri(AUTHORITY, "no-such-book"));
        });
    }

    @Test
    public void trackUriFetchesTheRemoteCoverOnceAndServesItFromTheCache() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            byte[] art = {8, 9, 10, 11, 12};
            // Only one response is queued, so the server can answer the cover request just once.
            server.enqueue(new MockResponse().setHeader("Content-Type", "image/jpeg").setBody(new Buffer().write(art)));
            // Port 0 lets the system pick a free loopback port, and server.url() reports the port
            // it actually got.
            server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
            offMainThread(() -> {
                LibraryStore store = LibraryStore.Companion.getOrOpen(context);
                // The server row goes in first because the track row inserted next names srv-1 in
                // server_id.
                store.getDatabase().sourceDao().upsertServer(new ServerEntity("srv-1", "jellyfin", null, null, null, 0L));
                // cover_url points at the mock server, so the first open has to fetch the cover
                // over HTTP.
                store.getDatabase().getOpenHelper().getWritableDatabase().execSQL(
                        "INSERT INTO track(id, origin, title, added_at, server_id, remote_id, cover_url, compilation, user_key,"
                                + " album_canon, album_key, album_title_key, title_sort, artist_sort, album_sort, title_letter,"
                                + " search_text, playable, title_search, artist_album_search, display_title)"
                                + " VALUES (?, 'remote', 'Song', 0, 'srv-1', 'r-1', ?, 0, 'u', '', '', '', '', '', '', '', '', 1, '', '', 'Song')",
                        new Object[]{"remote:jellyfin:r-1", server.url("/cover.jpg").toString()});
                Uri uri = NpodArtProvider.Companion.buildTrackUri(AUTHORITY, "remote:jellyfin:r-1");
                assertArrayEquals(art, open(uri));
                // The second open of the same URI has to be answered without a new request, which
                // the count below checks after offMainThread returns.
                assertArrayEquals(art, open(uri));
            });
            assertEquals(1, server.getRequestCount());
        }
    }

    @Test
    public void aCallerThatFailsTheCheckIsRefused() throws Exception {
        offMainThread(() -> {
            String hash = storeArtwork(new byte[]{13, 14});
            // Another app's uid with no package: not the app itself, not allowed, not verifiable.
            ShadowBinder.setCallingUid(android.os.Process.myUid() + 1);
            try {
                assertNoArtwork(NpodArtProvider.Companion.buildHashUri(AUTHORITY, hash));
            } finally {
                // Resetting in finally keeps the faked uid from leaking into later tests even when
                // the assertion fails.
                ShadowBinder.reset();
            }
        });
    }

    /**
     * Writes the bytes to files/artwork/<hash>.jpg and returns the hash; mkdirs leaves a directory
     * from an earlier call in place, and the same bytes written twice land in the same file.
     */
    private String storeArtwork(byte[] bytes) throws Exception {
        String hash = sha256(bytes);
        File dir = new File(context.getFilesDir(), "artwork");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, hash + ".jpg"))) {
            out.write(bytes);
        }
        return hash;
    }

    /**
     * Reads the whole stream behind the descriptor; a failed open throws before any read, so
     * callers see that exception unchanged.
     */
    private byte[] open(Uri uri) throws Exception {
        try (ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "r");
             InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
            return in.readAllBytes();
        }
    }

    /**
     * Passes only when the open throws FileNotFoundException with exactly "no artwork"; a
     * successful open reaches fail(), and any other exception propagates and fails the test.
     */
    private void assertNoArtwork(Uri uri) throws Exception {
        try {
            context.getContentResolver().openFileDescriptor(uri, "r");
            fail("artwork opened for " + uri);
        } catch (FileNotFoundException expected) {
            assertEquals("no artwork", expected.getMessage());
        }
    }

    /**
     * Formats the digest as lowercase hex with two digits per byte, 64 characters in all; %02x
     * prints a negative byte such as -1 as "ff" and 10 as "0a".
     */
    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
