/*
 * Tests two parts of RemoteStreamResolver: resolveRequests splits library track ids into download
 * requests and failures with a reason, and resolveStreamUrl rewrites a provider's stream URL into
 * its download URL. The first test inserts three track rows with raw SQL inside
 * TestStores.withStore and reads them back into a map. It then resolves them with a RemoteSource
 * lambda in place of a live server. The Pair's first element holds the requests and its second the
 * failures, which toFailureJson serialises in the order checked.
 */
package com.lanrelor.exoplayerradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.music.TestStores;
import com.jalvirix.librarydb.db.LibraryStore;
import com.jalvirix.librarydb.db.TrackEntity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import remote.RemoteSource;

@RunWith(RobolectricTestRunner.class)
public class RemoteStreamResolverTest {

    @Test
    public void libraryRowsBecomeDownloadRequestsOrFailuresWithTheirReason() throws Exception {
        // Filled inside the store callback and read after it, so the resolver runs on these rows
        // without touching the database.
        Map<String, TrackEntity> rows = new HashMap<>();
        TestStores.withStore((store, dir) -> {
            insert(store, "remote:jellyfin:a", "remote", "a", "FLAC");
            insert(store, "remote:plex:b", "remote", "b", null);
            insert(store, "local-1", "local", null, null);
            for (Object row : store.getDatabase().trackDao().getByIds(Arrays.asList("remote:jellyfin:a", "remote:plex:b", "local-1"))) {
                rows.put(((TrackEntity) row).getId(), (TrackEntity) row);
            }
        });
        assertEquals(3, rows.size());
        // Throws for tracks on the plex server, which is what turns into the reason
        // server_not_ready, and returns a Jellyfin stream URL for all other tracks.
        RemoteSource remote = track -> {
            if (track.getServerId().equals("plex")) throw new IllegalStateException("server offline");
            return "http://127.0.0.1:8096/jf/Audio/a/stream?api_key=k&static=true";
        };

        // The list adds an id with no row and repeats the Jellyfin id, which covers not_found and
        // duplicate input.
        Pair<?, ?> result = RemoteStreamResolver.INSTANCE.resolveRequests(
                Arrays.asList("remote:jellyfin:a", "remote:plex:b", "local-1", "gone", "remote:jellyfin:a"), rows, remote);

        List<?> requests = (List<?>) result.getFirst();
        // The repeated id yields neither a second request nor a failure, since the failure list
        // below has only three entries.
        assertEquals(1, requests.size());
        RemoteStreamResolver.Request request = (RemoteStreamResolver.Request) requests.get(0);
        // The stream path /Audio/a/stream with api_key becomes /Items/a/Download with ApiKey, and
        // static=true is dropped.
        assertEquals("http://127.0.0.1:8096/jf/Items/a/Download?ApiKey=k", request.getUrl());
        // The container column FLAC becomes the lowercase extension.
        assertEquals("flac", request.getItem().getString("extension"));
        assertEquals("jellyfin", request.getItem().getJSONObject("metadata").getString("remoteProvider"));
        // Failures keep the input order: the throwing plex track, the local track as unsupported,
        // and the id with no row as not_found.
        assertEquals("[{\"id\":\"remote:plex:b\",\"reason\":\"server_not_ready\"},{\"id\":\"local-1\",\"reason\":\"unsupported\"},"
                        + "{\"id\":\"gone\",\"reason\":\"not_found\"}]",
                RemoteStreamResolver.INSTANCE.toFailureJson((List<?>) result.getSecond()).toString());
    }

    @Test
    public void streamUrlsMapToEachProvidersDownloadUrl() {
        RemoteStreamResolver resolver = RemoteStreamResolver.INSTANCE;
        // Plex keeps the stream URL and its token and adds download=1.
        assertEquals("http://127.0.0.1/library/parts/7/file.flac?X-Plex-Token=t&download=1",
                resolver.resolveStreamUrl("plex", "http://127.0.0.1/library/parts/7/file.flac?X-Plex-Token=t", "7"));
        // Navidrome swaps stream.view for download.view and drops format and maxBitRate while
        // keeping u and t.
        assertEquals("http://127.0.0.1/rest/download.view?u=me&t=x",
                resolver.resolveStreamUrl("navidrome", "http://127.0.0.1/rest/stream.view?u=me&format=mp3&t=x&maxBitRate=128", "9"));
        // A subsonic URL that points at getCoverArt and not at a stream resolves to null.
        assertNull(resolver.resolveStreamUrl("subsonic", "http://127.0.0.1/rest/getCoverArt", "9"));
    }

    /**
     * Inserts a track row; when remoteId is given, server_id is the second colon-separated part of
     * the id, so "remote:plex:b" gets "plex", and otherwise it is null.
     */
    private static void insert(LibraryStore store, String id, String origin, String remoteId, String container) {
        store.getDatabase().getOpenHelper().getWritableDatabase().execSQL(
                "INSERT INTO track(id, origin, title, added_at, server_id, remote_id, container, compilation, user_key,"
                        + " album_canon, album_key, album_title_key, title_sort, artist_sort, album_sort, title_letter,"
                        + " search_text, playable, title_search, artist_album_search, display_title)"
                        + " VALUES (?, ?, 'Song', 0, ?, ?, ?, 0, 'u', '', '', '', '', '', '', '', '', 1, '', '', 'Song')",
                new Object[]{id, origin, remoteId == null ? null : id.split(":")[1], remoteId, container});
    }
}
