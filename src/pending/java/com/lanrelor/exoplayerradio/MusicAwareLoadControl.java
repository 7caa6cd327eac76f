package com.lanrelor.exoplayerradio;

import android.net.Uri;

import androidx.media3.exoplayer.w2_2;

import c1.j4_2;

import q1.b_2;

import u0.b0_2;
import u0.j3_2;

import v8.DefaultConstructorMarker;
import v8.Intrinsics;

/**
 * Wraps another load control and changes only b. It answers true from buffered duration for local
 * files, and for listed streaming schemes when the music setting is on. Every other method
 * delegates.
 */
public final class MusicAwareLoadControl implements w2_2 {

   private final w2_2 delegate;
   private final u8.a_2 musicSettings;
   public static final LoadControlUtils companion = new LoadControlUtils(null);

   public MusicAwareLoadControl(w2_2 delegate, u8.a_2 music) {
      Intrinsics.g(delegate, "delegate");
      Intrinsics.g(music, "music");
      this.delegate = delegate;
      this.musicSettings = music;
   }

   public b_2 a(j4_2 playerId) {
      Intrinsics.g(playerId, "playerId");
      b_2 allocator = this.delegate.a(playerId);
      Intrinsics.f(allocator, "getAllocator(...)");
      return allocator;
   }

   public boolean b(w2_2.a_2 parameters) {
      Intrinsics.g(parameters, "parameters");
      String scheme = null;

      // Any failure looking up the URI leaves scheme null. A null scheme matches neither check, so
      // the delegate decides.
      try {
         j3_2.b_2 period = parameters.b.n(parameters.c.a, new j3_2.b_2());
         Intrinsics.f(period, "getPeriodByUid(...)");
         b0_2.h_2 localConfig = parameters.b.t(period.c, new j3_2.d_2()).c.b;
         if (localConfig != null) {
            Uri uri = localConfig.a;
            if (uri != null) {
               scheme = uri.getScheme();
            }
         }
      } catch (Exception e) {
      }

      LoadControlUtils utils = companion;
      // The local check does not depend on the music setting, which gates only the stream check.
      if (utils.hasEnoughLocalBuffer(scheme, parameters.e, parameters.f) || (Boolean)this.musicSettings.f() && utils.hasEnoughStreamBuffer(scheme, parameters.e, parameters.f, parameters.h)) {
         return true;
      } else {
         return this.delegate.b(parameters);
      }
   }

   public boolean c(j4_2 playerId, j3_2 timeline, androidx.media3.exoplayer.source.r_2.b_2 mediaPeriodId, long positionUs) {
      Intrinsics.g(playerId, "playerId");
      Intrinsics.g(timeline, "timeline");
      Intrinsics.g(mediaPeriodId, "mediaPeriodId");
      return this.delegate.c(playerId, timeline, mediaPeriodId, positionUs);
   }

   public long d(j4_2 playerId) {
      Intrinsics.g(playerId, "playerId");
      return this.delegate.d(playerId);
   }

   public boolean e(w2_2.a_2 parameters) {
      Intrinsics.g(parameters, "parameters");
      return this.delegate.e(parameters);
   }

   public boolean f(j4_2 playerId) {
      Intrinsics.g(playerId, "playerId");
      return this.delegate.f(playerId);
   }

   public void g(j4_2 playerId) {
      Intrinsics.g(playerId, "playerId");
      this.delegate.g(playerId);
   }

   public void h(w2_2.a_2 parameters, m1.y_2 trackGroups, p1.t_2[] trackSelections) {
      Intrinsics.g(parameters, "parameters");
      Intrinsics.g(trackGroups, "trackGroups");
      Intrinsics.g(trackSelections, "trackSelections");
      this.delegate.h(parameters, trackGroups, trackSelections);
   }

   public void i(j4_2 playerId) {
      Intrinsics.g(playerId, "playerId");
      this.delegate.i(playerId);
   }

   public void j(j4_2 playerId) {
      Intrinsics.g(playerId, "playerId");
      this.delegate.j(playerId);
   }

   public static final class LoadControlUtils {

      private LoadControlUtils() {
      }

      public LoadControlUtils(DefaultConstructorMarker marker) {
         this();
      }

      /**
       * The threshold scales with speed: 250 ms at 1x, 500 ms at 2x. NaN, infinite, zero and
       * negative speeds all fail.
       */
      public final boolean hasEnoughLocalBuffer(String scheme, long bufferedDurationUs, float speed) {
         return (Intrinsics.c(scheme, "file") || Intrinsics.c(scheme, "content")) && Math.abs(speed) <= Float.MAX_VALUE && speed > 0.0F && bufferedDurationUs >= 250000 * speed;
      }

      public final boolean hasEnoughStreamBuffer(String scheme, long bufferedDurationUs, float speed, boolean rebuffering) {
         // Needs 1.5 s normally and 3 s when the rebuffering flag is set. At 1.5x speed these
         // become 2.25 s and 4.5 s.
         return g8.p_2.T(g8.p_2.n(new String[]{"http", "https", "nflow-plex"}), scheme) && Math.abs(speed) <= Float.MAX_VALUE && speed > 0.0F && bufferedDurationUs >= (rebuffering ? 3000000 : 1500000) * speed;
      }
   }
}
