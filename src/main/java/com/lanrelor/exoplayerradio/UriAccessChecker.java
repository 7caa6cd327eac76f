/*
 * Decides whether a URI may be opened: content URIs always pass, file URIs pass when their path is
 * under an allowed directory or under no protected one, and every other scheme is refused.
 * PathUtils supplies three helpers. One is the directory test, which matches whole path segments.
 * Another expands directory lists with their canonical forms, and the third strips a leading path
 * segment equal to a token.
 */
package com.lanrelor.exoplayerradio;

import kotlin.text.Charsets;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class UriAccessChecker {

   private final List protectedDirs;
   private final List allowedDirs;
   public static final PathUtils companion = new PathUtils(null);

   public UriAccessChecker(List protectedDirs, List allowedDirs) {
      Intrinsics.checkNotNullParameter(protectedDirs, "protectedDirs");
      Intrinsics.checkNotNullParameter(allowedDirs, "allowedDirs");
      this.protectedDirs = protectedDirs;
      this.allowedDirs = allowedDirs;
   }

   public final boolean isAccessAllowed(String uri, String path) {
      Intrinsics.checkNotNullParameter(uri, "uri");
      // The scheme is the text before the first ':', lowercased, so FILE:/x counts as file; a URI
      // with no ':' gives an empty scheme and is refused.
      String scheme = kotlin.text.StringsKt.substringBefore(uri, ':', "").toLowerCase(Locale.ROOT);
      if (Intrinsics.areEqual(scheme, "content")) {
         return true;
      } else if (Intrinsics.areEqual(scheme, "file")) {
         // Paths are matched as plain text and nothing here resolves '..' or symlinks, so the
         // directory lists and the path must be in the same form.
         if (path == null) {
            return false;
         }

         // Allowed directories win over protected ones.
         List allowed = this.allowedDirs;
         if (!allowed.isEmpty()) {
            for (Object dir : allowed) {
               if (PathUtils.matchesPath(companion, path, (String) dir)) {
                  return true;
               }
            }
         }

         List protectedList = this.protectedDirs;
         if (!protectedList.isEmpty()) {
            for (Object dir : protectedList) {
               if (PathUtils.matchesPath(companion, path, (String) dir)) {
                  return false;
               }
            }
         }

         // A path under neither list is allowed, including when both lists are empty.
         return true;
      } else {
         return false;
      }
   }

   public static final class PathUtils {

      private PathUtils() {
      }

      public PathUtils(DefaultConstructorMarker marker) {
         this();
      }

      public static boolean matchesPath(PathUtils utils, String path, String dir) {
         return utils.isPathUnder(path, dir);
      }

      /**
       * Trailing slashes are trimmed, and a match needs equality or a following '/', so /data
       * matches /data and /data/x but not /database. A dir of "/" trims to empty and then matches
       * every absolute path, while an empty dir matches nothing.
       */
      private final boolean isPathUnder(String path, String dir) {
         if (dir.length() == 0) {
            return false;
         } else {
            String trimmed = kotlin.text.StringsKt.trimEnd(dir, '/');
            return Intrinsics.areEqual(path, trimmed) ? true : kotlin.text.StringsKt.startsWith(path, trimmed + "/", false);
         }
      }

      /**
       * Each input yields itself and its canonical path, with duplicates removed in first-seen
       * order; if canonicalization throws, the original stands alone. Holding both forms lets a
       * path given either way match the list.
       */
      public final List canonicalizePaths(List paths) {
         Intrinsics.checkNotNullParameter(paths, "paths");
         ArrayList result = new ArrayList();

         for (Object item : paths) {
            String path = (String) item;
            String canonicalPath;
            try {
               canonicalPath = (new File(path)).getCanonicalPath();
            } catch (Exception e) {
               canonicalPath = path;
            }

            kotlin.collections.CollectionsKt.addAll(result, kotlin.collections.CollectionsKt.listOf(new String[]{path, canonicalPath}));
         }

         return kotlin.collections.CollectionsKt.distinct(result);
      }

      /**
       * Needs a leading '/', a non-empty first segment and a later '/', and the first segment must
       * equal token byte for byte. MessageDigest.isEqual does that comparison with timing that
       * doesn't depend on where the bytes differ. Example: /abc/x/y with token abc gives /x/y,
       * while /abc, //x or /abd/x give null.
       */
      public final String extractPathAfterToken(String path, String token) {
         Intrinsics.checkNotNullParameter(token, "token");
         if (path == null) {
            return null;
         } else if (!kotlin.text.StringsKt.startsWith(path, "/", false)) {
            return null;
         } else {
            String rest = path.substring(1);
            Intrinsics.checkNotNullExpressionValue(rest, "substring(...)");
            int slash = kotlin.text.StringsKt.indexOf((CharSequence)rest, '/', 0, false);
            if (slash <= 0) {
               return null;
            } else {
               String candidate = rest.substring(0, slash);
               Intrinsics.checkNotNullExpressionValue(candidate, "substring(...)");
               byte[] candidateBytes = candidate.getBytes(Charsets.UTF_8);
               Intrinsics.checkNotNullExpressionValue(candidateBytes, "getBytes(...)");
               byte[] tokenBytes = token.getBytes(Charsets.UTF_8);
               Intrinsics.checkNotNullExpressionValue(tokenBytes, "getBytes(...)");
               if (!MessageDigest.isEqual(candidateBytes, tokenBytes)) {
                  return null;
               } else {
                  rest = rest.substring(slash);
                  Intrinsics.checkNotNullExpressionValue(rest, "substring(...)");
                  return rest;
               }
            }
         }
      }
   }
}
