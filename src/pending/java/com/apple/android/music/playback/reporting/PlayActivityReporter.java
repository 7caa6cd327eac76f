/*
 * Turns recorded play activity events into a gzip-compressed JSON body and posts it to a reporting
 * endpoint. recordEvent hands events to an EventStore built from the same ReportingConfig.
 * sendPendingEvents pulls the pending list, and buildPayload wraps it in an object whose "data"
 * array holds one writeEvent object per event; writeEvent hands the "ids", "container-ids" and
 * "track-info" sub-objects to helper writers. The config supplies the build version and both
 * tokens, which appear in every event and in the request headers. The store is cleared only after
 * an HTTP 200 answer.
 */
package com.apple.android.music.playback.reporting;

import android.util.Base64;
import android.util.JsonWriter;

import com.apple.android.music.playback.config.ReportingConfig;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

final class PlayActivityReporter {
    private final ReportingConfig config;
    private final EventStore store;

    PlayActivityReporter(ReportingConfig config) {
        this.config = config;
        this.store = new EventStore(config);
    }

    /**
     * Writes the "ids" object in one of three shapes. containerType 1 yields only "radio-adam-id",
     * written even when the id is 0. Otherwise type 8 yields only "auc-adam-id". Every other type
     * writes the purchased, subscription and cloud ids, skipping each one that is 0, and type 11
     * first adds "show-adam-id". Example: type 11 with subscriptionAdamId 5 and the other ids 0
     * gives {"show-adam-id":5,"subscription-adam-id":5}.
     */
    private static void writeIds(JsonWriter writer, PlayActivityEvent event) throws IOException {
        long adamId = event.subscriptionAdamId;
        long cloudId = event.cloudId;
        writer.beginObject();

        if (event.containerType == 1) {
            writer.name("radio-adam-id").value(Long.valueOf(adamId));
        } else {
            int type = event.type;
            if (type == 8) {
                writer.name("auc-adam-id").value(Long.valueOf(adamId));
            } else {
                if(type == 11)
                {
                    writer.name("show-adam-id").value(Long.valueOf(adamId));
                }
                if (event.purchasedAdamId != 0) {
                    writer.name("purchased-adam-id").value(event.purchasedAdamId);
                }
                if (adamId != 0) {
                    writer.name("subscription-adam-id").value(Long.valueOf(adamId));
                }
                if (cloudId != 0) {
                    writer.name("cloud-id").value(Long.valueOf(cloudId));
                }
            }
        }

        writer.endObject();
    }

    /**
     * The event type splits the optional fields. Type 1 gets "event-reason-hint-type" and omits
     * both end fields, while every other type writes the end position and end reason and no hint.
     * "container-ids" appears only for a non-zero containerType, and the duration only when it is
     * positive.
     */
    private static void writeEvent(JsonWriter writer, PlayActivityEvent event, ReportingConfig config) throws IOException {
        writer.beginObject();
        writer.name("event-type").value(event.eventType);
        writer.name("ids");
        writeIds(writer, event);
        if (event.containerType != 0) {
            writer.name("container-ids");
            writeContainerIds(writer, event);
        }
        if (event.eventType == 1) {
            writer.name("event-reason-hint-type").value(event.eventReasonHintType);
        }
        writer.name("container-type").value(event.containerType);
        writer.name("device-name").value("");
        if (event.mediaDurationMs > 0) {
            writer.name("media-duration-in-milliseconds").value(event.mediaDurationMs);
        }
        if (event.eventType != 1) {
            writer.name("end-position-in-milliseconds").value(event.endPositionMs);
            writer.name("end-reason-type").value(event.endReasonType);
        }
        writer.name("feature-name").value(event.featureName);
        writer.name("media-type").value(event.mediaType);
        // This is computed when the payload is built, not when the event was recorded, so it
        // includes however long the event waited in the store.
        writer.name("milliseconds-since-play").value(System.currentTimeMillis() - event.playTimestamp);
        writer.name("offline").value(event.offline);
        writer.name("source-type").value(0L);
        writer.name("start-position-in-milliseconds").value(event.startPositionMs);
        writer.name("type").value(event.type);
        // Integer division truncates toward zero: an offset of -19800000 ms becomes -19800, and
        // any sub-second remainder is dropped.
        writer.name("utc-offset-in-seconds").value(event.utcOffsetMillis / 1000);
        writer.name("sb-enabled").value(true);
        // persistentId must be non-null here, since toString is called on it directly.
        writer.name("persistent-id").value(event.persistentId.toString());
        if (event.recoData != null) {
            writer.name("reco-data").value(event.recoData);
        }

        Map map = event.trackInfo;
        if (map != null && !map.isEmpty()) {
            writer.name("track-info");
            writeTrackInfo(writer, event);
        }
        if (event.timedMetadata != null) {
            // Flag 0 is Base64.DEFAULT, which pads the output and breaks it into lines of 76
            // characters.
            writer.name("timed-metadata").value(Base64.encodeToString(event.timedMetadata, 0));
        }

        writer.name("build-version").value(config.getBuildVersion());
        writer.name("private-enabled").value(event.privateEnabled);
        writer.name("bundle-id").value(event.bundleId);
        writer.name("bundle-version").value(event.bundleVersion);
        writer.name("developer-token").value(config.getDeveloperToken());
        writer.name("user-token").value(config.getUserToken());
        writer.endObject();
    }

    /**
     * Builds the whole body in memory through the chain JsonWriter, UTF-8 OutputStreamWriter,
     * BufferedOutputStream, GZIPOutputStream and ByteArrayOutputStream. An empty list yields an
     * empty "data" array. Any IOException propagates after the finally block has closed the gzip
     * stream.
     */
    private static byte[] buildPayload(List<PlayActivityEvent> events, ReportingConfig config) throws IOException {

        ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutput = new GZIPOutputStream(byteArrayOut);
        try {
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(new BufferedOutputStream(gzipOutput), "UTF-8"));

            writer.beginObject();
            writer.name("client_id").value("ANDROID");
            writer.name("event_type").value("SDK_PLAY");

            writer.name("data");
            writer.beginArray();
            for (PlayActivityEvent event : events) {
                writeEvent(writer, event, config);
            }
            writer.endArray();

            writer.endObject();

            // Flush must come before finish, because the character writer and the buffered stream
            // may still hold bytes that would otherwise be missing from the compressed data.
            writer.flush();
            gzipOutput.finish(); // finishes the gzip compressor crucially :)
            writer.close();
        } finally {
            gzipOutput.close();
        }

        return byteArrayOut.toByteArray();
    }

    /**
     * Writes the "container-ids" object. Types 1 to 5 each write their own keys, and any other
     * value yields an empty object. For type 2, a non-zero cloudPlaylistId is written instead of
     * globalPlaylistId. Station hashes are skipped only when null, but playlist hashes are also
     * skipped when empty. Types 4 and 5 write event.id with no zero check, unlike type 3.
     */
    private static void writeContainerIds(JsonWriter writer, PlayActivityEvent event) throws IOException {
        String hash;
        writer.beginObject();
        int containerType = event.containerType;
        switch(containerType) {
        case 1:
            writer.name("station-id").value(event.stationId);
            hash = event.stationHash;
            if (hash != null) {
                writer.name("station-hash").value(hash);
            }
            break;
        case 2:
            if (event.cloudPlaylistId != 0) {
                writer.name("cloud-playlist-id").value(event.cloudPlaylistId);
            } else {
                writer.name("global-playlist-id").value(event.globalPlaylistId);
            }
            hash = event.playlistVersionHash;
            if (hash != null && !hash.isEmpty()) {
                writer.name("playlist-version-hash").value(event.playlistVersionHash);
            }
            break;
        case 3:
            if (event.id != 0) {
                writer.name("album-adam-id").value(event.id);
            }
            if (event.cloudAlbumId != null) {
                writer.name("cloud-album-id").value(event.cloudAlbumId);
            }
            break;
        case 4:
            writer.name("artist-adam-id").value(event.id);
            break;
        case 5:
            writer.name("season-id").value(event.id);
            break;
        default:
        }
        writer.endObject();
    }

    /**
     * Names each field with the key's toString. Strings, Numbers and Booleans keep their JSON
     * type. Null values and any other type, such as a nested map, are written as JSON null. Field
     * order follows the map's own key iteration.
     */
    private static void writeTrackInfo(JsonWriter writer, PlayActivityEvent event) throws IOException {
        Map<?, ?> map = event.trackInfo;
        writer.beginObject();
        Iterator iterator = map.keySet().iterator();

        while(iterator.hasNext()) {
            Object key = iterator.next();
            writer.name(key.toString());
            Object value = map.get(key);
            if (value == null) {
                writer.nullValue();
            } else if (value instanceof String) {
                writer.value((String)value);
            } else if (value instanceof Number) {
                writer.value((Number)value);
            } else if (value instanceof Boolean) {
                writer.value(((Boolean)value).booleanValue());
            } else {
                writer.nullValue();
            }
        }

        writer.endObject();
    }

    long getTimescale() {
        return 90000L;
    }

    /**
     * Returns true for eventType 1, or for eventType 0 when endReasonType is 3. Any other pair,
     * such as eventType 0 with reason 2, returns false.
     */
    boolean shouldReport(PlayActivityEvent event) {
        int eventType = event.eventType;
        if (eventType == 1) {
            return true;
        }

        if (eventType == 0) {
            int reason = event.endReasonType;
            if (reason == 3) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sends every pending event in a single POST. A null or empty list returns before any network
     * work. Any exception while building, connecting, writing or reading the status ends the call
     * without clearing the store. The finally block then closes the stream and disconnects.
     */
    void sendPendingEvents() {
        List<PlayActivityEvent> events = this.store.getPendingEvents();
        if (events == null || events.isEmpty()) {
            return;
        }
        Integer count = events.size();
        String.format("Sending %d play activity events", new Object[]{count});
        HttpURLConnection connection = null;
        OutputStream output = null;
        try {
            byte[] payload = buildPayload(events, this.config);
            URL url = new URL("https://reporting.example/events");
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", this.config.getBuildVersion());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Encoding", "gzip");
            connection.addRequestProperty("Authorization", "Bearer " + this.config.getDeveloperToken());
            connection.addRequestProperty("X-Apple-Music-User-Token", this.config.getUserToken());
            connection.setDoOutput(true);
            connection.setDoInput(false);
            // Declares the exact body size, so the request carries a Content-Length instead of
            // using chunked encoding.
            connection.setFixedLengthStreamingMode(payload.length);

            // Sending data
            output = connection.getOutputStream();
            output.write(payload);
            output.close();

            // Reading response
            int responseCode = connection.getResponseCode();

            // Any other status, such as 500, skips clearSentEvents; a failure inside
            // clearSentEvents is swallowed.
            if(responseCode == HttpURLConnection.HTTP_OK){
                try {
                    // Events have been sent successfully -> delete from local storage
                    this.store.clearSentEvents();
                }
                catch (Exception exc){}
            }
        } catch (Exception e) {
            return;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    ;
                }
            }

            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    ;
                }
            }
        }
    }

    /**
     * Null events are ignored. Every other event goes to the store and is sent only by a later
     * sendPendingEvents call.
     */
    void recordEvent(PlayActivityEvent event) {
        if (event == null) {
            return;
        }

        String.format("Recording play activity event: %s", new Object[]{event});
        this.store.insert(event);
    }

    void close() {
        this.store.close();
    }
}
