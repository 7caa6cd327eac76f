package app.library.bridge;

import com.jalvirix.librarydb.bridge.BridgeException;
import com.getcapacitor.JSObject;

import d9.Charsets;
import d9.Regex;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.GZIPOutputStream;

import kotlin.KotlinNothingValueException;
import kotlin.io.FilesKt;

import org.json.JSONObject;

import r8.ByteStreamsKt;
import r8.CloseableKt;

import v8.DefaultConstructorMarker;
import v8.Intrinsics;

/** Receives the legacy export in chunks and stores it gzipped. */
public final class LegacyExportWriter {
    private final File exportDir;

    public LegacyExportWriter(File dir) {
        Intrinsics.g(dir, "dir");
        this.exportDir = dir;
    }

    /**
     * first creates or truncates the .part file and later chunks append to it. last compresses the
     * file to .json.gz. first and last may both be set for a one-chunk export.
     */
    public final JSObject receiveChunk(JSONObject a) {
        try {
            Intrinsics.g(a, "a");
            String id = a.optString("id", "");
            // Letters, digits, '_' and '-', 1 to 64 characters, so the id cannot carry path
            // separators into the file names below.
            if (!ID_PATTERN.m(id)) {
                AppLog.Companion.fail("id must match " + ID_PATTERN.k());
                throw new KotlinNothingValueException();
            }
            // A missing or null chunk counts as "", so a bare first or last call is accepted.
            String chunk = a.has("chunk") && !a.isNull("chunk") ? a.getString("chunk") : "";
            boolean first = a.optBoolean("first", false);
            boolean last = a.optBoolean("last", false);
            exportDir.mkdirs();
            File part = new File(exportDir, "legacy-" + id + ".json.part");
            if (first) {
                FilesKt.m(part, chunk, Charsets.b);
            } else if (!part.exists()) {
                AppLog.Companion.fail("no export in progress for " + id + " (send first: true)");
                throw new KotlinNothingValueException();
            } else {
                FilesKt.c(part, chunk, Charsets.b);
            }
            if (!last) {
                JSObject put = new JSObject().put("done", false);
                Intrinsics.f(put, "put(...)");
                return put;
            }
            File gz = new File(exportDir, "legacy-" + id + ".json.gz");
            File tmp = new File(exportDir, "legacy-" + id + ".json.gz.tmp");
            // Compression goes to a .tmp file, so an existing .json.gz is replaced only after a
            // complete archive exists.
            FileOutputStream fileOutputStream = new FileOutputStream(tmp);
            BufferedOutputStream buffered = new BufferedOutputStream(fileOutputStream, 8192);
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(buffered);
            Throwable failure = null;
            try {
                FileInputStream fileInputStream = new FileInputStream(part);
                try {
                    ByteStreamsKt.b(fileInputStream, gzipOutputStream, 0, 2, null);
                } catch (Throwable th) {
                    CloseableKt.a(fileInputStream, th);
                    throw th;
                }
                CloseableKt.a(fileInputStream, null);
            } catch (Throwable th2) {
                failure = th2;
                throw th2;
            } finally {
                // Closing the gzip stream writes its trailer, so this must finish before the
                // rename.
                CloseableKt.a(gzipOutputStream, failure);
            }
            // Publish the finished archive under its final name.
            if (gz.exists()) {
                gz.delete();
            }
            // On failure the .part file is kept, so sending last again retries compression.
            if (!tmp.renameTo(gz)) {
                tmp.delete();
                throw new BridgeException("DB_ERROR", "could not write " + gz.getName());
            }
            part.delete();
            JSObject put2 = new JSObject()
                    .put("done", true)
                    .put("path", gz.getAbsolutePath())
                    .put("bytes", gz.length());
            Intrinsics.f(put2, "put(...)");
            return put2;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class Marker {
        private Marker() {
        }

        public Marker(DefaultConstructorMarker marker) {
            this();
        }
    }

    private static final Marker MARKER = new Marker(null);
    private static final Regex ID_PATTERN = new Regex("[A-Za-z0-9_-]{1,64}");
}
