package com.lanrelor.exoplayerradio;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import v8.Intrinsics;

import z0.e_2;
import z0.l_2;
import z0.u_2;

/**
 * Redirects opening to a local file when the store has one for the spec's key. Every other call
 * passes straight to upstream.
 */
public final class OfflineDataSource implements e_2 {

   private final e_2 upstream;
   private final OfflineDownloadStore store;

   public OfflineDataSource(OfflineDownloadStore store, e_2 upstream) {
      Intrinsics.g(store, "store");
      Intrinsics.g(upstream, "upstream");
      this.store = store;
      this.upstream = upstream;
   }

   public void close() throws IOException {
      this.upstream.close();
   }

   public int read(byte[] buffer, int offset, int length) throws IOException {
      Intrinsics.g(buffer, "buffer");
      return this.upstream.read(buffer, offset, length);
   }

   public void h(u_2 listener) {
      Intrinsics.g(listener, "listener");
      this.upstream.h(listener);
   }

   /**
    * Checks in order: a stored offline file, then the "nflow-offline" scheme, then anything else.
    * An "nflow-offline" URI without a stored file fails here with FileNotFoundException and never
    * reaches upstream.
    */
   public long f(l_2 spec) throws IOException {
      Intrinsics.g(spec, "spec");
      String key = spec.i;
      File file;
      if (key != null) {
         file = this.store.getOfflineFile(key);
      } else {
         file = null;
      }

      l_2 target;
      if (file != null) {
         // A copy of the spec pointing at the local file is opened in place of the original URI.
         target = spec.a().i(Uri.fromFile(file)).a();
         Intrinsics.f(target, "build(...)");
         return this.upstream.f(target);
      } else if (Intrinsics.c(spec.a.getScheme(), "nflow-offline")) {
         throw new FileNotFoundException("Offline audio unavailable");
      } else {
         target = spec;
         return this.upstream.f(target);
      }
   }

   public Uri b() {
      return this.upstream.b();
   }

   public Map k() {
      Map headers = this.upstream.k();
      Intrinsics.f(headers, "getResponseHeaders(...)");
      return headers;
   }
}
