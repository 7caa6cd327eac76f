/*
 * Wraps an upstream DataSource and, for local URIs whose first 16 bytes mark a DSD or ASF file,
 * serves a synthetic WAV stream instead: a 44-byte header built by probeSource, followed by PCM.
 * For a DSD file where dopRoute returns a device id, the PCM comes from a DopReader over the open
 * file. Otherwise an FFmpeg session decodes into a named pipe, which read polls non-blockingly.
 * All other sources pass through unchanged, with the sniffed bytes replayed first. f opens the
 * source and sets position, remainingBytes, seekMicros and pendingSkipBytes, read advances them,
 * and close or releaseResources cancel the session and tear down the pipe and files.
 */
package com.lanrelor.exoplayerradio;

import a9.RangesKt;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.MediaInformation;
import com.arthenica.ffmpegkit.MediaInformationSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.StreamInformation;

import d9.StringsKt;

import g8.CollectionsKt;
import g8.MapsKt;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import u8.Function2;

import v8.DefaultConstructorMarker;
import v8.Intrinsics;
import v8.StringCompanionObject;

import app.dsd.DataSource;
import z0.DataSpec;
import z0.TransferListener;

import app.dsd.DopReader;
import app.dsd.DsdContainer;
import app.dsd.UriDataSource;

public final class LocalAudioDataSource implements DataSource {
    private final Function2 dopRoute;
    private final DataSource upstream;
    private final Context context;
    private Uri uri;
    private boolean decodingActive;
    private UriDataSource fileInput;
    private byte[] headerBuffer;
    private int readPos;
    /**
     * Bytes still to return before read reports end; Long.MAX_VALUE means unbounded, and 0 makes
     * every read return -1.
     */
    private long remainingBytes;
    private String localPath;
    private boolean isDsd;
    private int sampleRate;
    private int channelCount;
    private int sampleBytes;
    private long durationUs;
    private long seekMicros;
    private byte[] wavHeader;
    /**
     * Byte offset, header included, in the synthetic WAV stream of the next byte that read
     * returns.
     */
    private long position;
    private Long sessionId;
    private String pipePath;
    private FileDescriptor pipeFd;
    /**
     * Replaced with fresh flags each time startDecoderPipe runs.
     */
    private AtomicBoolean decodeDone;
    private AtomicBoolean decodeFailed;
    private long lastProgressTime;
    /**
     * Pipe bytes to discard before the first returned byte, so a seek can land inside a frame.
     */
    private int pendingSkipBytes;
    private DopReader sampleReader;
    /**
     * Whether close must also close upstream.
     */
    private boolean openedUpstream;

    public LocalAudioDataSource(Context context, DataSource upstream, Function2 dopRoute) {
        Intrinsics.g(context, "context");
        Intrinsics.g(upstream, "upstream");
        Intrinsics.g(dopRoute, "dopRoute");
        this.context = context;
        this.upstream = upstream;
        this.dopRoute = dopRoute;
        this.sampleBytes = 2;
        this.headerBuffer = new byte[0];
        this.sampleRate = 44100;
        this.channelCount = 2;
        // probeSource treats this value as a missing duration.
        this.durationUs = -9223372036854775807L;
        this.decodeDone = new AtomicBoolean(false);
        this.decodeFailed = new AtomicBoolean(false);
        this.wavHeader = new byte[0];
    }

    /**
     * When bit 4 of defaults is set, the passed dopRoute is ignored and the route asks
     * UsbDopOutput for a bit-perfect device id for the given sample rate and channel count.
     */
    public LocalAudioDataSource(Context context, DataSource upstream, Function2 dopRoute, int defaults, DefaultConstructorMarker marker) {
        this(
                context,
                upstream,
                (defaults & 4) != 0
                        ? (first, second) -> resolveRoute(context, (Integer) first, (Integer) second)
                        : dopRoute
        );
    }

    private static Integer resolveRoute(Context context, int sampleRate, int channelCount) {
        return UsbDopOutput.companion.getInstance(context).findBitPerfectDeviceId(sampleRate, channelCount);
    }

    private void probeSource() throws IOException {
        try {
            Uri uri = this.uri;
            Intrinsics.d(uri);
            // For content URIs the path comes from FFmpegKitConfig.p, otherwise from the URI path;
            // startDecoderPipe later hands this path to FFmpeg.
            this.localPath = Intrinsics.c(uri.getScheme(), "content")
                    ? FFmpegKitConfig.p(context, uri)
                    : uri.getPath();
            String path = this.localPath;
            if (path == null) {
                throw new IOException("Local audio: missing local file");
            }
            if (!this.isDsd) {
                // Metadata probe bounded to 15 s; the probe session is cancelled if it has not completed.
                CountDownLatch latch = new CountDownLatch(1);
                MediaInformationSession session = FFprobeKit.b(path, completed -> latch.countDown());
                try {
                    if (!latch.await(15, TimeUnit.SECONDS)) {
                        throw new IOException("Local audio: metadata timed out");
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Local audio canceled");
                } finally {
                    if (latch.getCount() > 0) {
                        FFmpegKit.a(session.g());
                    }
                }
                MediaInformation info = session.s();
                if (info == null) {
                    throw new IOException("Local audio: unreadable or protected file");
                }
                Iterable streams = info.c();
                Intrinsics.f(streams, "getStreams(...)");
                Iterator it = streams.iterator();
                Object audioStream;
                while (true) {
                    if (!it.hasNext()) {
                        audioStream = null;
                        break;
                    }
                    Object next = it.next();
                    // The first stream whose type is audio is taken.
                    if (Intrinsics.c(((StreamInformation) next).f(), "audio")) {
                        audioStream = next;
                        break;
                    }
                }
                StreamInformation stream = (StreamInformation) audioStream;
                if (stream == null) {
                    throw new IOException("Local audio: no audio stream");
                }
                if (!CollectionsKt.n("wmav1", "wmav2").contains(stream.b())) {
                    throw new IOException("WMA: only unprotected WMA Standard is supported");
                }
                String sampleRateTag = stream.d();
                Integer parsedSampleRate = sampleRateTag != null ? StringsKt.t(sampleRateTag) : null;
                if (parsedSampleRate == null) {
                    throw new IOException("WMA: missing sample rate");
                }
                this.sampleRate = parsedSampleRate.intValue();
                Long channels = stream.c("channels");
                // A missing channels tag gives 0, which the range check below rejects; the check
                // accepts 8000 to 96000 Hz and 1 or 2 channels.
                this.channelCount = channels != null ? (int) channels.longValue() : 0;
                this.sampleBytes = 2;
                if (8000 > this.sampleRate || this.sampleRate >= 96001 || 1 > this.channelCount || this.channelCount >= 3) {
                    throw new IOException("WMA: unsupported audio format");
                }
                String durationTag = info.a();
                Number durationSeconds = durationTag != null ? StringsKt.s(durationTag) : null;
                long duration = -9223372036854775807L;
                if (durationSeconds != null) {
                    double seconds = durationSeconds.doubleValue();
                    // The abs check is false for NaN and infinity, so those, like zero or negative
                    // values, leave the duration missing. A value of 3.5 s becomes 3500000 µs.
                    if (Math.abs(seconds) <= Double.MAX_VALUE && seconds > 0.0d) {
                        duration = (long) (seconds * 1000000);
                    }
                }
                this.durationUs = duration;
                if (this.durationUs == -9223372036854775807L) {
                    throw new IOException("Local audio: missing duration");
                }
                this.wavHeader = WavHeaders.INSTANCE.buildWavHeader(this.sampleRate, this.channelCount, this.durationUs, this.sampleBytes);
                return;
            }
            Context context = this.context;
            Uri uri2 = this.uri;
            Intrinsics.d(uri2);
            UriDataSource file = new UriDataSource(context, uri2);
            try {
                // sampleBytes is 3 on both DSD routes.
                DsdContainer container = DsdContainer.parser.parse(file);
                this.channelCount = container.getChannels();
                this.durationUs = container.getDurationMicros();
                this.sampleBytes = 3;
                UsbDopOutput usbDopOutput = UsbDopOutput.companion.getInstance(this.context);
                Integer dopDeviceId = (Integer) this.dopRoute.s(container.getPcmRate(), this.channelCount);
                // With a device id the file stays open in fileInput for DopReader, so it is not
                // closed here. Without one, FFmpeg decodes by path, so the file is closed and the
                // PCM rate is derived from the DSD bit rate.
                if (dopDeviceId != null) {
                    this.sampleRate = container.getPcmRate();
                    this.wavHeader = DopExtractor.companion.buildDopHeader(this.sampleRate, this.channelCount, container.getPackedFrameCount(), dopDeviceId);
                    this.fileInput = file;
                    this.sampleReader = new DopReader(file, container);
                    return;
                }
                usbDopOutput.resetStatus();
                this.sampleRate = DsdSupport.INSTANCE.toPcmRate(container.getBitRate() / 8, this.channelCount);
                this.wavHeader = WavHeaders.INSTANCE.buildWavHeader(this.sampleRate, this.channelCount, this.durationUs, this.sampleBytes);
                file.close();
            } catch (Exception e) {
                // The file is closed on any failure before the exception is rethrown.
                file.close();
                throw e;
            }
        } catch (LinkageError e2) {
            throw new IOException("Local decoder requires a 64-bit Android device", e2);
        }
    }

    private void startDecoderPipe() throws IOException {
        try {
            String pipePathT = FFmpegKitConfig.t(this.context);
            if (pipePathT == null) {
                throw new IOException("Local audio: cannot create decoder pipe");
            }
            this.pipePath = pipePathT;
            // O_RDWR keeps this process as a writer as well, so opening the FIFO does not wait for
            // FFmpeg. O_NONBLOCK makes empty reads fail with EAGAIN, which read polls around.
            this.pipeFd = Os.open(pipePathT, OsConstants.O_RDWR | OsConstants.O_NONBLOCK, 0);
            // Each session gets new flags, and the completion callback captures these locals, so a
            // late callback from a cancelled earlier session cannot mark the new one done or
            // failed.
            AtomicBoolean decodeDone = new AtomicBoolean(false);
            AtomicBoolean decodeFailed = new AtomicBoolean(false);
            this.decodeDone = decodeDone;
            this.decodeFailed = decodeFailed;
            StringCompanionObject stringCompanionObject = StringCompanionObject.a;
            // Locale.US guarantees a dot as the decimal separator; for example, seekMicros 1500000
            // becomes 1.500000.
            String seekSecondsFormatted = String.format(Locale.US, "%.6f", Arrays.copyOf(new Object[]{Double.valueOf(((double) this.seekMicros) / 1000000.0d)}, 1));
            Intrinsics.f(seekSecondsFormatted, "format(...)");

            String localPath = this.localPath;
            Intrinsics.d(localPath);

            String channelCountArg = String.valueOf(this.channelCount);
            String sampleRate = String.valueOf(this.sampleRate);
            // The output sample width follows sampleBytes from probeSource, 3 bytes for DSD and 2
            // otherwise, matching the WAV header.
            String pcmCodec = this.isDsd ? "pcm_s24le" : "pcm_s16le";
            String pcmFormat = this.isDsd ? "s24le" : "s16le";
            this.sessionId = FFmpegKit.b(
                    new String[]{
                            "-hide_banner",
                            "-loglevel", "error",
                            "-nostdin",
                            "-ss", seekSecondsFormatted,
                            "-i", localPath,
                            "-map", "0:a:0",
                            "-vn", "-sn", "-dn",
                            "-ac", channelCountArg,
                            "-ar", sampleRate,
                            "-c:a", pcmCodec,
                            "-f", pcmFormat,
                            "-y", pipePathT
                    },
                    session -> {
                        // decodeFailed is set before decodeDone, so a reader that sees done also
                        // sees the final failure flag.
                        decodeFailed.set(!ReturnCode.b(session.l()));
                        decodeDone.set(true);
                    }).g();
            // Starts the stall timer that read checks.
            this.lastProgressTime = SystemClock.elapsedRealtime();
        } catch (ErrnoException e) {
            // Propagated unchanged, without declaring the checked type.
            throw LocalAudioDataSource.<RuntimeException>rethrowUnchecked(e);
        }
    }

    /**
     * The unchecked cast to T is erased, so any Throwable leaves unchanged while callers need not
     * declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cancels the session, closes the pipe descriptor while ignoring errors, and passes the pipe
     * path to FFmpegKitConfig.f. The fields are nulled afterwards, so a second call does nothing.
     */
    private void releaseResources() {
        Long activeSessionId = this.sessionId;
        if (activeSessionId != null) FFmpegKit.a(activeSessionId.longValue());

        this.sessionId = null;

        FileDescriptor fileDescriptor = this.pipeFd;
        if (fileDescriptor != null) {
            try {
                Os.close(fileDescriptor);
            } catch (Exception unused) {
            }
        }
        this.pipeFd = null;
        String path = this.pipePath;
        if (path != null) {
            FFmpegKitConfig.f(path);
        }

        this.pipePath = null;

    }

    @Override
    public Uri b() {
        // While decoding, the URI from the open call is reported instead of upstream's.
        return decodingActive ? uri : upstream.b();
    }

    @Override
    public void close() throws IOException {
        releaseResources();
        sampleReader = null;
        // The nested finally blocks make the upstream close and the state reset run even if
        // closing the file throws.
        try {
            if (fileInput != null) {
                fileInput.close();
            }
        } finally {
            this.fileInput = null;
        }
        try {
            if (openedUpstream) upstream.close();
        } finally {
            openedUpstream = false;
            headerBuffer = new byte[0];
            readPos = 0;
            remainingBytes = Long.MAX_VALUE;
        }
    }

    @Override
    public long f(DataSpec dataSpec) throws IOException {
        Intrinsics.g(dataSpec, "dataSpec");
        this.uri = dataSpec.a;
        // Returns the byte count that read will deliver, or upstream's result for non-local URIs.
        this.remainingBytes = Long.MAX_VALUE;
        try {
            Uri uri = this.uri;
            WavHeaders headers = WavHeaders.INSTANCE;
            boolean isLocal = headers.isLocalUri(uri);

            byte[] head = new byte[16];

            // Set before opening, so the close in the catch block also closes upstream if its open
            // throws.
            openedUpstream = true;
            // Local URIs open upstream with a spec rebuilt from dataSpec rather than dataSpec
            // itself; non-local ones return straight after.
            long upstreamLength = this.upstream.f(isLocal ? dataSpec.a().h(0L).g(-1L).a() : dataSpec);

            if (!isLocal) {
                this.decodingActive = false;
                return upstreamLength;
            }

            // Sniff the first 16 bytes to recognise DSD and ASF (WMA) files.
            int headLen = 0;
            // Stops early at end of input, so a short file yields fewer than 16 bytes, which can
            // never equal the ASF signature.
            while (headLen < 16) {
                int readLen = upstream.read(head, headLen, 16 - headLen);
                if (readLen <= 0) break;
                headLen += readLen;
            }

            isDsd = DsdSupport.INSTANCE.isDsd(Arrays.copyOf(head, headLen));
            decodingActive = isDsd || headers.hasSignature(Arrays.copyOf(head, headLen));

            // Anything else is passed through byte for byte, replaying the sniffed bytes first.
            if (!decodingActive) {
                // A non-zero position reopens upstream with the original spec.
                if (dataSpec.g != 0L) {
                    upstream.close();
                    openedUpstream = true;
                    return upstream.f(dataSpec);
                }
                // When dataSpec.g is zero, the sniffed bytes are replayed from headerBuffer ahead
                // of upstream. The reported length is dataSpec.h when it is not -1, and upstream's
                // otherwise.
                headerBuffer = Arrays.copyOf(head, headLen);
                readPos = 0;
                remainingBytes = dataSpec.h != -1L ? dataSpec.h : Long.MAX_VALUE;
                return dataSpec.h != -1L ? dataSpec.h : upstreamLength;
            }
            // Decoded sources are read by path from here on.
            upstream.close();
            openedUpstream = false;
            probeSource();

            // Opening past the end of the synthetic WAV stream fails.
            this.position = dataSpec.g;
            long totalLength = WavHeaders.INSTANCE.readTotalLength(wavHeader);
            if (this.position > totalLength) {
                throw new IOException("Local audio: seek outside audio");
            }
            long availableLength = totalLength - this.position;
            long requestedLength = dataSpec.h;
            // A negative requested length means everything from position to the end.
            this.remainingBytes = requestedLength >= 0 ? Math.min(availableLength, requestedLength) : availableLength;

            // Maps position to a decoder start time. Example at 44100 Hz stereo with 2-byte
            // samples: position 176446 gives pcmOffset 176402 and frameBytes 4, hence 44100 whole
            // frames and seekMicros 1000000. The remaining pendingSkipBytes of 2 is discarded from
            // the pipe.
            long pcmOffset = RangesKt.d(this.position - ((long) 44), (long) 0);
            long frameBytes = (long) (this.channelCount * this.sampleBytes);
            this.seekMicros = (((pcmOffset / frameBytes) * 1000000) / ((long) this.sampleRate));
            this.pendingSkipBytes = (int) (pcmOffset % frameBytes);
            return this.remainingBytes;

        } catch (Exception e) {
            // Any failure closes whatever has been opened so far before rethrowing.
            close();
            throw e;
        }
    }

    @Override
    public void h(TransferListener listener) {
        Intrinsics.g(listener, "listener");
        // Listener registration goes to upstream only.
        this.upstream.h(listener);
    }

    @Override
    public Map k() {
        return this.decodingActive ? MapsKt.h() : this.upstream.k();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        Intrinsics.g(buffer, "buffer");
        if (length == 0) {
            return 0;
        }
        if (!this.decodingActive) {
            // Sniffed bytes come first, and every read is bounded by remainingBytes. Only positive
            // upstream counts are subtracted, so -1 passes through unchanged.
            if (this.readPos < this.headerBuffer.length) {
                int available = this.headerBuffer.length - this.readPos;
                if (this.remainingBytes == 0) {
                    return -1;
                }
                int toCopy = Math.min(length, Math.min(available, (int) RangesKt.f(this.remainingBytes, 2147483647L)));
                System.arraycopy(this.headerBuffer, this.readPos, buffer, offset, toCopy);
                this.readPos += toCopy;
                this.remainingBytes -= (long) toCopy;
                return toCopy;
            }
            if (this.remainingBytes == 0) {
                return -1;
            }
            int readLength = this.upstream.read(buffer, offset, (int) Math.min(length, this.remainingBytes));
            if (readLength > 0) {
                this.remainingBytes -= (long) readLength;
            }
            return readLength;
        }
        try {
            if (this.remainingBytes == 0) {
                return -1;
            }
            long currentPosition = this.position;
            // Header bytes are copied from wavHeader starting at position, so a seek into the
            // header also works.
            if (currentPosition < 44) {
                int toCopy = (int) Math.min(length, Math.min(44 - currentPosition, this.remainingBytes));
                System.arraycopy(this.wavHeader, (int) this.position, buffer, offset, toCopy);
                this.position += (long) toCopy;
                this.remainingBytes -= (long) toCopy;
                return toCopy;
            }
            DopReader dopReader = this.sampleReader;
            if (dopReader != null) {
                // Each DopReader read covers at most 24576 × channelCount bytes from the current
                // frame. Example with stereo at position 54 and length 100: frameBytes is 6,
                // frameSkip is 4, reading starts at frame 1, and frameCount is (100 + 4 + 5) / 6 =
                // 18. That gives 108 bytes, of which offsets 4 to 103 are copied.
                int frameBytes = 3 * this.channelCount;
                int frameSkip = (int) ((this.position - ((long) 44)) % ((long) frameBytes));
                int available = (24576 * this.channelCount) - frameSkip;
                int toReturn = (int) Math.min(length, Math.min(this.remainingBytes, available));
                int frameCount = (toReturn + frameSkip + frameBytes - 1) / frameBytes;
                System.arraycopy(
                        dopReader.readFrames((this.position - ((long) 44)) / ((long) frameBytes), frameCount), frameSkip, buffer, offset, toReturn);
                this.position += (long) toReturn;
                this.remainingBytes -= (long) toReturn;
                return toReturn;
            }
            // The decoder starts on the first read past the header, using seekMicros from the open
            // call.
            if (this.pipeFd == null) {
                startDecoderPipe();
            }
            while (!Thread.currentThread().isInterrupted()) {
                // Skip bytes are read into the caller's buffer and discarded; the next real read
                // overwrites that space.
                boolean skipping = this.pendingSkipBytes > 0;
                // Read before the pipe, so an empty read after completion means all output was drained.
                boolean doneBeforeRead = this.decodeDone.get();
                int bytesRead = 0;
                try {
                    bytesRead = (int) Os.read(
                            pipeFd, buffer, offset, skipping ? Math.min(length, this.pendingSkipBytes) : (int) Math.min(length, this.remainingBytes));
                } catch (ErrnoException e) {
                    // EAGAIN only means the pipe is empty, and leaves bytesRead at 0.
                    if (e.errno != OsConstants.EAGAIN) {
                        throw new IOException("Local decoder pipe read failed", e);
                    }
                }
                if (bytesRead > 0) {
                    this.lastProgressTime = SystemClock.elapsedRealtime();
                    if (skipping) {
                        this.pendingSkipBytes -= bytesRead;
                    } else {
                        this.position += (long) bytesRead;
                        this.remainingBytes -= (long) bytesRead;
                        return bytesRead;
                    }
                } else if (doneBeforeRead) {
                    if (this.decodeFailed.get()) {
                        throw new IOException("Local audio: decoding failed (file may be damaged or protected)");
                    }
                    releaseResources();
                    this.remainingBytes = 0;
                    return -1;
                } else if (SystemClock.elapsedRealtime() - this.lastProgressTime > 15000) {
                    throw new IOException("Local audio: decoder stalled");
                } else {
                    try {
                        Thread.sleep(5L);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException("Local audio canceled");
                    }
                }
            }
            // Reached only when the thread was interrupted between polls.
            throw new InterruptedIOException("Local audio canceled");
        } catch (Exception e) {
            // Failures stop the decoder and remove the pipe, while the upstream and file are left
            // for close.
            releaseResources();
            throw e;
        }
    }
}
