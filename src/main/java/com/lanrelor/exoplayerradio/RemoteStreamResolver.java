/*
 * Turns requested track ids into direct download requests for tracks stored on media servers.
 * resolveRequests removes duplicate ids, looks each one up in the supplied row map, and checks the
 * id prefix and the row's remote origin. It then asks RemoteSource for a stream URL, which
 * resolveStreamUrl rewrites into the provider's original-file download URL. Each success becomes a
 * Request carrying the URL and a JSON item with an inferred extension and track metadata. Each
 * miss becomes a Failure with a short reason code, which toFailureJson can serialize.
 */
package com.lanrelor.exoplayerradio;

import com.jalvirix.librarydb.db.TrackEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import remote.RemoteSource;

public final class RemoteStreamResolver {
   public static final RemoteStreamResolver INSTANCE = new RemoteStreamResolver();
   /**
    * Provider names accepted as the second colon-separated field of a track id, and the switch
    * keys in resolveStreamUrl.
    */
   private static final List REMOTE_PROVIDERS;
   /**
    * Extensions that inferExtension accepts; any other candidate leads to the fallback "audio".
    */
   private static final Set AUDIO_EXTENSIONS;

   private RemoteStreamResolver() {
   }

   /**
    * Example: container null, codec "FLAC ", URL .../file.mp3?x=1 gives the candidates ["flac",
    * "mp3"] once the null is dropped and the others are lowercased and trimmed, so "flac" is
    * returned. With no dot in the last path segment, the URL candidate is "", which never matches.
    */
   private final String inferExtension(TrackEntity track, String streamUrl) {
      String withoutQuery = StringsKt.substringBefore(streamUrl, '?', streamUrl);
      String lastSegment = StringsKt.substringAfterLast(withoutQuery, '/', withoutQuery);
      String urlExtension = StringsKt.substringAfterLast(lastSegment, '.', "");
      Iterable candidates = CollectionsKt.listOfNotNull(new String[]{track.getContainer(), track.getCodec(), urlExtension});
      List normalized = new ArrayList(CollectionsKt.collectionSizeOrDefault(candidates, 10));

      for (String candidate : (Iterable<String>) candidates) {
         String lower = candidate.toLowerCase(Locale.ROOT);
         Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");
         normalized.add(StringsKt.trim((CharSequence) lower).toString());
      }

      // First known audio extension wins: container, then codec, then the URL's file name.
      for (Object candidate : normalized) {
         if (AUDIO_EXTENSIONS.contains(candidate)) {
            return (String) candidate;
         }
      }

      return "audio";
   }

   /**
    * Builds the metadata object stored in each request item. The title falls back to the raw title
    * when the display title is empty, while artist and album fall back only when their display
    * value is null.
    */
   private final JSONObject buildMetadata(TrackEntity track, String providerType) throws JSONException {
      JSONObject obj = new JSONObject();
      Object value = track.getDisplayTitle();
      putIfPresent(obj, "title", ((CharSequence)value).length() == 0 ? track.getTitle() : value);
      value = track.getDisplayArtist();
      if (value == null) {
         value = track.getArtist();
      }

      putIfPresent(obj, "artist", value);
      putIfPresent(obj, "albumArtist", track.getAlbumArtist());
      value = track.getDisplayAlbum();
      if (value == null) {
         value = track.getAlbum();
      }

      putIfPresent(obj, "album", value);
      putIfPresent(obj, "albumId", track.getRemoteAlbumId());
      putIfPresent(obj, "genre", track.getGenre());
      putIfPresent(obj, "year", track.getYear());
      putIfPresent(obj, "trackNo", track.getTrackNo());
      putIfPresent(obj, "discNo", track.getDiscNo());
      putIfPresent(obj, "duration_ms", track.getDurationMs());
      putIfPresent(obj, "remoteProvider", providerType);
      putIfPresent(obj, "remoteServerId", track.getServerId());
      putIfPresent(obj, "remoteId", track.getRemoteId());
      putIfPresent(obj, "container", track.getContainer());
      putIfPresent(obj, "codec", track.getCodec());
      putIfPresent(obj, "bitrate", track.getBitrate());
      putIfPresent(obj, "sampleRate", track.getSampleRate());
      putIfPresent(obj, "bitDepth", track.getBitDepth());
      putIfPresent(obj, "lossless", track.getLossless());
      putIfPresent(obj, "channels", track.getChannels());
      putIfPresent(obj, "replayGainTrackDb", track.getRgTrackGain());
      putIfPresent(obj, "replayGainAlbumDb", track.getRgAlbumGain());
      putIfPresent(obj, "replayGainTrackPeak", track.getRgTrackPeak());
      putIfPresent(obj, "replayGainAlbumPeak", track.getRgAlbumPeak());
      return obj;
   }

   /**
    * Leaves out null values and empty strings, so absent fields are missing from the JSON rather
    * than written as empty.
    */
   private static final void putIfPresent(JSONObject json, String key, Object value) throws JSONException {
      if (value != null && !(value instanceof String && ((CharSequence)value).length() == 0)) {
         json.put(key, value);
      }

   }

   /**
    * Returns null when the URL does not parse, the provider is unknown, or the path lacks the
    * shape that provider needs; resolveRequests records null as a "source" failure.
    */
   public final String resolveStreamUrl(String provider, String streamUrl, String remoteId) {
      Intrinsics.checkNotNullParameter(provider, "provider");
      Intrinsics.checkNotNullParameter(streamUrl, "streamUrl");
      HttpUrl base = HttpUrl.Companion.parse(streamUrl);
      if (base == null) {
         return null;
      }

      switch (provider) {
         case "plex":
            // Plex: only part URLs under /library/parts/ are accepted, and download=1 is set on
            // the same URL, replacing any existing download value.
            if (!StringsKt.contains((CharSequence) base.encodedPath(), "/library/parts/", false)) {
               return null;
            }

            return base.newBuilder().setQueryParameter("download", "1").build().toString();
         case "jellyfin":
         case "emby": {
            String path = base.encodedPath();
            String lowerPath = path.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerPath, "toLowerCase(...)");
            int audioIndex = StringsKt.indexOf((CharSequence) lowerPath, "/audio/", 0, false);
            if (audioIndex >= 0 && remoteId != null && remoteId.length() != 0) {
               String authName = Intrinsics.areEqual(provider, "jellyfin") ? "ApiKey" : "api_key";
               // The key is read under either spelling; without one no download URL can be built
               // and null is returned.
               String apiKey = base.queryParameter("ApiKey");
               if (apiKey == null) {
                  apiKey = base.queryParameter("api_key");
                  if (apiKey == null) {
                     return null;
                  }
               }

               String prefix = path.substring(0, audioIndex);
               Intrinsics.checkNotNullExpressionValue(prefix, "substring(...)");
               return (new HttpUrl.Builder()).scheme(base.scheme()).host(base.host()).port(base.port()).encodedPath(prefix.length() == 0 ? "/" : prefix).addPathSegment("Items").addPathSegment(remoteId).addPathSegment("Download").addQueryParameter(authName, apiKey).build().toString();
            }

            return null;
         }
         case "subsonic":
         case "navidrome": {
            String path = base.encodedPath();
            // Subsonic/Navidrome: the path must end in /stream or /stream.view. That suffix is
            // swapped for /download, keeping .view when present, so /rest/stream.view becomes
            // /rest/download.view. Other query parameters stay.
            MatchResult match = new Regex("/stream(\\.view)?$", RegexOption.IGNORE_CASE).find((CharSequence) path, 0);
            if (match == null) {
               return null;
            }

            String prefix = path.substring(0, match.getRange().getFirst());
            Intrinsics.checkNotNullExpressionValue(prefix, "substring(...)");
            HttpUrl.Builder builder = base.newBuilder().encodedPath(prefix + "/download" + match.getGroupValues().get(1));

            // Transcoding options have no meaning for the original file.
            for (String name : (List<String>) CollectionsKt.listOf(new String[]{"format", "maxBitRate", "timeOffset", "estimateContentLength"})) {
               builder.removeAllQueryParameters(name);
            }

            return builder.build().toString();
         }
         default:
            return null;
      }
   }

   /**
    * Accepts ids of the form remote:<provider>:...; e.g. "remote:plex:123" gives "plex", while
    * "remote:other:1" or "local:5" give null.
    */
   public final String parseRemoteProvider(String trackId) {
      Intrinsics.checkNotNullParameter(trackId, "trackId");
      if (!StringsKt.startsWith(trackId, "remote:", false)) {
         return null;
      } else {
         String provider = (String)CollectionsKt.getOrNull(StringsKt.split((CharSequence)trackId, new char[]{':'}, false, 0), 1);
         return provider != null && REMOTE_PROVIDERS.contains(provider) ? provider : null;
      }
   }

   /**
    * Serializes each Failure as an object with id and reason, in list order.
    */
   public final JSONArray toFailureJson(List list) throws JSONException {
      Intrinsics.checkNotNullParameter(list, "list");
      JSONArray array = new JSONArray();

      for (Failure failure : (List<Failure>) list) {
         array.put((new JSONObject()).put("id", failure.getId()).put("reason", failure.getReason()));
      }

      return array;
   }

   /**
    * Checks run in this order for each id: a missing row gives not_found; an unrecognized prefix,
    * a non-remote origin or an empty remoteId gives unsupported; a null or throwing streamUrlFor
    * gives server_not_ready; an unrewritable URL gives source. A duplicate id is handled once.
    */
   public final Pair resolveRequests(List ids, Map rows, RemoteSource remote) throws JSONException {
      Intrinsics.checkNotNullParameter(ids, "ids");
      Intrinsics.checkNotNullParameter(rows, "rows");
      Intrinsics.checkNotNullParameter(remote, "remote");
      List requests = new ArrayList();
      List failures = new ArrayList();

      for (String trackId : (List<String>) CollectionsKt.distinct(ids)) {
         TrackEntity track = (TrackEntity)rows.get(trackId);
         String provider = this.parseRemoteProvider(trackId);
         if (track == null) {
            failures.add(new Failure(trackId, "not_found"));
            continue;
         }

         if (provider != null && Intrinsics.areEqual(track.getOrigin(), "remote")) {
            String remoteId = track.getRemoteId();
            if (remoteId != null && remoteId.length() != 0) {
               String streamUrl = null;
               try {
                  streamUrl = remote.streamUrlFor(track);
               } catch (Exception e) {
                  // An unreachable server is reported as "server_not_ready" below.
               }

               if (streamUrl == null) {
                  failures.add(new Failure(trackId, "server_not_ready"));
                  continue;
               }

               String downloadUrl = this.resolveStreamUrl(provider, streamUrl, track.getRemoteId());
               if (downloadUrl == null) {
                  failures.add(new Failure(trackId, "source"));
                  continue;
               }

               // The extension is inferred from the rewritten download URL, so for Jellyfin/Emby,
               // whose download path ends in "Download" with no dot, only container and codec can
               // match.
               JSONObject obj = (new JSONObject()).put("id", trackId).put("extension", this.inferExtension(track, downloadUrl)).put("metadata", this.buildMetadata(track, provider));
               Intrinsics.checkNotNullExpressionValue(obj, "put(...)");
               requests.add(new Request(trackId, downloadUrl, obj));
               continue;
            }
         }

         failures.add(new Failure(trackId, "unsupported"));
      }

      return TuplesKt.to(requests, failures);
   }

   static {
      REMOTE_PROVIDERS = CollectionsKt.listOf(new String[]{"plex", "jellyfin", "emby", "subsonic", "navidrome"});
      AUDIO_EXTENSIONS = SetsKt.setOf(new String[]{"mp3", "m4a", "mp4", "aac", "flac", "alac", "wav", "ogg", "opus", "wma", "dsf", "dff", "webm", "aiff", "aif"});
   }

   /**
    * Pairs a track id with its download URL and the JSON item holding id, extension and metadata;
    * equality and hashing cover all three fields.
    */
   public static final class Request {
      private final String id;
      private final String url;
      private final JSONObject item;

      public Request(String id, String url, JSONObject item) {
         Intrinsics.checkNotNullParameter(id, "id");
         Intrinsics.checkNotNullParameter(url, "url");
         Intrinsics.checkNotNullParameter(item, "item");
         this.id = id;
         this.url = url;
         this.item = item;
      }

      public final String getId() {
         return this.id;
      }

      public final JSONObject getItem() {
         return this.item;
      }

      public final String getUrl() {
         return this.url;
      }

      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof Request)) {
            return false;
         } else {
            Request request = (Request)other;
            if (!Intrinsics.areEqual(this.id, request.id)) {
               return false;
            } else if (!Intrinsics.areEqual(this.url, request.url)) {
               return false;
            } else {
               return Intrinsics.areEqual(this.item, request.item);
            }
         }
      }

      @Override
      public int hashCode() {
         int idHash = this.id.hashCode();
         int urlHash = this.url.hashCode();
         return (idHash * 31 + urlHash) * 31 + this.item.hashCode();
      }

      @Override
      public String toString() {
         return "Request(id=" + this.id + ", url=" + this.url + ", item=" + this.item + ")";
      }
   }

   /**
    * Pairs a track id with a reason code; resolveRequests produces not_found, unsupported,
    * server_not_ready or source.
    */
   public static final class Failure {
      private final String id;
      private final String reason;

      public Failure(String id, String reason) {
         Intrinsics.checkNotNullParameter(id, "id");
         Intrinsics.checkNotNullParameter(reason, "reason");
         this.id = id;
         this.reason = reason;
      }

      public final String getId() {
         return this.id;
      }

      public final String getReason() {
         return this.reason;
      }
   }
}
