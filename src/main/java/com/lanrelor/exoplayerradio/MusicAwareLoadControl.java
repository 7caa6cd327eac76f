/*
 * Adds speed-scaled start thresholds in front of a wrapped LoadControl: 250 ms of buffer for file
 * and content URIs, and 1.5 s (3 s while rebuffering) for http, https and nflow-plex URIs when the
 * music supplier returns true. shouldStartPlayback reads the URI scheme of the media item behind
 * the current period. It tries the local rule, then the streaming rule, and passes the decision to
 * the delegate when neither holds, so the wrapper can only make playback start sooner.
 */
package com.lanrelor.exoplayerradio;

import android.net.Uri;

import androidx.media3.exoplayer.LoadControl;

import androidx.media3.exoplayer.analytics.PlayerId;

import androidx.media3.exoplayer.upstream.Allocator;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Wraps another load control and changes only shouldStartPlayback. It answers true from buffered duration for local
 * files, and for listed streaming schemes when the music setting is on. Every other method
 * delegates.
 */
public final class MusicAwareLoadControl implements LoadControl {

   private final LoadControl delegate;
   /**
    * Invoked on each start check where the local rule fails; its result is cast to Boolean and
    * unboxed, so it must not return null.
    */
   private final kotlin.jvm.functions.Function0 musicSettings;
   public static final LoadControlUtils companion = new LoadControlUtils(null);

   public MusicAwareLoadControl(LoadControl delegate, kotlin.jvm.functions.Function0 music) {
      Intrinsics.checkNotNullParameter(delegate, "delegate");
      Intrinsics.checkNotNullParameter(music, "music");
      this.delegate = delegate;
      this.musicSettings = music;
   }

   public Allocator getAllocator(PlayerId playerId) {
      Intrinsics.checkNotNullParameter(playerId, "playerId");
      Allocator allocator = this.delegate.getAllocator(playerId);
      Intrinsics.checkNotNullExpressionValue(allocator, "getAllocator(...)");
      return allocator;
   }

   public boolean shouldStartPlayback(LoadControl.Parameters parameters) {
      Intrinsics.checkNotNullParameter(parameters, "parameters");
      // Stays null when the item has no local configuration or URI, which makes both rules fail
      // and defers to the delegate.
      String scheme = null;

      // Any exception during the timeline lookup, such as a period uid missing from the timeline,
      // is swallowed and leaves the scheme null.
      try {
         Timeline.Period period = parameters.timeline.getPeriodByUid(parameters.mediaPeriodId.periodUid, new Timeline.Period());
         Intrinsics.checkNotNullExpressionValue(period, "getPeriodByUid(...)");
         MediaItem.LocalConfiguration localConfig = parameters.timeline.getWindow(period.windowIndex, new Timeline.Window()).mediaItem.localConfiguration;
         if (localConfig != null) {
            Uri uri = localConfig.uri;
            if (uri != null) {
               scheme = uri.getScheme();
            }
         }
      } catch (Exception e) {
      }

      LoadControlUtils utils = companion;
      // Short-circuit order means the music supplier is called only when the local rule fails.
      if (utils.hasEnoughLocalBuffer(scheme, parameters.bufferedDurationUs, parameters.playbackSpeed) || (Boolean)this.musicSettings.invoke() && utils.hasEnoughStreamBuffer(scheme, parameters.bufferedDurationUs, parameters.playbackSpeed, parameters.rebuffering)) {
         return true;
      } else {
         return this.delegate.shouldStartPlayback(parameters);
      }
   }

   public boolean shouldContinuePreloading(PlayerId playerId, Timeline timeline, androidx.media3.exoplayer.source.MediaSource.MediaPeriodId mediaPeriodId, long positionUs) {
      Intrinsics.checkNotNullParameter(playerId, "playerId");
      Intrinsics.checkNotNullParameter(timeline, "timeline");
      Intrinsics.checkNotNullParameter(mediaPeriodId, "mediaPeriodId");
      return this.delegate.shouldContinuePreloading(playerId, timeline, mediaPeriodId, positionUs);
   }

   public long getBackBufferDurationUs(PlayerId playerId) {
      Intrinsics.checkNotNullParameter(playerId, "playerId");
      return this.delegate.getBackBufferDurationUs(playerId);
   }

   public boolean shouldContinueLoading(LoadControl.Parameters parameters) {
      Intrinsics.checkNotNullParameter(parameters, "parameters");
      return this.delegate.shouldContinueLoading(parameters);
   }

   public boolean retainBackBufferFromKeyframe(PlayerId playerId) {
      Intrinsics.checkNotNullParameter(playerId, "playerId");
      return this.delegate.retainBackBufferFromKeyframe(playerId);
   }

   public void onPrepared(PlayerId playerId) {
      Intrinsics.checkNotNullParameter(playerId, "playerId");
      this.delegate.onPrepared(playerId);
   }

   public void onTracksSelected(LoadControl.Parameters parameters, androidx.media3.exoplayer.source.TrackGroupArray trackGroups, androidx.media3.exoplayer.trackselection.ExoTrackSelection[] trackSelections) {
      Intrinsics.checkNotNullParameter(parameters, "parameters");
      Intrinsics.checkNotNullParameter(trackGroups, "trackGroups");
      Intrinsics.checkNotNullParameter(trackSelections, "trackSelections");
      this.delegate.onTracksSelected(parameters, trackGroups, trackSelections);
   }

   public void onReleased(PlayerId playerId) {
      Intrinsics.checkNotNullParameter(playerId, "playerId");
      this.delegate.onReleased(playerId);
   }

   public void onStopped(PlayerId playerId) {
      Intrinsics.checkNotNullParameter(playerId, "playerId");
      this.delegate.onStopped(playerId);
   }

   public static final class LoadControlUtils {

      private LoadControlUtils() {
      }

      public LoadControlUtils(DefaultConstructorMarker marker) {
         this();
      }

      /**
       * Example: at speed 2.0 a local file needs 500,000 µs buffered. The abs ≤ MAX_VALUE test
       * rejects infinite and NaN speeds, and speed > 0 rejects zero and negative ones.
       */
      public final boolean hasEnoughLocalBuffer(String scheme, long bufferedDurationUs, float speed) {
         return (Intrinsics.areEqual(scheme, "file") || Intrinsics.areEqual(scheme, "content")) && Math.abs(speed) <= Float.MAX_VALUE && speed > 0.0F && bufferedDurationUs >= 250000 * speed;
      }

      /**
       * The scheme must equal one of three exact lowercase strings, and a null scheme never
       * matches. Example at speed 1.0: 3,000,000 µs while rebuffering, otherwise 1,500,000 µs.
       */
      public final boolean hasEnoughStreamBuffer(String scheme, long bufferedDurationUs, float speed, boolean rebuffering) {
         return kotlin.collections.CollectionsKt.contains(kotlin.collections.CollectionsKt.listOf(new String[]{"http", "https", "nflow-plex"}), scheme) && Math.abs(speed) <= Float.MAX_VALUE && speed > 0.0F && bufferedDurationUs >= (rebuffering ? 3000000 : 1500000) * speed;
      }
   }
}
