/*
 * Checks whether a byte buffer looks like DSD audio by delegating to the container parser, and
 * maps a supported DSD sample rate for mono or stereo input to the PCM rate used for output.
 */
package com.lanrelor.exoplayerradio;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

import app.dsd.DsdContainer;

public final class DsdSupport {
   public static final DsdSupport INSTANCE = new DsdSupport();

   private DsdSupport() {
   }

   public final boolean isDsd(byte[] bytes) {
      Intrinsics.checkNotNullParameter(bytes, "bytes");
      return DsdContainer.parser.looksLikeDsd(bytes);
   }

   /**
    * Channel counts other than 1 or 2 are rejected before the rate is checked; rates in the 352800
    * family map to 176400 and those in the 384000 family to 192000, e.g. 705600 gives 176400.
    */
   public final int toPcmRate(int sampleRate, int channels) throws IOException {
      if (1 > channels || channels >= 3) {
         throw new IOException("DSD: only mono/stereo is supported");
      } else {
         int pcmRate;
         switch (sampleRate) {
            case 352800:
            case 705600:
            case 1411200:
               pcmRate = 176400;
               break;
            case 384000:
            case 768000:
            case 1536000:
               pcmRate = 192000;
               break;
            default:
               throw new IOException("DSD: unsupported sample rate");
         }

         return pcmRate;
      }
   }
}
