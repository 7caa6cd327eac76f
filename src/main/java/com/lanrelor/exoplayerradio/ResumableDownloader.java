/*
 * Downloads a URL into a file over OkHttp, resuming a partial file with a Range request guarded by
 * If-Range. It checks the response status, content type and encoding, and compares Content-Range
 * with the bytes already on disk. While copying it enforces a byte budget and a free-space floor,
 * and at the end it sniffs the file head to reject text-like content. The active callback is
 * polled to pause; onCall receives the live Call and is cleared with null at the end; progress
 * receives (downloaded, total, validator).
 */
package com.lanrelor.exoplayerradio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ResumableDownloader {
   private final OkHttpClient client;

   public ResumableDownloader(OkHttpClient client) {
      Intrinsics.checkNotNullParameter(client, "client");
      this.client = client;
   }

   /**
    * Returns the final file length. Failures are thrown as OfflineFailure with a reason code:
    * auth, missing, range, busy, server, http, empty, format, space, paused or incomplete. The
    * two-argument form with true is used for range, busy, server and incomplete.
    */
   public final long download(String url, File file, String validator, Function0<Long> allowedBytes, Function0<Boolean> active, Function1<Call, kotlin.Unit> onCall, Function3<Long, Long, String, kotlin.Unit> progress) throws IOException {
      Intrinsics.checkNotNullParameter(url, "url");
      Intrinsics.checkNotNullParameter(file, "file");
      Intrinsics.checkNotNullParameter(validator, "validator");
      Intrinsics.checkNotNullParameter(allowedBytes, "allowedBytes");
      Intrinsics.checkNotNullParameter(active, "active");
      Intrinsics.checkNotNullParameter(onCall, "onCall");
      Intrinsics.checkNotNullParameter(progress, "progress");
      long length = file.length();
      // A partial file without a validator cannot be resumed safely.
      if (length > 0L && StringsKt.isBlank(validator)) {
         file.delete();
         length = 0L;
      }

      // Checked before the request is built, so a paused job makes no network call.
      if (!((Boolean)active.invoke())) {
         throw new OfflineFailure("paused", false, 2, null);
      }

      Request.Builder request = (new Request.Builder()).url(url).header("Accept-Encoding", "identity");
      if (length > 0L) {
         // If the resource no longer matches validator, If-Range makes the server answer 200 with
         // the full body, and the non-206 branch below restarts from zero.
         request.header("Range", "bytes=" + length + "-").header("If-Range", validator);
      }

      Call call = this.client.newCall(request.build());
      // Handing out the Call lets the caller cancel a blocking execute or read; the finally block
      // resets it with null.
      onCall.invoke(call);

      try {
         try (Response response = call.execute()) {
            int code = response.code();
            if (code == 401 || code == 403) {
               throw new OfflineFailure("auth", false, 2, null);
            }

            if (code == 404 || code == 410) {
               throw new OfflineFailure("missing", false, 2, null);
            }

            // 416 means the stored offset lies beyond the resource, so the partial file is
            // discarded before failing.
            if (code == 416) {
               file.delete();
               throw new OfflineFailure("range", true);
            }

            if (code == 429) {
               throw new OfflineFailure("busy", true);
            }

            if (500 <= code && code < 600) {
               throw new OfflineFailure("server", true);
            }

            if (!CollectionsKt.listOf(new Integer[]{200, 206}).contains(response.code())) {
               throw new OfflineFailure("http", false, 2, null);
            }

            ResponseBody body = response.body();
            if (body == null) {
               throw new OfflineFailure("empty", false, 2, null);
            }

            String contentType = response.header("Content-Type", "");
            Intrinsics.checkNotNull(contentType);
            String lowerType = contentType.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerType, "toLowerCase(...)");
            // Text, JSON, XML or playlist content types mean the body is not raw audio bytes.
            if (StringsKt.contains((CharSequence)lowerType, "text/", false) || StringsKt.contains((CharSequence)lowerType, "json", false) || StringsKt.contains((CharSequence)lowerType, "xml", false) || StringsKt.contains((CharSequence)lowerType, "mpegurl", false)) {
               throw new OfflineFailure("format", false, 2, null);
            }

            // A missing Content-Encoding defaults to identity; any other encoding would break byte
            // offsets, which must match the stored file for resuming.
            if (!Intrinsics.areEqual(response.header("Content-Encoding", "identity"), "identity")) {
               throw new OfflineFailure("format", false, 2, null);
            }

            // Weak ETags cannot be used for If-Range, so fall back to Last-Modified.
            String remoteValidator = response.header("ETag", null);
            if (remoteValidator != null && StringsKt.startsWith(remoteValidator, "W/", false)) {
               remoteValidator = null;
            }

            if (remoteValidator == null) {
               remoteValidator = response.header("Last-Modified", null);
               if (remoteValidator == null) {
                  // When neither header exists the empty validator goes to progress; if the caller
                  // passes it back, the blank check at the top discards the partial file next
                  // time.
                  remoteValidator = "";
               }
            }

            long total;
            if (response.code() == 206) {
               // Example: with 1000 bytes on disk, a valid reply is "bytes 1000-4999/5000", since
               // start equals length, end+1 equals total and the body holds 4000 bytes. Any
               // mismatch, or a changed validator on resume, deletes the file.
               Regex rangePattern = new Regex("bytes (\\d+)-(\\d+)/(\\d+)");
               String contentRange = response.header("Content-Range", "");
               Intrinsics.checkNotNull(contentRange);
               MatchResult match = rangePattern.matchEntire((CharSequence)contentRange);
               if (match == null) {
                  throw new OfflineFailure("range", false, 2, null);
               }

               long start = Long.parseLong((String)match.getGroupValues().get(1));
               long end = Long.parseLong((String)match.getGroupValues().get(2));
               total = Long.parseLong((String)match.getGroupValues().get(3));
               if (start != length || end < start || end + 1L != total || body.contentLength() >= 0L && body.contentLength() != end - start + 1L || length > 0L && !Intrinsics.areEqual(remoteValidator, validator)) {
                  file.delete();
                  throw new OfflineFailure("range", true);
               }
            } else {
               // A 200 response carries the whole resource, so writing restarts at zero; total is
               // -1 when the length is unknown.
               total = body.contentLength();
               length = 0L;
            }

            // The budget is checked up front against the advertised total and the resume offset,
            // and again for each chunk below.
            if (total > ((Number)allowedBytes.invoke()).longValue() || length >= ((Number)allowedBytes.invoke()).longValue()) {
               throw new OfflineFailure("space", false, 2, null);
            }

            progress.invoke(length, total, remoteValidator);

            try (InputStream input = body.byteStream()) {
               if (!((Boolean)active.invoke())) {
                  throw new OfflineFailure("paused", false, 2, null);
               }

               // Appends when resuming, otherwise truncates the file.
               try (FileOutputStream output = new FileOutputStream(file, length > 0L)) {
                  byte[] buffer = new byte[65536];
                  long last = System.nanoTime();

                  // active is polled before and after each blocking read, so a pause stops without
                  // writing the chunk just read.
                  while (true) {
                     if (!((Boolean)active.invoke())) {
                        throw new OfflineFailure("paused", false, 2, null);
                     }

                     int read = input.read(buffer);
                     if (read < 0) {
                        break;
                     }

                     if (!((Boolean)active.invoke())) {
                        throw new OfflineFailure("paused", false, 2, null);
                     }

                     length += (long)read;
                     File parentFile = file.getParentFile();
                     if (length > ((Number)allowedBytes.invoke()).longValue()) {
                        throw new OfflineFailure("space", false, 2, null);
                     }

                     Intrinsics.checkNotNull(parentFile);
                     // Keep at least 64 MiB free on the target volume.
                     if (parentFile.getUsableSpace() < 67108864L) {
                        throw new OfflineFailure("space", false, 2, null);
                     }

                     output.write(buffer, 0, read);
                     long now = System.nanoTime();
                     // Progress is reported at most once every 500 ms.
                     if (now - last >= 500000000L) {
                        progress.invoke(length, total, remoteValidator);
                        last = now;
                     }
                  }

                  // Syncing forces the bytes to storage, so the file length read on the next
                  // resume matches what was written.
                  output.getFD().sync();
               }
            }

            if (!((Boolean)active.invoke())) {
               throw new OfflineFailure("paused", false, 2, null);
            }

            // An empty result, or a length that differs from a known total, counts as incomplete;
            // with an unknown total of -1, any non-empty length passes.
            if (length == 0L || total >= 0L && length != total) {
               throw new OfflineFailure("incomplete", true);
            }

            // Reject files that turn out to be an error page, JSON or a playlist.
            String head;
            try (FileInputStream check = new FileInputStream(file)) {
               byte[] headBytes = new byte[64];
               int read = check.read(headBytes);
               head = StringsKt.trim((CharSequence) new String(headBytes, 0, RangesKt.coerceAtLeast(read, 0), Charsets.UTF_8)).toString();
            }

            // A leading '<', '{', '[' or '#EXTM3U' after trimming marks markup, JSON or an M3U
            // playlist, so the file is deleted.
            if (StringsKt.startsWith(head, "<", false) || StringsKt.startsWith(head, "{", false) || StringsKt.startsWith(head, "[", false) || StringsKt.startsWith(head, "#EXTM3U", false)) {
               file.delete();
               throw new OfflineFailure("format", false, 2, null);
            }

            // The final report passes the actual length as the total, which also covers an unknown
            // advertised total.
            progress.invoke(length, length, remoteValidator);
         }

         return length;
      } finally {
         onCall.invoke(null);
      }
   }
}
