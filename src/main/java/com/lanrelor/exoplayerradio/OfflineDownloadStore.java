/*
 * Keeps the offline download queue for remote tracks in a SQLite database. One table holds a row
 * per track (metadata, file extension, status, byte counts, validator, error), and another holds a
 * row per song, album or playlist group listing its track ids. Audio, part and cover files sit in
 * an offline_audio folder, each named by a SHA-256 of the track id. putGroup enqueues tracks and
 * nextPendingTrack hands the oldest pending one to a downloader, which records progress with
 * updateProgress and finishes with completeDownload. snapshot reports everything with file URIs
 * and a revision counter that most writes increase. Wi-Fi-only and byte-limit settings live in
 * SharedPreferences.
 */
package com.lanrelor.exoplayerradio;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;

import kotlin.ranges.RangesKt;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.io.CloseableKt;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Most methods are synchronized on the instance; getUsedBytes, getLimitBytes, isWifiOnly and the
 * file-path helpers are not.
 */
public final class OfflineDownloadStore extends SQLiteOpenHelper {
    private final SharedPreferences prefs;
    private final File audioDir;
    /**
     * Whitelist of metadata fields that putGroup copies into the stored track metadata; any other
     * field is dropped.
     */
    private static final List metadataKeys;
    /**
     * Volatile so the unlocked first read in Companion.getInstance sees a fully built instance.
     */
    private static volatile OfflineDownloadStore instance;
    public static final Companion Companion = new Companion(null);
    /**
     * Starts at 0 each time the instance is built and is not stored in the database. snapshot
     * reports it so callers can tell whether the state changed.
     */
    private long revision;

    private OfflineDownloadStore(Context context) {
        super(context, "flow_offline.db", null, 1);
        File file = new File(context.getFilesDir(), "offline_audio");
        // The result of mkdirs is ignored; every file path below resolves inside this folder.
        file.mkdirs();
        this.audioDir = file;
        // Mode 0 is MODE_PRIVATE.
        this.prefs = context.getSharedPreferences("flow_offline", 0);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // total is -1 while the size is unknown, and validator and error default to empty strings,
        // so rowToJson never reads a null from these columns.
        db.execSQL("CREATE TABLE tracks(id TEXT PRIMARY KEY, metadata TEXT NOT NULL, extension TEXT NOT NULL, status TEXT NOT NULL, bytes INTEGER NOT NULL DEFAULT 0, total INTEGER NOT NULL DEFAULT -1, validator TEXT NOT NULL DEFAULT '', error TEXT NOT NULL DEFAULT '')");
        // ids stores the group's track ids as JSON array text, in order.
        db.execSQL("CREATE TABLE groups_info(id TEXT PRIMARY KEY, kind TEXT NOT NULL, title TEXT NOT NULL, ids TEXT NOT NULL)");
    }

    /**
     * No migrations exist; with the schema fixed at version 1, this is not called.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Checks the group kind, an id of 1 to 2048 characters and 1 to 100 items. It then upserts
     * each item's track and merges the item ids into the group row. Because this all happens in
     * one transaction, a bad item thrown mid-loop rolls back every earlier insert.
     */
    public final synchronized void putGroup(JSONObject group, JSONArray items) throws IOException, NoSuchAlgorithmException, JSONException {
        if (!CollectionsKt.listOf(new String[]{"song", "album", "playlist"}).contains(group.optString("kind"))) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        int length = group.getString("id").length();
        if (1 > length || length >= 2049) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        int length2 = items.length();
        if (1 > length2 || length2 >= 101) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            // The set starts with the ids the group already has. A LinkedHashSet keeps their order
            // and drops duplicates: existing [a,b] plus items [b,c] gives [a,b,c].
            LinkedHashSet linkedHashSet = new LinkedHashSet();
            Cursor cursor = writableDatabase.rawQuery("SELECT ids FROM groups_info WHERE id=?", new String[]{group.getString("id")});
            try {
                if (cursor.moveToFirst()) {
                    JSONArray jSONArray = new JSONArray(cursor.getString(0));
                    int length3 = jSONArray.length();
                    for (int i4 = 0; i4 < length3; i4++) {
                        linkedHashSet.add(jSONArray.getString(i4));
                    }
                }
            } catch (Throwable th) {
                CloseableKt.closeFinally(cursor, th);
                throw th;
            }
            CloseableKt.closeFinally(cursor, null);
            int length4 = items.length();
            for (int i3 = 0; i3 < length4; i3++) {
                JSONObject jSONObject = items.getJSONObject(i3);
                String str = jSONObject.getString("id");
                int length5 = str.length();
                if (1 > length5 || length5 >= 2049) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // A missing extension becomes "audio". It is lowercased before the check, so "MP3"
                // is stored as "mp3", and it must be 1 to 8 lowercase letters or digits.
                String str3 = jSONObject.optString("extension", "audio").toLowerCase(Locale.ROOT);
                if (!new Regex("[a-z0-9]{1,8}").matches(str3)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                JSONObject jSONObject2 = jSONObject.getJSONObject("metadata");
                if (!CollectionsKt.listOf(new String[]{"plex", "jellyfin", "emby", "subsonic", "navidrome"}).contains(jSONObject2.optString("remoteProvider"))) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // Stored metadata is rebuilt from scratch: the track id, storageMode "remote",
                // then only the whitelisted keys present in the input.
                JSONObject jSONObject3 = new JSONObject().put("id", str).put("storageMode", "remote");
                for (String str4 : (List<String>) OfflineDownloadStore.metadataKeys) {
                    if (jSONObject2.has(str4)) {
                        jSONObject3.put(str4, jSONObject2.get(str4));
                    }
                }
                // Complete tracks are left as they are. Any other row is fully replaced, but it
                // keeps a downloading status, takes bytes from the part file on disk and keeps the
                // old total and validator, so an interrupted download can resume.
                JSONObject track = getTrack(str);
                if (!Objects.equals(track != null ? track.optString("status") : null, "complete")) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("id", str);
                    contentValues.put("metadata", jSONObject3.toString());
                    contentValues.put("extension", str3);
                    contentValues.put("status", Objects.equals(track != null ? track.optString("status") : null, "downloading") ? "downloading" : "queued");
                    // File.length returns 0 for a missing file, so a new track starts at 0 bytes.
                    contentValues.put("bytes", Long.valueOf(partFile(str).length()));
                    contentValues.put("total", Long.valueOf(track != null ? track.optLong("total", -1L) : -1L));
                    String validator = track != null ? track.optString("validator") : null;
                    contentValues.put("validator", validator != null ? validator : "");
                    contentValues.put("error", "");
                    // 5 is CONFLICT_REPLACE, so an existing row with the same id is overwritten as
                    // a whole.
                    writableDatabase.insertWithOnConflict("tracks", null, contentValues, 5);
                }
                // Complete tracks are added too, so the group still lists them.
                linkedHashSet.add(str);
            }
            ContentValues contentValues2 = new ContentValues();
            contentValues2.put("id", group.getString("id"));
            contentValues2.put("kind", group.getString("kind"));
            String string5 = group.optString("title");
            // optString gives "" for a missing title; longer titles are cut to 300 characters.
            contentValues2.put("title", StringsKt.take(string5, 300));
            contentValues2.put("ids", new JSONArray(CollectionsKt.toList(linkedHashSet)).toString());
            writableDatabase.insertWithOnConflict("groups_info", null, contentValues2, 5);
            writableDatabase.setTransactionSuccessful();
            // Reached only after every item passed its checks.
            revision += 1;
        } finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Succeeds only for a track in downloading status whose part file is exactly length bytes,
     * with length above 0, and whose rename to the audio file succeeds. The row then becomes
     * complete with bytes and total both equal to length. In every other case it returns false and
     * leaves the row unchanged; for example, length 0 always fails.
     */
    public final synchronized boolean completeDownload(String id, long length) throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject track = getTrack(id);
        if (track == null) {
            return false;
        }
        if (!Objects.equals(track.getString("status"), "downloading")) {
            return false;
        }
        File file = partFile(id);
        // The part file becomes the audio file only once it has the expected size.
        if (file.length() == length && length > 0L) {
            if (file.renameTo(audioFile(id, track.getString("extension")))) {
                updateStatus(id, "complete", Long.valueOf(length), Long.valueOf(length), "", "");
                return true;
            }
        }
        return false;
    }

    /**
     * Progress is dropped unless the track is still downloading. After pauseAll, for instance,
     * late progress calls do not bring a paused track back. Writing progress also clears any
     * error.
     */
    public final synchronized void updateProgress(String id, long bytes, long total, String validator) {
        JSONObject track = getTrack(id);
        if (Objects.equals(track != null ? track.optString("status") : null, "downloading")) {
            updateStatus(id, "downloading", Long.valueOf(bytes), Long.valueOf(total), validator, "");
        }
    }

    /**
     * Picks the pending track with the lowest rowid but does not change its status. The caller
     * must set "downloading" through updateStatus, or updateProgress and completeDownload ignore
     * the track.
     */
    public final synchronized JSONObject nextPendingTrack() {
        JSONObject track;
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM tracks WHERE status IN ('queued','waiting_wifi','waiting_network') ORDER BY rowid LIMIT 1", null);
        try {
            if (cursor.moveToFirst()) {
                track = getTrack(cursor.getString(0));
            } else {
                track = null;
            }
        } catch (Throwable th) {
            CloseableKt.closeFinally(cursor, th);
            throw th;
        }
        CloseableKt.closeFinally(cursor, null);
        return track;
    }

    /**
     * status and error are always written, while a null bytes, total or validator leaves that
     * column as it is. An unknown id updates no row, but revision still increases.
     */
    public final synchronized void updateStatus(String id, String status, Long bytes, Long total, String validator, String error) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("error", error);
        if (bytes != null) {
            long longValue = bytes.longValue();
            values.put("bytes", Long.valueOf(longValue));
        }
        if (total != null) {
            long longValue2 = total.longValue();
            values.put("total", Long.valueOf(longValue2));
        }
        if (validator != null) {
            values.put("validator", validator);
        }
        getWritableDatabase().update("tracks", values, "id=?", new String[]{id});
        revision += 1;
    }

    // Bits of mask select which trailing arguments fall back to their defaults.
    public static void updateStatus$default(OfflineDownloadStore store, String id, String status, Long bytes, Long total, String validator, String error, int mask, Object marker) {
        // Worked case: mask 24 is 8 plus 16, so total and validator become null while bytes and
        // error pass through. A set 0x20 bit turns error into "". marker is unused.
        store.updateStatus(id, status, (mask & 4) != 0 ? null : bytes, (mask & 8) != 0 ? null : total,
                (mask & 0x10) != 0 ? null : validator, (mask & 0x20) != 0 ? "" : error);
    }

    public final synchronized void pauseAll() {
        // Paused tracks fall outside nextPendingTrack's status list until a "resume" action
        // requeues them.
        getWritableDatabase().execSQL("UPDATE tracks SET status='paused' WHERE status IN ('queued','downloading','waiting_wifi','waiting_network')");
        revision += 1;
    }

    /**
     * Returns the audio file only if the track is complete, the file exists, and its length is
     * positive and equal to the stored bytes; otherwise it returns null. Checked exceptions from
     * the path helpers are rethrown unchecked.
     */
    public final synchronized File getPlayableFile(String id) {
        try {
            JSONObject track = getTrack(id);
            if (track == null) {
                return null;
            }
            if (!Objects.equals(track.getString("status"), "complete")) {
                return null;
            }
            File file = audioFile(id, track.getString("extension"));
            return (!file.exists() || file.length() != track.getLong("bytes") || file.length() <= 0) ? null : file;
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    public final synchronized List listTracks() {
        List tracks;
        // Rows come back in insertion (rowid) order and are converted by rowToJson.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM tracks ORDER BY rowid", null);
        try {
            List builder = CollectionsKt.createListBuilder();
            while (cursor.moveToNext()) {
                builder.add(rowToJson(cursor));
            }
            tracks = CollectionsKt.build(builder);
        } catch (Throwable th) {
            CloseableKt.closeFinally(cursor, th);
            throw th;
        }
        CloseableKt.closeFinally(cursor, null);
        return tracks;
    }

    public final synchronized List listGroups() throws JSONException {
        List groups;
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM groups_info ORDER BY rowid", null);
        try {
            List builder = CollectionsKt.createListBuilder();
            while (cursor.moveToNext()) {
                // Indexes 0 to 3 follow the column order in onCreate: id, kind, title, ids. The
                // ids text is parsed back into a trackIds array.
                JSONObject put = new JSONObject().put("id", cursor.getString(0)).put("kind", cursor.getString(1)).put("title", cursor.getString(2)).put("trackIds", new JSONArray(cursor.getString(3)));
                builder.add(put);
            }
            groups = CollectionsKt.build(builder);
        } catch (Throwable th) {
            CloseableKt.closeFinally(cursor, th);
            throw th;
        }
        CloseableKt.closeFinally(cursor, null);
        return groups;
    }

    public final synchronized JSONObject getTrack(String id) {
        JSONObject track;
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM tracks WHERE id=?", new String[]{id});
        try {
            track = cursor.moveToFirst() ? rowToJson(cursor) : null;
        } catch (Throwable th) {
            CloseableKt.closeFinally(cursor, th);
            throw th;
        }
        CloseableKt.closeFinally(cursor, null);
        return track;
    }

    /**
     * Applies one action to each listed track and returns the ids whose rows were deleted.
     * Afterwards it prunes every group so it only lists tracks that still exist.
     */
    public final synchronized List applyBulkAction(List ids, String action) throws IOException, NoSuchAlgorithmException, JSONException {
        if (!CollectionsKt.listOf(new String[]{"pause", "resume", "cancel", "remove"}).contains(action)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        List removed = new ArrayList();
        // distinct makes a repeated id run once; ids with no row are skipped.
        for (String id : (List<String>) CollectionsKt.distinct(ids)) {
            JSONObject track = getTrack(id);
            if (track == null) {
                continue;
            }
            boolean complete = Objects.equals(track.getString("status"), "complete");
            // Switches on the hash code, and each case confirms the match with equals. pause and
            // resume update the status and move to the next id, while cancel and remove break out
            // to the deletion steps below.
            switch (action.hashCode()) {
                case -1367724422:
                    if (!action.equals("cancel")) {
                        continue;
                    }
                    break;
                case -934610812:
                    if (!action.equals("remove")) {
                        continue;
                    }
                    break;
                case -934426579:
                    // resume leaves complete and downloading tracks alone. Any other status, such
                    // as paused or failed, becomes queued with its error cleared.
                    if (action.equals("resume") && !complete && !Objects.equals(track.getString("status"), "downloading")) {
                        updateStatus(id, "queued", null, null, null, "");
                    }
                    continue;
                case 106440182:
                    // A complete track is never paused.
                    if (action.equals("pause") && !complete) {
                        updateStatus(id, "paused", null, null, null, "");
                    }
                    continue;
                default:
                    continue;
            }
            // Completed tracks are only deleted by "remove", not by "cancel".
            if (complete && !action.equals("remove")) {
                continue;
            }
            // The row goes first, then the part, audio and cover files; failed file deletes are
            // ignored.
            getWritableDatabase().delete("tracks", "id=?", new String[]{id});
            partFile(id).delete();
            audioFile(id, track.getString("extension")).delete();
            removed.add(id);
            this.revision++;
            coverFile(id).delete();
        }
        // Each group's ids are filtered to those still in the tracks table. For example, group
        // [a,b] with a removed becomes [b]; if b is removed as well, the group row is deleted.
        Iterable tracks = listTracks();
        Collection trackIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(tracks, 10));
        for (JSONObject track : (Iterable<JSONObject>) tracks) {
            trackIds.add(track.getString("id"));
        }
        Set remaining = CollectionsKt.toSet(trackIds);
        for (JSONObject group : (List<JSONObject>) listGroups()) {
            JSONArray array = group.getJSONArray("trackIds");
            Iterable indices = RangesKt.until(0, array.length());
            ArrayList groupTrackIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
            Iterator iterator = indices.iterator();
            while (iterator.hasNext()) {
                groupTrackIds.add(array.getString(((IntIterator) iterator).nextInt()));
            }
            ArrayList kept = new ArrayList();
            int size = groupTrackIds.size();
            for (int i = 0; i < size; i++) {
                Object trackId = groupTrackIds.get(i);
                if (remaining.contains((String) trackId)) {
                    kept.add(trackId);
                }
            }
            if (kept.isEmpty()) {
                getWritableDatabase().delete("groups_info", "id=?", new String[]{group.getString("id")});
            } else {
                SQLiteDatabase writableDatabase = getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("ids", new JSONArray(kept).toString());
                writableDatabase.update("groups_info", values, "id=?", new String[]{group.getString("id")});
            }
        }
        return removed;
    }

    /**
     * Turns every downloading track back into queued, then reconciles rows with the audio files.
     * An audio file that exists with a positive length equal to the stored total makes the track
     * complete; an unknown total of -1 never matches. A complete track whose file is gone becomes
     * failed with bytes 0 and error "missing".
     */
    public final synchronized void resetDownloading() {
        try {
            getWritableDatabase().execSQL("UPDATE tracks SET status='queued' WHERE status='downloading'");
            for (JSONObject track : (List<JSONObject>) listTracks()) {
                File file = audioFile(track.getString("id"), track.getString("extension"));
                if (file.exists() && track.optLong("total") == file.length() && file.length() > 0) {
                    updateStatus(track.getString("id"), "complete", Long.valueOf(file.length()), Long.valueOf(file.length()), null, "");
                } else if (Objects.equals(track.getString("status"), "complete") && !file.exists()) {
                    updateStatus(track.getString("id"), "failed", Long.valueOf(0), null, null, "missing");
                }
            }
            revision += 1;
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Sums the sizes of plain files in the folder, so part and cover files count as well. If
     * listFiles returns null, the result is 0.
     */
    public final long getUsedBytes() {
        File[] files = audioDir.listFiles();
        if (files != null) {
            long acc = 0;
            for (File file : files) {
                acc += (file.isFile() ? file.length() : 0);
            }
            return acc;
        }
        return 0;
    }

    public final long getLimitBytes() {
        // The default 2147483648 is 2 GiB.
        return this.prefs.getLong("limitBytes", 2147483648L);
    }

    public final boolean isWifiOnly() {
        return this.prefs.getBoolean("wifiOnly", true);
    }

    public final synchronized void updateSettings(boolean wifiOnly, long limitBytes) {
        // limitBytes must be from 67108864 (64 MiB) up to 1099511627776 (1 TiB), inclusive.
        if (67108864L > limitBytes || limitBytes >= 1099511627777L) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // commit writes synchronously; if it fails, this throws before the database is touched.
        if (!this.prefs.edit().putBoolean("wifiOnly", wifiOnly).putLong("limitBytes", limitBytes).commit()) {
            throw new IllegalStateException("Check failed.".toString());
        }
        // Tracks held back for lack of space are queued again under the new limit.
        getWritableDatabase().execSQL("UPDATE tracks SET status='queued',error='' WHERE status='blocked_space'");
        revision += 1;
    }

    public final synchronized JSONObject snapshot() throws IOException, NoSuchAlgorithmException, JSONException {
        Iterable tracks = listTracks();
        Collection entries = new ArrayList(CollectionsKt.collectionSizeOrDefault(tracks, 10));
        for (JSONObject track : (Iterable<JSONObject>) tracks) {
            // validator stays internal and is left out of the reported entries.
            track.remove("validator");
            String string = track.getString("id");
            if (!Objects.equals(track.getString("status"), "complete")) {
                // For tracks that are not complete, bytes comes from the part file on disk rather
                // than the stored value.
                track.put("bytes", partFile(string).length());
            }
            if (Objects.equals(track.getString("status"), "complete")) {
                File file = audioFile(string, track.getString("extension"));
                // A complete track gets a file URI only if its audio file exists at the stored
                // size. Otherwise it is marked failed with error "missing", both in the database
                // and in this entry.
                if (file.exists() && file.length() == track.getLong("bytes")) {
                    track.put("uri", Uri.fromFile(file).toString());
                } else {
                    updateStatus$default(this, string, "failed", 0L, null, null, "missing", 24, null);
                    track.put("status", "failed").put("error", "missing");
                }
            }
            // The status is re-read here, so a track that just turned failed gets no coverUri.
            if (Objects.equals(track.getString("status"), "complete") && coverFile(string).exists()) {
                track.put("coverUri", Uri.fromFile(coverFile(string)).toString());
            }
            entries.add(track);
        }
        // revision is read after the loop, so it includes any failures written above.
        return new JSONObject().put("entries", new JSONArray(entries)).put("groups", new JSONArray(listGroups())).put("revision", revision).put("wifiOnly", isWifiOnly()).put("limitBytes", getLimitBytes()).put("usedBytes", getUsedBytes());
    }

    /**
     * The part, audio and cover files of one track share the same hashed stem and differ only in
     * their suffix.
     */
    public final File partFile(String id) throws IOException, NoSuchAlgorithmException {
        return new File(audioDir, hashId(id) + ".part");
    }

    public final File audioFile(String id, String extension) throws IOException, NoSuchAlgorithmException {
        return new File(audioDir, hashId(id) + "." + extension);
    }

    public final File coverFile(String id) throws IOException, NoSuchAlgorithmException {
        return new File(audioDir, hashId(id) + ".cover");
    }

    /**
     * Returns null when no row has this id.
     */
    public final synchronized String getStatus(String id) {
        String status;
        Cursor cursor = getReadableDatabase().rawQuery("SELECT status FROM tracks WHERE id=?", new String[]{id});
        try {
            status = cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Throwable th) {
            CloseableKt.closeFinally(cursor, th);
            throw th;
        }
        CloseableKt.closeFinally(cursor, null);
        return status;
    }

    // File names are the lowercase hex SHA-256 of the track id.
    public final String hashId(String id) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = id.getBytes(Charsets.UTF_8);
        byte[] hash = digest.digest(bytes);
        // The 32 digest bytes become 64 hex characters with no separator; a limit of -1 means
        // nothing is truncated.
        return ArraysKt.joinToString(hash, "", "", "", -1, "...", value -> formatHexByte((Byte) value));
    }

    /**
     * Looks up columns by name, parses the metadata text into an object and reads bytes and total
     * as longs. A JSON parse failure is rethrown unchecked.
     */
    private final JSONObject rowToJson(Cursor cursor) {
        try {
            JSONObject object = new JSONObject().put("id", cursor.getString(cursor.getColumnIndexOrThrow("id")))
                    .put("metadata", new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("metadata"))));
            for (String column : (List<String>) CollectionsKt.listOf(new String[]{"extension", "status", "validator", "error"})) {
                object.put(column, cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
            for (String column : (List<String>) CollectionsKt.listOf(new String[]{"bytes", "total"})) {
                object.put(column, cursor.getLong(cursor.getColumnIndexOrThrow(column)));
            }
            return object;
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    private static final CharSequence formatHexByte(byte it) {
        // Formatter prints a negative byte as unsigned, so -1 becomes "ff" and 10 becomes "0a".
        String invoke = String.format("%02x", (Object[]) Arrays.copyOf(new Object[]{Byte.valueOf(it)}, 1));
        return invoke;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Both bitRate and bitrate are listed, so either spelling is kept.
        List list = CollectionsKt.listOf(new String[]{"title", "artist", "albumArtist", "album", "albumId", "genre", "genres", "year", "trackNo", "discNo", "duration_ms", "remoteProvider", "remoteServerId", "remoteId", "container", "codec", "suffix", "bitRate", "bitrate", "sampleRate", "bitsPerSample", "bitDepth", "lossless", "channels", "replayGainTrackDb", "replayGainAlbumDb", "replayGainTrackPeak", "replayGainAlbumPeak"});
        metadataKeys = list;
    }

    // The download service (Kotlin, which cannot reach the static Companion field past the nested
    // class of the same name) gets the shared instance here.
    public static OfflineDownloadStore get(Context context) {
        return Companion.getInstance(context);
    }

    /**
     * Only forwards to the private constructor.
     */
    public OfflineDownloadStore(Context context, DefaultConstructorMarker marker) {
        this(context);
    }

    public static final class Companion {
        private Companion() {
            super();
        }

        /**
         * Uses double-checked locking: the lock is taken only while no instance exists, and the
         * instance is built from the application context rather than the context passed in.
         */
        public final OfflineDownloadStore getInstance(Context context) {
            OfflineDownloadStore current = OfflineDownloadStore.instance;
            if (current == null) {
                OfflineDownloadStore existing;
                synchronized (this) {
                    existing = OfflineDownloadStore.instance;
                    if (existing == null) {
                        Context applicationContext = context.getApplicationContext();
                        existing = new OfflineDownloadStore(applicationContext, (DefaultConstructorMarker) null);
                        OfflineDownloadStore.instance = existing;
                    }
                }
                return existing;
            }
            return current;
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
