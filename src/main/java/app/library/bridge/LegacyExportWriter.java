/*
 * Reassembles an export sent over several calls and stores it as a gzip file. receiveChunk checks
 * the id, then writes or appends each chunk to a ".json.part" file in the export directory. On the
 * last chunk it compresses that file into a ".json.gz.tmp" file, renames that to ".json.gz" and
 * deletes the part file. Each id's sequence must start with first set to true. Between calls the
 * only state is the part file on disk.
 */
package app.library.bridge;

import com.jalvirix.librarydb.bridge.BridgeException;
import com.getcapacitor.JSObject;

import kotlin.text.Charsets;
import kotlin.text.Regex;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.GZIPOutputStream;

import kotlin.KotlinNothingValueException;
import kotlin.io.FilesKt;

import org.json.JSONObject;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/** Receives the legacy export in chunks and stores it gzipped. */
public final class LegacyExportWriter {
    /**
     * Directory holding the part, temp and final files. It is created on each call if it is
     * absent.
     */
    private final File exportDir;

    public LegacyExportWriter(File dir) {
        Intrinsics.checkNotNullParameter(dir, "dir");
        this.exportDir = dir;
    }

    public final JSObject receiveChunk(JSONObject a) {
        try {
            Intrinsics.checkNotNullParameter(a, "a");
            String id = a.optString("id", "");
            // The id becomes part of file names, so it is limited to 1 to 64 letters, digits,
            // underscores or hyphens. This keeps separators and dots out of it.
            if (!ID_PATTERN.matches(id)) {
                PageArgs.Companion.fail("id must match " + ID_PATTERN.getPattern());
                throw new KotlinNothingValueException();
            }
            // A missing or null chunk counts as empty text, so a call may carry only the first or
            // last flag.
            String chunk = a.has("chunk") && !a.isNull("chunk") ? a.getString("chunk") : "";
            boolean first = a.optBoolean("first", false);
            boolean last = a.optBoolean("last", false);
            exportDir.mkdirs();
            File part = new File(exportDir, "legacy-" + id + ".json.part");
            // first overwrites any earlier part file for the same id, which restarts that export.
            // A call that is both first and last finishes in one step.
            if (first) {
                FilesKt.writeText(part, chunk, Charsets.UTF_8);
            } else if (!part.exists()) {
                PageArgs.Companion.fail("no export in progress for " + id + " (send first: true)");
                throw new KotlinNothingValueException();
            } else {
                FilesKt.appendText(part, chunk, Charsets.UTF_8);
            }
            // Intermediate chunks only report done as false. Compression waits for the chunk
            // marked last.
            if (!last) {
                JSObject put = new JSObject().put("done", false);
                Intrinsics.checkNotNullExpressionValue(put, "put(...)");
                return put;
            }
            File gz = new File(exportDir, "legacy-" + id + ".json.gz");
            File tmp = new File(exportDir, "legacy-" + id + ".json.gz.tmp");
            FileOutputStream fileOutputStream = new FileOutputStream(tmp);
            BufferedOutputStream buffered = new BufferedOutputStream(fileOutputStream, 8192);
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(buffered);
            Throwable failure = null;
            try {
                FileInputStream fileInputStream = new FileInputStream(part);
                try {
                    // Copies in 8 KiB blocks. The gzip stream is closed in finally, which writes
                    // the gzip trailer, and any copy failure is kept so that the close does not
                    // mask it.
                    ByteStreamsKt.copyTo(fileInputStream, gzipOutputStream, 8 * 1024);
                } catch (Throwable th) {
                    CloseableKt.closeFinally(fileInputStream, th);
                    throw th;
                }
                CloseableKt.closeFinally(fileInputStream, null);
            } catch (Throwable th2) {
                failure = th2;
                throw th2;
            } finally {
                CloseableKt.closeFinally(gzipOutputStream, failure);
            }
            // Publish the finished archive under its final name.
            if (gz.exists()) {
                // Removes the previous archive so the rename does not collide with an existing
                // file.
                gz.delete();
            }
            // If the rename fails, the temp file is removed and the part file stays, because the
            // exception is thrown before it is deleted.
            if (!tmp.renameTo(gz)) {
                tmp.delete();
                throw new BridgeException("DB_ERROR", "could not write " + gz.getName());
            }
            // The part file is deleted only after the archive is in place. bytes reports the
            // compressed file size.
            part.delete();
            JSObject put2 = new JSObject()
                    .put("done", true)
                    .put("path", gz.getAbsolutePath())
                    .put("bytes", gz.length());
            Intrinsics.checkNotNullExpressionValue(put2, "put(...)");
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
