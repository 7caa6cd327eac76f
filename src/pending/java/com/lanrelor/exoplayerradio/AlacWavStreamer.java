package com.lanrelor.exoplayerradio;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.SimpleDecoderOutputBuffer;
import androidx.media3.decoder.ffmpeg.FfmpegDecoderException;
import androidx.media3.decoder.ffmpeg.c_2;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import u0.x_2;

import u1.l0_2;
import u1.t0_2;

import x0.f0_2;

/**
 * Decodes ALAC audio with the FFmpeg decoder and serves it as a virtual
 * 16-bit PCM WAV whose total byte length is known up front from a probe, so
 * byte ranges of the stream can be served.
 */
public final class AlacWavStreamer {
    /**
     * The companion has no members and only a private constructor.
     */
    public static final AlacWavStreamerCompanion companion = new AlacWavStreamerCompanion();
    private final Context context;
    /**
     * Null results are cached too, so a source that fails to probe is not retried. Two threads
     * probing the same uri at once may both run the extractor; the later put wins.
     */
    private final ConcurrentHashMap<String, CachedProbe> probeCache = new ConcurrentHashMap<>();

    public AlacWavStreamer(Context context) {
        this.context = context;
    }

    /**
     * ConcurrentHashMap rejects null values, so this wrapper lets a failed probe (null result)
     * still be cached.
     */
    private static final class CachedProbe {
        private final ProbeResult result;

        public CachedProbe(ProbeResult result) {
            this.result = result;
        }

        public final ProbeResult getResult() {
            return result;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof CachedProbe)) return false;
            CachedProbe o = (CachedProbe) other;
            return result == null ? o.result == null : result.equals(o.result);
        }

        @Override
        public int hashCode() {
            return result == null ? 0 : result.hashCode();
        }

        @Override
        public String toString() {
            return "CachedProbe(result=" + result + ")";
        }
    }

    /**
     * Result of probing a source: its audio format and its duration from the
     * seek map, which is what makes the total byte length knowable.
     */
    public static final class ProbeResult {
        private final x_2 format;
        private final long durationUs;

        public ProbeResult(x_2 format, long durationUs) {
            this.format = format;
            this.durationUs = durationUs;
        }

        public final x_2 getFormat() {
            return format;
        }

        public final long getDurationUs() {
            return durationUs;
        }

        public boolean equals(final Object o) {
            if (this == o) return true;
            if (!(o instanceof ProbeResult)) return false;
            if (!Objects.equals(format, ((ProbeResult) o).format)) return false;
            return this.durationUs == ((ProbeResult) o).durationUs;
        }

        public int hashCode() {
            // probe only builds a ProbeResult when the format is non-null.
            return (format.hashCode() * 31 + Long.hashCode(durationUs));
        }

        public String toString() {
            return "ProbeResult(format=" + format + ", durationUs=" + durationUs + ")";
        }
    }

    /**
     * Stops the probe pass once both the format and the duration are known.
     */
    private static boolean hasFormatAndDuration(SampleSink collector) {
        // -9223372036854775807L is Long.MIN_VALUE + 1, the value SampleSink starts with before any
        // seek map arrives.
        return collector.getFormat() != null && collector.getLastTimestampUs() != -9223372036854775807L;
    }

    public boolean isAlac(String uriStr) {
        // When this check fails the source is never probed, so nothing is cached for it.
        if (!c_2.a.a()) return false;
        ProbeResult probe = this.probe(uriStr);
        if (probe == null) return false;
        return "audio/alac".equals(probe.getFormat().p);
    }

    public ProbeResult probe(String uriStr) {
        CachedProbe cached = this.probeCache.get(uriStr);
        if (cached != null) return cached.getResult();
        ProbeResult result = null;
        try {
            // With no chunk sink, extraction only records format and duration, and it stops as
            // soon as both are known rather than reading the whole source.
            SampleSink collector = this.extractSamples(uriStr, null, sink -> hasFormatAndDuration((SampleSink) sink));
            x_2 format = collector.getFormat();
            // The duration can still be the unset marker if the input ended before a seek map
            // arrived; getWavLength then returns null because it is not positive.
            if (format != null) result = new ProbeResult(format, collector.getLastTimestampUs());
        } catch (Throwable e) {
            // Any failure, including an Error, turns into a null (uncached-as-failure) result
            // rather than propagating.
            Log.w("NPodAlacCast", "probe failed for " + uriStr, e);
        }
        this.probeCache.put(uriStr, new CachedProbe(result));
        return result;
    }

    /**
     * Runs the extractor over the source until it ends or the stop condition holds.
     *
     * @param uriStr        the source
     * @param chunkSink     Called per demuxed sample with (bytes, presentationTimeUs, flags);
     *                      used by streamWav to deliver samples without collecting them.
     * @param stopCondition checked with the sink before each extractor read
     */
    private SampleSink extractSamples(
            String uriStr,
            u8.q_2 chunkSink,
            u8.l_2 stopCondition
    ) throws IOException {
        Uri uri = Uri.parse(uriStr);
        z0.m_2 dataSource = new z0.m_2.a_2(this.context).a();
        u1.q_2 extractor = new o2.q_2();
        SampleSink sink = new SampleSink(chunkSink);
        TrackOutputAdapter extractorOutput = new TrackOutputAdapter(sink);
        try {
            // A returned length of -1 means the length is unknown and is passed on unchanged.
            long contentLen = dataSource.f(
                    new z0.l_2.b_2()
                            .i(uri)
                            .h(0L)
                            .a());
            u1.k_2 input = new u1.k_2(dataSource, 0L, contentLen == -1L ? -1L : contentLen);
            extractor.b(extractorOutput);
            l0_2 seekPosition = new l0_2();
            // The stop condition is checked before every read, so a satisfied condition costs no
            // further I/O.
            while (!(Boolean) stopCondition.b(sink)) {
                int result = extractor.d(input, seekPosition);
                // end of input
                if (result == -1) break;
                // the extractor asks to continue reading at another position
                if (result == 1) {
                    // The same data source is reopened at the requested position instead of
                    // skipping bytes.
                    dataSource.close();
                    long pos = seekPosition.a;
                    long contentLen2 = dataSource.f(
                            new z0.l_2.b_2()
                                    .i(uri)
                                    .h(pos)
                                    .a());
                    // The reopened length counts from pos, so the total is contentLen2 + pos. For
                    // example, pos 4096 with 1,000,000 bytes left gives 1,004,096.
                    input = new u1.k_2(dataSource, pos, contentLen2 == -1L ? -1L : contentLen2 + pos);
                }
            }
        } finally {
            // Close errors are swallowed so they can't replace an exception already leaving the
            // try.
            try {
                extractor.release();
            } catch (Throwable ignored) {
            }
            try {
                dataSource.close();
            } catch (Throwable ignored) {
            }
        }
        // The sink is returned whether the loop ended on end of input or on the stop condition.
        return sink;
    }

    /**
     * Writes the virtual WAV (44-byte header followed by the decoded 16-bit
     * PCM) into `out`, skipping the first `fromByte` bytes of it and writing
     * at most `toByte` bytes.
     */
    public void streamWav(String uriStr, OutputStream out, long fromByte, long toByte)
            throws FfmpegDecoderException, IOException, InterruptedException {
        ProbeResult probe = this.probe(uriStr);
        if (probe == null) throw new IllegalStateException("unprobeable: " + uriStr);
        // The PCM length comes from the probed duration, not from what the decoder yields. Decoded
        // output past it is dropped, and a shortfall is padded with zeros below.
        long pcmBytes = this.pcmByteCount(probe);
        PcmWriter span = new PcmWriter(out, fromByte, toByte);
        // The RIFF header declares the full WAV length, also when the
        // requested range starts mid-stream.
        span.write(this.wavHeader(probe.getFormat().I, probe.getFormat().H, pcmBytes));
        c_2.a_2 decoder = new c_2.a_2(probe.getFormat());
        v8.y_2 decodedBytes = new v8.y_2();
        // The decoder is released on every exit, normal or exceptional.
        try {
            // Drain the decoder's output queue into the span. Returns true
            // when the end-of-stream buffer arrives, false when the queue is
            // empty or the byte budget is filled.
            c_2.a_2 decoderBox = decoder;
            // Lambdas need effectively final captures, hence these copies.
            long budget = pcmBytes;
            u8.a_2 drainDecoder = () -> {
                do {
                    SimpleDecoderOutputBuffer out2 = decoderBox.b();
                    if (out2 == null) return false;
                    if (out2.i()) {
                        out2.o();
                        return true;
                    }
                    ByteBuffer data = out2.f;
                    if (data != null && data.hasRemaining()) {
                        // left stays non-negative because the loop runs only while decodedBytes.a
                        // < budget.
                        long left = budget - decodedBytes.a;
                        int avail = data.remaining();
                        // take never exceeds avail, so the cast can't overflow. With budget 1000,
                        // 900 already decoded and 4096 available, take is 100 and the rest of that
                        // buffer is discarded.
                        int take = avail <= left ? avail : (int) left;
                        if (take > 0) {
                            byte[] bytes = new byte[take];
                            data.get(bytes);
                            span.write(bytes);
                            decodedBytes.a += take;
                        }
                    }
                    out2.o();
                } while (!span.isComplete() && decodedBytes.a < budget);
                return false;
            };
            v8.y_2 byteCount2 = decodedBytes;
            long budget2 = pcmBytes;
            c_2.a_2 decoder2 = decoder;
            // Every call of pipeGone drains the decoder once, so polling it also moves output into
            // the span.
            u8.a_2 pipeGone = () -> drainDecoder.f();
            u8.p_2 deliver = (bytes, pts) -> decodeChunk(span, byteCount2, budget2, decoder2, pipeGone, (byte[]) bytes, (Long) pts);

            c_2.a_2 decoderBox2 = decoder;
            u8.a_2 pipeGone2 = pipeGone;
            u8.a_2 isComplete = () -> span.isComplete() || decodedBytes.a >= pcmBytes;

            this.extractSamples(
                    uriStr,
                    (bytes, timeUs, flags) -> {
                        deliver.s(bytes, timeUs);
                        return f8.q_2.a;
                    },
                    sink -> isComplete.f()
            );
            // The demuxer is done but the budget isn't filled yet: queue an
            // end-of-stream buffer so the decoder flushes its remaining
            // output, then wait until that output has been drained.
            if (!span.isComplete() && decodedBytes.a < budget2) {
                while (true) {
                    DecoderInputBuffer eos = decoderBox2.a();
                    if (eos == null) {
                        // If no input buffer is free and draining has already met end of stream,
                        // there is nothing left to flush.
                        if ((Boolean) pipeGone2.f()) break;
                        Thread.sleep(1L);
                        continue;
                    }
                    // 4: end-of-stream flag
                    eos.e(4);
                    decoderBox2.c(eos);
                    break;
                }
                // The decoder's output is moved into the span by these polls, on this thread,
                // until the budget or range fills or end of stream is seen.
                while (!span.isComplete() && decodedBytes.a < budget2 && !(Boolean) pipeGone2.f()) {
                    Thread.sleep(1L);
                }
            }
            // Zerofill: when the decoder produced fewer bytes than the header
            // declared, pad with silence so the stream length matches it.
            if (!span.isComplete()) {
                // Counting starts from the bytes already decoded. With budget 31,752,000 and
                // 31,750,000 decoded, one 2,000-byte slice of zeros is written.
                long gap = decodedBytes.a;
                if (gap < budget2) {
                    byte[] zeros = new byte[32768];
                    while (true) {
                        long missing = budget2 - gap;
                        if (missing <= 0 || span.isComplete()) break;
                        int zlen = missing <= 32768 ? (int) missing : 32768;
                        span.writeSlice(zeros, 0, zlen);
                        gap += zlen;
                    }
                }
            }
        } finally {
            try {
                decoder.d();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Feeds one demuxed sample to the decoder, draining decoded output while
     * no input buffer is free.
     */
    private static f8.q_2 decodeChunk(PcmWriter span, v8.y_2 decodedBytes, long budget, c_2.a_2 decoder,
            u8.a_2 drainDecoder, byte[] bytes, long timeUs) {
        try {
            while (!span.isComplete() && decodedBytes.a < budget) {
                DecoderInputBuffer buffer = decoder.a();
                // While no input buffer is free, output is drained to free one, with a 1 ms pause
                // between tries.
                if (buffer == null) {
                    drainDecoder.f();
                    Thread.sleep(1L);
                    continue;
                }
                // The input buffer is sized to the whole sample before copying.
                buffer.p(bytes.length);
                ByteBuffer data = buffer.d;
                if (data != null) {
                    data.put(bytes);
                }
                buffer.f = timeUs;
                decoder.c(buffer);
                drainDecoder.f();
                // Returns after queuing exactly one input buffer per sample.
                return f8.q_2.a;
            }
            // Once the range or budget is filled, the sample is dropped without being queued.
            return f8.q_2.a;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Rethrows a checked exception without declaring it, for code running
     * inside function-type callbacks that can't declare checked exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Byte length of the WAV header (RIFF, fmt and data chunk headers).
     */
    private static final int WAV_HEADER_BYTES = 44;

    /**
     * Total length in bytes of the virtual WAV (header + PCM), or null when
     * the source can't be probed or has no known duration.
     */
    public Long getWavLength(String uriStr) {
        ProbeResult p = this.probe(uriStr);
        if (p == null) return null;
        if (p.getDurationUs() <= 0) return null;
        return (long) (WAV_HEADER_BYTES + this.pcmByteCount(p));
    }

    private byte[] wavHeader(int sampleRate, int channels, long dataLength) {
        int bytesPerSample = 2;
        // For 44100 Hz stereo: byteRate 176,400, blockAlign 4.
        int byteRate = sampleRate * channels * bytesPerSample;
        int blockAlign = channels * bytesPerSample;
        // RIFF and data sizes are 32-bit unsigned fields, hence the cap. The (int) cast keeps the
        // low 32 bits, so values up to 0xFFFFFFFF are written correctly.
        long riffSize = Math.min(36 + dataLength, 0xFFFFFFFFL);
        long fileSize = Math.min(dataLength, 0xFFFFFFFFL);
        ByteBuffer b = ByteBuffer.allocate(WAV_HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN);
        Charset charset = d9.d_2.f;
        b.put("RIFF".getBytes(charset));
        b.putInt((int) riffSize);
        b.put("WAVE".getBytes(charset));
        b.put("fmt ".getBytes(charset));
        b.putInt(16);
        // 16: fmt chunk size. 1: PCM format tag. Samples are always 16 bits.
        b.putShort((short) 1);
        b.putShort((short) channels);
        b.putInt(sampleRate);
        b.putInt(byteRate);
        b.putShort((short) blockAlign);
        b.putShort((short) 16);
        b.put("data".getBytes(charset));
        b.putInt((int) fileSize);
        return b.array();
    }

    private long pcmByteCount(ProbeResult p) {
        // Frames = durationUs * sampleRate / 1,000,000, then times channels times 2 bytes. For 180
        // s at 44100 Hz stereo: 7,938,000 frames, 31,752,000 bytes, so the WAV is 31,752,044
        // bytes.
        return (long) (p.getDurationUs() * p.getFormat().I / 1_000_000L) * p.getFormat().H * 2;
    }

    /**
     * TrackOutput for the audio track: buffers the sample data, hands each
     * complete sample to the listener and drops it from the buffer, and
     * records the format and the duration reported by the seek map.
     */
    static final class SampleSink implements t0_2 {
        private final u8.q_2 listener;
        private x_2 format;
        private byte[] data;
        private int bufferedBytes;
        private long lastTimestampUs;

        public SampleSink(u8.q_2 listener) {
            this.listener = listener;
            // Starts at 256 KiB and doubles as needed, keeping at least one sample plus any bytes
            // buffered after it.
            this.data = new byte[1 << 18];
            // Unset until the seek map reports a duration.
            this.lastTimestampUs = -9223372036854775807L;
        }

        private void ensureCapacity(int needed) {
            if (needed > this.data.length) {
                int newSize = this.data.length * 2;
                while (newSize < needed) newSize *= 2;
                this.data = Arrays.copyOf(this.data, newSize);
            }
        }

        @Override
        public void d(x_2 format) {
            this.format = format;
        }

        @Override
        public void e(f0_2 input, int length, int sampleData) {
            this.ensureCapacity(this.bufferedBytes + length);
            input.u(this.data, this.bufferedBytes, length);
            this.bufferedBytes += length;
        }

        @Override
        public int g(u0.n_2 input, int length, boolean allowEndOfInput, int flags) throws IOException {
            this.ensureCapacity(this.bufferedBytes + length);
            // read may return fewer bytes than requested; only those are counted.
            int bytesRead = input.read(this.data, this.bufferedBytes, length);
            if (bytesRead == -1) {
                if (allowEndOfInput) return -1;
                throw new EOFException();
            }
            this.bufferedBytes += bytesRead;
            return bytesRead;
        }

        @Override
        public void b(long timeUs, int flags, int size, int offset, t0_2.a_2 cryptoData) {
            // The sample is taken as the size bytes ending offset bytes before the buffered end.
            // With 5000 buffered, size 4000 and offset 600: start 400, bytes [400, 4400), 600
            // bytes kept.
            int start = this.bufferedBytes - offset - size;
            // Metadata that doesn't fit the buffer is ignored and the buffer is kept as is.
            if (start < 0 || size <= 0) return;
            u8.q_2 l = this.listener;
            if (l != null) {
                l.e(g8.j_2.m(this.data, start, start + size), timeUs, flags);
            }
            // Drop the consumed bytes (slide the rest left) so per-sample sinks
            // stream without accumulating the whole source.
            int remaining = this.bufferedBytes - (start + size);
            // Bytes before start are discarded along with the sample.
            if (remaining > 0) {
                System.arraycopy(this.data, start + size, this.data, 0, remaining);
            }
            this.bufferedBytes = remaining;
        }

        public final long getLastTimestampUs() {
            return lastTimestampUs;
        }

        public final x_2 getFormat() {
            return format;
        }

        public void setLastTimestampUs(long durationUs) {
            lastTimestampUs = durationUs;
        }
    }

    /**
     * Writes the WAV byte stream to an OutputStream, skipping its first
     * `skipBytes` bytes and stopping after `remainingBytes` bytes.
     */
    private static final class PcmWriter {
        private final OutputStream output;
        private long skipBytes;
        private long remainingBytes;

        public PcmWriter(OutputStream out, long skipBytes, long remainingBytes) {
            this.output = out;
            this.skipBytes = skipBytes;
            this.remainingBytes = remainingBytes;
        }

        public final boolean isComplete() {
            return this.remainingBytes <= 0;
        }

        public final void write(byte[] bytes) {
            this.writeSlice(bytes, 0, bytes.length);
        }

        /**
         * Write `bytes[off, off+len)` applying the skip + budget. A slice that
         * straddles the skip offset is split.
         */
        public final void writeSlice(byte[] bytes, int off, int len) {
            if (this.remainingBytes <= 0) return;
            // Skip prefix.
            if (this.skipBytes > 0) {
                if (len <= this.skipBytes) {
                    this.skipBytes -= len;
                    return;
                }
                off += (int) this.skipBytes;
                len -= (int) this.skipBytes;
                this.skipBytes = 0;
            }
            // Cap at remaining span length.
            if (len > this.remainingBytes) {
                len = (int) this.remainingBytes;
            }
            try {
                this.output.write(bytes, off, len);
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
            this.remainingBytes -= len;
        }
    }

    /**
     * TrackOutput for the other tracks: reads their data and discards it.
     */
    static final class DiscardSink implements t0_2 {
        private final byte[] buffer;

        public DiscardSink() {
            this.buffer = new byte[1 << 14];
        }

        @Override
        public void d(x_2 format) {
        }

        @Override
        public void e(f0_2 data, int length, int sampleData) {
            data.g0(length);
        }

        @Override
        public int g(u0.n_2 input, int length, boolean allowEndOfInput, int sampleData) throws IOException {
            // At most 16 KiB is read per call; a smaller count is returned and the caller asks
            // again for the rest.
            int toRead = Math.min(length, this.buffer.length);
            int result = input.read(this.buffer, 0, toRead);
            if (result == -1) {
                if (allowEndOfInput) return -1;
                throw new EOFException();
            }
            return result;
        }

        @Override
        public void b(long timeUs, int flags, int size, int offset, t0_2.a_2 cryptoData) {
        }
    }

    public static final class AlacWavStreamerCompanion {
        private AlacWavStreamerCompanion() {
        }
    }
}
