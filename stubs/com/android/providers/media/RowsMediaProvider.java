/*
 * Stand-in for Android's media provider (the "media" authority behind MediaStore), which Robolectric
 * lacks. It serves the audio rows of a JSON rows file, read again on every request so that a change
 * between two scans shows, opens the files the rows name, and answers MediaStore's get_generation
 * and get_version calls. Selections are read as far as the app's code writes them. Writes are refused.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rows file is a JSON array of MediaStore audio rows ({@code _id}, {@code relative_path},
 * {@code title}, ...). A row with {@code _data} takes its {@code _display_name}, {@code _size},
 * {@code date_modified} (seconds) and {@code generation_modified} (the file's modification time in
 * milliseconds, so a changed file has a newer generation) from that file unless it sets them itself,
 * and is left out once the file is gone. {@code volume_name} defaults to "external_primary"; a column
 * a row leaves out reads as null, and as 0 in a selection.
 */
public final class RowsMediaProvider extends ContentProvider {
    /** The selection terms the app writes: "is_pending = 0", "generation_modified > ?", "_id IN (1,2)". */
    private static final Pattern TERM = Pattern.compile("(\\w+) (=|>|IN) (\\?|-?\\d+|\\([-\\d,]*\\))");
    private final File file;

    /** file: the rows file, or null for a device without audio. */
    public RowsMediaProvider(File file) {
        this.file = file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The rows of a volume ("external" holds them all), and of one id when the URI names one. */
    private List<JSONObject> rows(String volume, Long id) {
        List<JSONObject> out = new ArrayList<>();
        if (file == null) return out;
        try {
            JSONArray rows = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (!volume.equals("external") && !volume.equals(row.optString("volume_name", "external_primary"))) continue;
                if (id != null && row.optLong("_id") != id) continue;
                if (row.has("_data")) {
                    File audio = new File(row.getString("_data"));
                    if (!audio.isFile()) continue;
                    putIfAbsent(row, "_display_name", audio.getName());
                    putIfAbsent(row, "_size", audio.length());
                    putIfAbsent(row, "date_modified", audio.lastModified() / 1000);
                    putIfAbsent(row, "generation_modified", audio.lastModified());
                }
                out.add(row);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("rows file " + file, e);
        }
        return out;
    }

    private static void putIfAbsent(JSONObject row, String column, Object value) throws JSONException {
        if (!row.has(column)) row.put(column, value);
    }

    /** content://media/<volume>/audio/media[/<id>] */
    private List<JSONObject> rows(Uri uri) {
        List<String> path = uri.getPathSegments();
        return rows(path.get(0), path.size() > 3 ? Long.valueOf(path.get(3)) : null);
    }

    private static boolean matches(JSONObject row, String selection, String[] args) {
        if (selection == null) return true;
        int next = 0;
        for (String term : selection.split(" AND ")) {
            Matcher m = TERM.matcher(term.trim());
            if (!m.matches()) throw new IllegalArgumentException("selection not understood: " + term);
            String operand = m.group(3).equals("?") ? args[next++] : m.group(3);
            long value = row.optLong(m.group(1));
            boolean holds;
            if (m.group(2).equals("=")) holds = value == Long.parseLong(operand);
            else if (m.group(2).equals(">")) holds = value > Long.parseLong(operand);
            else holds = Arrays.asList(operand.substring(1, operand.length() - 1).split(",")).contains(String.valueOf(value));
            if (!holds) return false;
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (JSONObject row : rows(uri)) {
            if (!matches(row, selection, args)) continue;
            MatrixCursor.RowBuilder out = cursor.newRow();
            for (String column : projection) out.add(row.isNull(column) ? null : row.opt(column));
        }
        return cursor;
    }

    /** MediaStore.getGeneration: the volume's highest row generation; getVersion: the rows file stands for the index. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        String volume = extras.getString(Intent.EXTRA_TEXT);
        Bundle out = new Bundle();
        if (method.equals("get_generation")) {
            long generation = 0;
            for (JSONObject row : rows(volume, null)) generation = Math.max(generation, row.optLong("generation_modified"));
            out.putLong(Intent.EXTRA_INDEX, generation);
        } else if (method.equals("get_version")) {
            out.putString(Intent.EXTRA_TEXT, String.valueOf(file));
        } else {
            throw new UnsupportedOperationException(method);
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        for (JSONObject row : rows(uri)) {
            if (row.has("_data")) return ParcelFileDescriptor.open(new File(row.optString("_data")), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        // One row's type is its mime_type, as the media provider answers it.
        if (uri.getPathSegments().size() < 4) return null;
        for (JSONObject row : rows(uri)) return row.isNull("mime_type") ? null : row.optString("mime_type");
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only stand-in");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only stand-in");
    }
}
