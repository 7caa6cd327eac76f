package com.lanrelor.exoplayerradio;

import d9.d_2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import u0.x_2;

import u1.l0_2;
import u1.m0_2;
import u1.n0_2;
import u1.q_2;
import u1.r_2;
import u1.s_2;
import u1.t0_2;

import v8.DefaultConstructorMarker;
import v8.Intrinsics;

import x0.f0_2;

/**
 * Reads a 44-byte "FDoP" header followed by raw frames of 3 bytes per channel. The frames are
 * emitted in chunks of up to 2048 frames.
 */
public final class DopExtractor implements q_2 {

   public static final DopHeaderWriter companion = new DopHeaderWriter((DefaultConstructorMarker)null);
   /**
    * These defaults (2 channels × 3 bytes, 176400) are replaced as soon as a header is parsed.
    */
   private int bytesPerFrame = 6;
   private long totalFrames;
   private long framesWritten;
   private t0_2 track;
   private s_2 output;
   private int sampleRate = 176400;
   private boolean headerParsed;

   public void a(long position, long timeUs) {
      // Converts a byte position to a frame index by skipping the 44-byte header. Positions inside
      // the header map to frame 0.
      this.framesWritten = a9.d_2.d(position - 44L, 0L) / (long)this.bytesPerFrame;
   }

   public void b(s_2 output) {
      Intrinsics.g(output, "output");
      this.output = output;
   }

   public int d(r_2 input, l0_2 seekPosition) throws IOException {
      Intrinsics.g(input, "input");
      Intrinsics.g(seekPosition, "seekPosition");
      // The header is re-read every time reading restarts at byte 0. The track, format and seek
      // map are set up only the first time.
      if (input.getPosition() == 0L) {
         byte[] header = new byte[44];
         input.readFully(header, 0, 44);
         ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
         // Header layout: magic at 0, version 1 at 4, stream id at 8, channels at 16, rate at 24,
         // data size at 40 read as unsigned 32-bit.
         int channelCount = buffer.getInt(16);
         this.sampleRate = buffer.getInt(24);
         this.bytesPerFrame = channelCount * 3;
         long dataSize = (long)buffer.getInt(40) & 4294967295L;
         // Rejects the stream unless there are exactly 2 channels, the rate is one of the six
         // listed, and the data size is a whole number of frames.
         if (!Intrinsics.c(new String(header, 0, 4, d_2.f), "FDoP") || buffer.getInt(4) != 1 || channelCount != 2 || !g8.s0_2.h(new Integer[]{Integer.valueOf(176400), Integer.valueOf(352800), Integer.valueOf(705600), Integer.valueOf(192000), Integer.valueOf(384000), Integer.valueOf(768000)}).contains(this.sampleRate) || dataSize % (long)this.bytesPerFrame != 0L) {
            throw new IOException("Invalid DoP transport");
         }

         this.totalFrames = dataSize / (long)this.bytesPerFrame;
         this.framesWritten = 0L;
         if (!this.headerParsed) {
            s_2 extractorOutput = this.output;
            if (extractorOutput == null) {
               Intrinsics.q("output");
               extractorOutput = null;
            }

            this.track = extractorOutput.f(0, 1);
            t0_2 trackOutput = this.track;
            if (trackOutput == null) {
               Intrinsics.q("track");
               trackOutput = null;
            }

            x_2.b_2 formatBuilder = (new x_2.b_2()).k0(String.valueOf(buffer.getInt(8))).A0("audio/x-flow-dop").B0(this.sampleRate).U(channelCount).t0(21);
            Intrinsics.f(formatBuilder, "setPcmEncoding(...)");
            trackOutput.d(formatBuilder.Q());
            final long frames = this.totalFrames;
            final int rate = this.sampleRate;
            final int frameSize = this.bytesPerFrame;
            extractorOutput = this.output;
            if (extractorOutput == null) {
               Intrinsics.q("output");
               extractorOutput = null;
            }

            extractorOutput.l(new m0_2() {
               public boolean e() {
                  return true;
               }

               public long i() {
                  // Duration in microseconds, e.g. 176400 frames at 176400 Hz gives 1,000,000.
                  return frames * 1000000L / (long)rate;
               }

               public m0_2.a_2 g(long timeUs) {
                  // Clamps the time to the duration and the frame to the last frame. For example,
                  // at 176400 Hz and 6-byte frames, 500000 µs gives frame 88200 at offset 44 +
                  // 529200 = 529244.
                  long scaled = a9.d_2.j(timeUs, 0L, this.i()) * (long)rate;
                  long frame = a9.d_2.f(scaled / 1000000L, a9.d_2.d(frames - 1L, 0L));
                  long seekTimeUs = 1000000L * frame / (long)rate;
                  long seekOffset = 44L + frame * (long)frameSize;
                  return new m0_2.a_2(new n0_2(seekTimeUs, seekOffset));
               }
            });
            extractorOutput = this.output;
            if (extractorOutput == null) {
               Intrinsics.q("output");
               extractorOutput = null;
            }

            extractorOutput.p();
            this.headerParsed = true;
         }
      }

      if (this.framesWritten >= this.totalFrames) {
         return -1;
      } else {
         // Returns -1 once every frame is written. Otherwise it emits at most 2048 frames (12288
         // bytes at 6 bytes per frame) and returns 0.
         int frameCount = (int)Math.min(2048L, this.totalFrames - this.framesWritten);
         int size = frameCount * this.bytesPerFrame;
         byte[] data = new byte[size];
         input.readFully(data, 0, size);
         t0_2 trackOutput = this.track;
         if (trackOutput == null) {
            Intrinsics.q("track");
            trackOutput = null;
         }

         trackOutput.a(new f0_2(data), size);
         trackOutput = this.track;
         if (trackOutput == null) {
            Intrinsics.q("track");
            trackOutput = null;
         }

         // The timestamp comes from the frames written before this chunk, so it must be computed
         // before the counter advances.
         trackOutput.b(this.framesWritten * 1000000L / (long)this.sampleRate, 1, size, 0, null);
         this.framesWritten += (long)frameCount;
         return 0;
      }
   }

   public boolean f(r_2 input) throws IOException {
      Intrinsics.g(input, "input");
      byte[] magic = new byte[4];
      // Only the four magic bytes are checked here. Full validation happens when the header is
      // parsed.
      return input.e(magic, 0, 4, true) && Intrinsics.c(new String(magic, d_2.f), "FDoP");
   }

   public void release() {
   }

   public static final class DopHeaderWriter {

      private DopHeaderWriter() {
      }

      public DopHeaderWriter(DefaultConstructorMarker marker) {
         this();
      }

      /**
       * Writes the same 44-byte layout the parser reads, with zeros at offsets 12, 20 and 28–39.
       */
      public final byte[] buildHeader(int sampleRate, int channelCount, long frameCount, int streamId) throws IOException {
         long dataSize = channelCount * frameCount * 3L;
         // 4294967251 is 4294967295 − 44, so the header plus data fits an unsigned 32-bit size.
         // The size is then stored as an int and read back unsigned. frameCount must be positive.
         if (frameCount <= 0L || frameCount > 4294967251L / (long)(channelCount * 3)) {
            throw new IOException("DSD: track exceeds DoP transport size limit");
         } else {
            ByteBuffer buffer = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            byte[] bytes = "FDoP".getBytes(d_2.b);
            Intrinsics.f(bytes, "getBytes(...)");
            buffer.put(bytes);
            buffer.putInt(1);
            buffer.putInt(streamId);
            buffer.putInt(0);
            buffer.putInt(channelCount);
            buffer.putInt(0);
            buffer.putInt(sampleRate);
            buffer.putInt(0);
            buffer.putLong(0L);
            buffer.putInt((int)dataSize);
            bytes = buffer.array();
            Intrinsics.f(bytes, "array(...)");
            return bytes;
         }
      }
   }
}
