/*
 * Runs the offline download service under Robolectric against a loopback MockWebServer, then
 * checks each track's status and files in the store. Each test installs TestKeyStore, marks the
 * network as Wi-Fi, puts an album group into OfflineDownloadStore and saves each track's source
 * URL in SecureUrlStore. resumeDownloads then yields a start intent, the test builds the service
 * from it, and progress is polled through the store while the server thread answers. One test
 * pauses through the foreground notification's action and cancels through the store plus
 * cancelMatching. The other covers a fresh download, a resume with Range and If-Range, and a 404.
 */
package com.lanrelor.exoplayerradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadServiceTest {
    /**
     * Source audio for every response; 3000 bytes are few enough to compare whole, and a 1000-byte
     * prefix of them can serve as a partial download.
     */
    private static final byte[] AUDIO = new byte[3000];

    static {
        // Each byte differs from its neighbour, so bytes spliced at the wrong offset fail the
        // array comparisons; for example i = 37 gives 260, stored as byte 4.
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) (i * 7 + 1);
    }

    /** Serves the file whole, or its tail for a Range request whose If-Range matches; 404 for anything else. */
    private static final class AudioDispatcher extends Dispatcher {
        /**
         * Written on the server's dispatch thread and read by the test thread after the download,
         * hence volatile; it stays null if no range was honoured.
         */
        volatile String rangeAsked;

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            // Any path under /missing gets a 404, which the service is expected to record as a
            // failure with error "missing".
            if (request.getPath().startsWith("/missing")) return new MockResponse().setResponseCode(404);
            String range = request.getHeader("Range");
            // A range is honoured only when If-Range carries the same "v1" ETag this dispatcher
            // hands out; a range without it, or with another validator, falls through to the full
            // 200 body.
            if (range != null && "\"v1\"".equals(request.getHeader("If-Range"))) {
                rangeAsked = range;
                // Assumes the open-ended form "bytes=N-": for "bytes=1000-", substring(6, length -
                // 1) yields "1000".
                int from = Integer.parseInt(range.substring(6, range.length() - 1));
                // For from = 1000 this returns 206 with Content-Range "bytes 1000-2999/3000" and
                // the last 2000 bytes of AUDIO.
                return new MockResponse().setResponseCode(206).setHeader("ETag", "\"v1\"").setHeader("Content-Type", "audio/mpeg")
                        .setHeader("Content-Range", "bytes " + from + "-" + (AUDIO.length - 1) + "/" + AUDIO.length)
                        .setBody(new Buffer().write(Arrays.copyOfRange(AUDIO, from, AUDIO.length)));
            }
            // The full response also carries ETag "v1", which gives the client a validator to send
            // back when it resumes.
            return new MockResponse().setHeader("ETag", "\"v1\"").setHeader("Content-Type", "audio/mpeg").setBody(new Buffer().write(AUDIO));
        }
    }

    /**
     * Builds a track entry for putGroup; the id also serves as the title, and extension mp3
     * matches the one passed to audioFile when the finished file is read back.
     */
    private static JSONObject item(String id) throws Exception {
        return new JSONObject().put("id", id).put("extension", "mp3")
                .put("metadata", new JSONObject().put("title", id).put("remoteProvider", "jellyfin"));
    }

    /**
     * Polls every 50 ms for up to 20 s and idles the main looper each round so that work posted
     * there runs; the final assertTrue fails the test if the deadline passed first.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * True once the part file holds any bytes; a checked exception is rethrown as AssertionError
     * because BooleanSupplier cannot throw it.
     */
    private static boolean hasBytes(OfflineDownloadStore store, String id) {
        try {
            return store.partFile(id).length() > 0;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Gives the shadow ConnectivityManager's active network the Wi-Fi transport, so the tests run
     * as if on Wi-Fi.
     */
    private static void useWifi(Application app) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    }

    @Test
    public void thePauseActionAndCancelStopARunningDownload() throws Exception {
        // Installed before any store is created, so code that asks for the AndroidKeyStore
        // provider finds one.
        TestKeyStore.install();
        Application app = RuntimeEnvironment.getApplication();
        useWifi(app);
        try (MockWebServer server = new MockWebServer()) {
            // 100 bytes a second: the transfer is still running when the test steps in
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    // At 100 bytes per second the 3000-byte body takes about 30 s, longer than
                    // waitFor's 20 s, so each transfer is still open when pause or cancel arrives.
                    return new MockResponse().setHeader("Content-Type", "audio/mpeg")
                            .setBody(new Buffer().write(AUDIO)).throttleBody(100, 1, TimeUnit.SECONDS);
                }
            });
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            OfflineDownloadStore store = OfflineDownloadStore.get(app);
            store.putGroup(new JSONObject().put("kind", "album").put("id", "album:2").put("title", "B"), new JSONArray().put(item("slow")));
            new SecureUrlStore(app).saveUrl("slow", server.url("/slow.mp3").toString());

            // pause: the action the service's own notification offers
            OfflineDownloadService.Companion.resumeDownloads(app);
            // Under Robolectric resumeDownloads only records a start intent, so the test takes it
            // back with getNextStartedService and drives the service lifecycle itself, with
            // startId 1.
            ServiceController<OfflineDownloadService> service =
                    Robolectric.buildService(OfflineDownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            // Waiting for the first bytes makes sure the pause interrupts a transfer that is
            // actually in progress.
            waitFor(() -> hasBytes(store, "slow"));
            Notification shown = shadowOf(service.get()).getLastForegroundNotification();
            // actions[0] is the notification's pause action; getSavedIntent unwraps its
            // PendingIntent so it can be delivered as the second start command, with startId 2.
            service.withIntent(shadowOf(shown.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
            // The status is read right after startCommand returns, so the pause has to be recorded
            // before that call ends.
            assertEquals("paused", store.getStatus("slow"));
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
            // Pausing keeps the partial bytes on disk instead of deleting them.
            assertTrue(hasBytes(store, "slow"));

            // cancel: the track leaves the store and the service's companion cuts its transfer
            store.applyBulkAction(Collections.singletonList("slow"), "resume");
            OfflineDownloadService.Companion.resumeDownloads(app);
            // A fresh controller for the resumed run, since the paused one was destroyed above.
            service = Robolectric.buildService(OfflineDownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            // the unvalidated partial file is dropped before the second request, so these bytes are the new transfer's
            waitFor(() -> server.getRequestCount() == 2 && "downloading".equals(store.getStatus("slow")) && hasBytes(store, "slow"));
            store.applyBulkAction(Collections.singletonList("slow"), "cancel");
            // applyBulkAction only changes the store; cancelMatching is the call that reaches the
            // running transfer for the listed ids.
            OfflineDownloadService.Companion.cancelMatching(Collections.singletonList("slow"));
            // The lambda needs an effectively final variable, and service is reassigned above, so
            // it is copied here.
            ServiceController<OfflineDownloadService> running = service;
            waitFor(() -> shadowOf(running.get()).isStoppedBySelf());
            service.destroy();
            // A null status means the track is no longer in the store at all.
            assertNull(store.getStatus("slow"));
            // Unlike pause, cancel also deletes the partial file.
            assertFalse(store.partFile("slow").exists());
        }
    }

    @Test
    public void downloadsQueuedFilesResumesPartialOnesAndRecordsFailures() throws Exception {
        TestKeyStore.install();
        Application app = RuntimeEnvironment.getApplication();
        useWifi(app);

        // Kept in a variable so rangeAsked can be checked after the service is destroyed.
        AudioDispatcher dispatcher = new AudioDispatcher();
        try (MockWebServer server = new MockWebServer()) {
            server.setDispatcher(dispatcher);
            server.start(InetAddress.getByName("127.0.0.1"), 0);

            OfflineDownloadStore store = OfflineDownloadStore.get(app);
            store.putGroup(new JSONObject().put("kind", "album").put("id", "album:1").put("title", "A"),
                    new JSONArray().put(item("fresh")).put(item("partial")).put(item("gone")));
            SecureUrlStore urls = new SecureUrlStore(app);
            urls.saveUrl("fresh", server.url("/fresh.mp3").toString());
            urls.saveUrl("partial", server.url("/partial.mp3").toString());
            // This path hits the dispatcher's 404 branch.
            urls.saveUrl("gone", server.url("/missing.mp3").toString());
            // a download cut short after 1000 bytes, with the validator the server gave then
            try (FileOutputStream out = new FileOutputStream(store.partFile("partial"))) {
                // Exactly the first 1000 bytes of AUDIO, so a correct resume only appends bytes
                // 1000 to 2999.
                out.write(AUDIO, 0, 1000);
            }
            // Records 1000 of 3000 bytes done with the "v1" validator, so the service can resume
            // with Range bytes=1000- and an If-Range the dispatcher accepts.
            store.updateStatus("partial", "queued", 1000L, (long) AUDIO.length, "\"v1\"", "");

            OfflineDownloadService.Companion.resumeDownloads(app);
            Intent started = shadowOf(app).getNextStartedService();
            ServiceController<OfflineDownloadService> service = Robolectric.buildService(OfflineDownloadService.class, started).create().startCommand(0, 1);
            long deadline = System.currentTimeMillis() + 20_000;
            // Because && binds tighter than ||, the loop runs while a track is pending and the
            // deadline has not passed, or while "gone" is still downloading or queued.
            while (System.currentTimeMillis() < deadline && store.nextPendingTrack() != null
                    || Arrays.asList("downloading", "queued").contains(store.getStatus("gone"))) {
                Thread.sleep(50);
            }
            service.destroy();

            assertEquals("complete", store.getStatus("fresh"));
            assertArrayEquals(AUDIO, java.nio.file.Files.readAllBytes(store.audioFile("fresh", "mp3").toPath()));
            assertEquals("complete", store.getStatus("partial"));
            // Shows the partial track was resumed from its 1000 stored bytes and not fetched again
            // from the start.
            assertEquals("bytes=1000-", dispatcher.rangeAsked);
            // The finished file equals AUDIO only if the 1000 local bytes and the 2000 from the
            // 206 response were joined in order.
            assertArrayEquals(AUDIO, java.nio.file.Files.readAllBytes(store.audioFile("partial", "mp3").toPath()));
            assertEquals("failed", store.getStatus("gone"));
            // The 404 is recorded as the error "missing".
            assertEquals("missing", store.getTrack("gone").getString("error"));
            // a finished download no longer keeps its source URL
            assertEquals(null, urls.loadUrl("fresh"));
            // Completion also removes the fresh track's part file.
            assertFalse(store.partFile("fresh").exists());
        }
    }
}
