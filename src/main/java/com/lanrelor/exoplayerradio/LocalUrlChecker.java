/*
 * Decides whether a URL points at on-device content or a loopback host, classifies a list of URIs
 * with that test, and picks a retry delay. isLocalUrl trims the input and treats a path starting
 * with a slash as local. It accepts a fixed set of local schemes, and for http or https it parses
 * the host and compares it with the loopback names. classifyUris runs isLocalUrl on each entry.
 */
package com.lanrelor.exoplayerradio;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class LocalUrlChecker {
   public static final LocalUrlChecker INSTANCE = new LocalUrlChecker();
   private static final Set LOCAL_SCHEMES;
   private static final Set LOCAL_HOSTS;

   private LocalUrlChecker() {
   }

   public final boolean isLocalUrl(String url) {
      String trimmed;
      if (url != null) {
         trimmed = StringsKt.trim((CharSequence)url).toString();
      } else {
         trimmed = null;
      }

      String value = trimmed;
      if (trimmed == null) {
         value = "";
      }

      if (value.length() == 0) {
         return false;
      } else {
         int index = StringsKt.indexOf((CharSequence)value, ':', 0, false);
         // A colon at index 0, no colon at all, or a leading slash means there is no scheme.
         if (index <= 0 || StringsKt.startsWith(value, "/", false)) {
            // A relative name such as "song.mp3" has no colon and returns false; only
            // slash-prefixed paths count as local here.
            return StringsKt.startsWith(value, "/", false);
         } else {
            String prefix = value.substring(0, index);
            Intrinsics.checkNotNullExpressionValue(prefix, "substring(...)");
            String scheme = prefix.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(scheme, "toLowerCase(...)");
            if (LOCAL_SCHEMES.contains(scheme)) {
               return true;
            } else if (!Intrinsics.areEqual(scheme, "http") && !Intrinsics.areEqual(scheme, "https")) {
               return false;
            } else {
               String host = null;

               try {
                  host = new URI(value).getHost();
               } catch (Exception e) {
                  // Unparseable URLs are treated as not local.
               }

               if (host == null) {
                  return false;
               } else {
                  String lowerHost = host.toLowerCase(Locale.ROOT);
                  Intrinsics.checkNotNullExpressionValue(lowerHost, "toLowerCase(...)");
                  // IPv6 hosts come back wrapped in brackets.
                  return LOCAL_HOSTS.contains(StringsKt.removeSuffix(StringsKt.removePrefix(lowerHost, "["), "]"));
               }
            }
         }
      }
   }

   /**
    * Returns 1 when every entry is local, including for an empty list, and returns 2 at the first
    * entry that is not.
    */
   public final int classifyUris(List uris) {
      Intrinsics.checkNotNullParameter(uris, "uris");
      if (uris != null && !uris.isEmpty()) {
         for (Object uri : uris) {
            if (!this.isLocalUrl((String)uri)) {
               return 2;
            }
         }
      }

      return 1;
   }

   /**
    * Network sources get 10 seconds once a failure is transient or past the first attempt:
    * network, non-transient, attempt 1 gives 1000 ms, and attempt 2 gives 10000 ms. Non-network
    * sources always get 1000 ms.
    */
   public final long backoffMs(boolean network, boolean transientFailure, int attempt) {
      return network && (transientFailure || attempt > 1) ? 10000L : 1000L;
   }

   static {
      LOCAL_SCHEMES = SetsKt.setOf(new String[]{"content", "file", "asset", "android.resource", "data", "rawresource"});
      LOCAL_HOSTS = SetsKt.setOf(new String[]{"127.0.0.1", "localhost", "::1"});
   }
}
