/*
 * Parses a custom stream made of a 44-byte little-endian header tagged FDoP followed by packed
 * frames of 3 bytes per channel, and feeds it to a Media3 track. Whenever reading starts at offset
 * 0, read() validates the header. The first time, it also registers one track with its format, a
 * seek map and endTracks. Each later call emits up to 2048 frames as one key-frame sample, timed
 * from the running frame count. seek() and the seek map share the same offset arithmetic, so reads
 * resume on a frame boundary, and DopHeaderWriter builds headers in the layout read() expects.
 */
package com.lanrelor.exoplayerradio;

import kotlin.text.Charsets;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import androidx.media3.common.Format;

import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.SeekPoint;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.TrackOutput;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import androidx.media3.common.util.ParsableByteArray;

public final class DopExtractor implements Extractor {

   public static final DopHeaderWriter companion = new DopHeaderWriter((DefaultConstructorMarker)null);
   /**
    * Channel count times 3; the default 6 matches the only channel count read() accepts (2).
    */
   private int bytesPerFrame = 6;
   /**
    * Frame count derived from the header's data size; read() reports end of input once
    * framesWritten reaches it.
    */
   private long totalFrames;
   /**
    * Frames already emitted, which set both the next sample's timestamp and how much data is left.
    * A header read resets it and seek() recomputes it.
    */
   private long framesWritten;
   private TrackOutput track;
   private ExtractorOutput output;
   private int sampleRate = 176400;
   /**
    * Guards the track, seek map and endTracks calls so they happen once, because the header is
    * re-read whenever input returns to offset 0.
    */
   private boolean headerParsed;

   /**
    * Maps a byte offset to a frame index by removing the header and dividing, and offsets inside
    * the header clamp to frame 0. Example: 644 with 6-byte frames gives (644 − 44) / 6 = 100.
    * timeUs is not used.
    */
   public void seek(long position, long timeUs) {
      this.framesWritten = kotlin.ranges.RangesKt.coerceAtLeast(position - 44L, 0L) / (long)this.bytesPerFrame;
   }

   public void init(ExtractorOutput output) {
      Intrinsics.checkNotNullParameter(output, "output");
      this.output = output;
   }

   public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
      Intrinsics.checkNotNullParameter(input, "input");
      Intrinsics.checkNotNullParameter(seekPosition, "seekPosition");
      if (input.getPosition() == 0L) {
         byte[] header = new byte[44];
         input.readFully(header, 0, 44);
         ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
         int channelCount = buffer.getInt(16);
         this.sampleRate = buffer.getInt(24);
         this.bytesPerFrame = channelCount * 3;
         // Masked so the 32-bit size is read as unsigned and sizes above 2^31 stay positive.
         long dataSize = (long)buffer.getInt(40) & 4294967295L;
         // Accepts only version 1, exactly 2 channels, one of the six listed rates and a data size
         // that is a whole number of frames; anything else fails the load with an IOException.
         if (!Intrinsics.areEqual(new String(header, 0, 4, Charsets.US_ASCII), "FDoP") || buffer.getInt(4) != 1 || channelCount != 2 || !kotlin.collections.SetsKt.setOf(new Integer[]{Integer.valueOf(176400), Integer.valueOf(352800), Integer.valueOf(705600), Integer.valueOf(192000), Integer.valueOf(384000), Integer.valueOf(768000)}).contains(this.sampleRate) || dataSize % (long)this.bytesPerFrame != 0L) {
            throw new IOException("Invalid DoP transport");
         }

         // Example: 1,058,400 data bytes at 6 bytes per frame give 176,400 frames, one second at
         // 176400 Hz.
         this.totalFrames = dataSize / (long)this.bytesPerFrame;
         this.framesWritten = 0L;
         if (!this.headerParsed) {
            ExtractorOutput extractorOutput = this.output;
            if (extractorOutput == null) {
               Intrinsics.throwUninitializedPropertyAccessException("output");
               extractorOutput = null;
            }

            this.track = extractorOutput.track(0, 1);
            TrackOutput trackOutput = this.track;
            if (trackOutput == null) {
               Intrinsics.throwUninitializedPropertyAccessException("track");
               trackOutput = null;
            }

            // The stream id stored at offset 8 becomes the format id.
            Format.Builder formatBuilder = (new Format.Builder()).setId(String.valueOf(buffer.getInt(8))).setSampleMimeType("audio/x-flow-dop").setSampleRate(this.sampleRate).setChannelCount(channelCount).setPcmEncoding(21);
            Intrinsics.checkNotNullExpressionValue(formatBuilder, "setPcmEncoding(...)");
            trackOutput.format(formatBuilder.build());
            // Captured as finals so the seek map keeps the values from this header.
            final long frames = this.totalFrames;
            final int rate = this.sampleRate;
            final int frameSize = this.bytesPerFrame;
            extractorOutput = this.output;
            if (extractorOutput == null) {
               Intrinsics.throwUninitializedPropertyAccessException("output");
               extractorOutput = null;
            }

            extractorOutput.seekMap(new SeekMap() {
               public boolean isSeekable() {
                  return true;
               }

               public long getDurationUs() {
                  // Example: 176,400 frames at 176400 Hz give 1,000,000 µs.
                  return frames * 1000000L / (long)rate;
               }

               // Clamps the request to the duration, floors it to a frame no later than the last
               // one (frame 0 when there are no frames), and returns that frame's exact time and
               // byte offset. Example at 176400 Hz with 6-byte frames: 500,000 µs gives frame
               // 88,200 and offset 44 + 88,200 × 6 = 529,244.
               public SeekMap.SeekPoints getSeekPoints(long timeUs) {
                  long scaled = kotlin.ranges.RangesKt.coerceIn(timeUs, 0L, this.getDurationUs()) * (long)rate;
                  long frame = kotlin.ranges.RangesKt.coerceAtMost(scaled / 1000000L, kotlin.ranges.RangesKt.coerceAtLeast(frames - 1L, 0L));
                  long seekTimeUs = 1000000L * frame / (long)rate;
                  long seekOffset = 44L + frame * (long)frameSize;
                  return new SeekMap.SeekPoints(new SeekPoint(seekTimeUs, seekOffset));
               }
            });
            extractorOutput = this.output;
            if (extractorOutput == null) {
               Intrinsics.throwUninitializedPropertyAccessException("output");
               extractorOutput = null;
            }

            extractorOutput.endTracks();
            this.headerParsed = true;
         }
      }

      // −1 and 0 are the Extractor end-of-input and continue results.
      if (this.framesWritten >= this.totalFrames) {
         return -1;
      } else {
         // Caps a sample at 2048 frames, which is 12,288 bytes with 6-byte frames; the last chunk
         // takes only what remains.
         int frameCount = (int)Math.min(2048L, this.totalFrames - this.framesWritten);
         int size = frameCount * this.bytesPerFrame;
         byte[] data = new byte[size];
         // readFully throws if the input ends before the declared data size is reached.
         input.readFully(data, 0, size);
         TrackOutput trackOutput = this.track;
         if (trackOutput == null) {
            Intrinsics.throwUninitializedPropertyAccessException("track");
            trackOutput = null;
         }

         trackOutput.sampleData(new ParsableByteArray(data), size);
         trackOutput = this.track;
         if (trackOutput == null) {
            Intrinsics.throwUninitializedPropertyAccessException("track");
            trackOutput = null;
         }

         // The timestamp counts only the frames written before this chunk, and flag 1 marks each
         // sample as a key frame. Example: after 2048 frames at 176400 Hz the next sample is at
         // 11,609 µs.
         trackOutput.sampleMetadata(this.framesWritten * 1000000L / (long)this.sampleRate, 1, size, 0, null);
         this.framesWritten += (long)frameCount;
         return 0;
      }
   }

   public boolean sniff(ExtractorInput input) throws IOException {
      Intrinsics.checkNotNullParameter(input, "input");
      byte[] magic = new byte[4];
      // With allowEndOfInput true, peekFully returns false instead of throwing when fewer than 4
      // bytes exist, so short input is just not recognized; peeking leaves the read position
      // unchanged.
      return input.peekFully(magic, 0, 4, true) && Intrinsics.areEqual(new String(magic, Charsets.US_ASCII), "FDoP");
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
       * Writes the 44-byte header that read() parses: magic, version 1, stream id at 8, channel
       * count at 16, sample rate at 24, zero fields, and the data size at 40. It checks only the
       * frame count, while read() also rejects channel counts other than 2 and rates outside its
       * set.
       */
      public final byte[] buildHeader(int sampleRate, int channelCount, long frameCount, int streamId) throws IOException {
         long dataSize = channelCount * frameCount * 3L;
         // 4294967251 is 4294967295 − 44, so the data plus the 44-byte header fits the unsigned
         // 32-bit range; zero or negative frame counts fail too. Example for stereo: at most
         // 715,827,875 frames.
         if (frameCount <= 0L || frameCount > 4294967251L / (long)(channelCount * 3)) {
            throw new IOException("DSD: track exceeds DoP transport size limit");
         } else {
            ByteBuffer buffer = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            byte[] bytes = "FDoP".getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            buffer.put(bytes);
            buffer.putInt(1);
            buffer.putInt(streamId);
            buffer.putInt(0);
            buffer.putInt(channelCount);
            buffer.putInt(0);
            buffer.putInt(sampleRate);
            buffer.putInt(0);
            buffer.putLong(0L);
            // The cast keeps the low 32 bits, so sizes above 2^31 − 1 become negative ints here;
            // read() masks them back to unsigned.
            buffer.putInt((int)dataSize);
            bytes = buffer.array();
            Intrinsics.checkNotNullExpressionValue(bytes, "array(...)");
            return bytes;
         }
      }
   }
}
