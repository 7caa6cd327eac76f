/*
 * Redirects an open to a downloaded file when the store has a playable file for the request's
 * cache key; otherwise it passes the request to the upstream source. Open fails for nflow-offline
 * URIs when the store has no file, so those can only be served from the store. Reads, close,
 * listeners, URI and headers all go straight to upstream, which holds whatever open chose.
 */
package com.lanrelor.exoplayerradio;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

public final class OfflineDataSource implements DataSource {

   private final DataSource upstream;
   private final OfflineDownloadStore store;

   public OfflineDataSource(OfflineDownloadStore store, DataSource upstream) {
      Intrinsics.checkNotNullParameter(store, "store");
      Intrinsics.checkNotNullParameter(upstream, "upstream");
      this.store = store;
      this.upstream = upstream;
   }

   public void close() throws IOException {
      this.upstream.close();
   }

   public int read(byte[] buffer, int offset, int length) throws IOException {
      Intrinsics.checkNotNullParameter(buffer, "buffer");
      return this.upstream.read(buffer, offset, length);
   }

   public void addTransferListener(TransferListener listener) {
      Intrinsics.checkNotNullParameter(listener, "listener");
      this.upstream.addTransferListener(listener);
   }

   /**
    * A request without a key skips the store lookup. On redirect, buildUpon keeps position, length
    * and the other request fields and swaps only the URI, so partial reads of the local file match
    * the original request.
    */
   public long open(DataSpec spec) throws IOException {
      Intrinsics.checkNotNullParameter(spec, "spec");
      String key = spec.key;
      File file;
      if (key != null) {
         file = this.store.getPlayableFile(key);
      } else {
         file = null;
      }

      DataSpec target;
      if (file != null) {
         target = spec.buildUpon().setUri(Uri.fromFile(file)).build();
         Intrinsics.checkNotNullExpressionValue(target, "build(...)");
         return this.upstream.open(target);
      } else if (Intrinsics.areEqual(spec.uri.getScheme(), "nflow-offline")) {
         throw new FileNotFoundException("Offline audio unavailable");
      } else {
         target = spec;
         return this.upstream.open(target);
      }
   }

   public Uri getUri() {
      return this.upstream.getUri();
   }

   public Map getResponseHeaders() {
      Map headers = this.upstream.getResponseHeaders();
      Intrinsics.checkNotNullExpressionValue(headers, "getResponseHeaders(...)");
      return headers;
   }
}
