/*
 * Reads audio format details (codec, container, bit depth, sample rate, channel count,
 * losslessness and mime) for a content URI. probe first returns any AudioFormats cached entry for
 * the normalized name key. On a miss, keys that need a header read get up to 64 KiB read through
 * the content resolver and parsed by AudioFormats.parseHeader. A missing stream, a null parse or a
 * read failure falls through to probeTracks, which asks MediaExtractor for the first audio track.
 * If that also yields nothing, the result is a TrackInfo built from mimeFallback with every other
 * field left at its default.
 */
package app.scan;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;

import kotlin.text.StringsKt;

import kotlin.collections.SetsKt;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.InputStream;
import java.util.Arrays;

/**
 * probes audio format details. Formats with a parsable header are read from the
 * first 64 KiB of the file; everything else, and any header that could not be
 * parsed, goes through MediaExtractor on the content URI.
 */
public final class MediaFileScanner implements MediaProbe {

    /**
     * Serves as the MediaExtractor data source context and supplies the content resolver for the
     * header read.
     */
    private final Context context;

    public MediaFileScanner(Context context) {
        this.context = context;
    }

    /**
     * Returns the first track whose mime starts with "audio/", or null when no track qualifies or
     * when anything throws, including setDataSource. fromName is the normalized key, which serves
     * as the container hint and selects the mime override.
     */
    private final TrackInfo probeTracks(Uri uri, String fromName) {
        MediaExtractor ex = new MediaExtractor();

        try {
            ex.setDataSource(this.context, uri, null);
            int trackCount = ex.getTrackCount();

            for (int track = 0; track < trackCount; ++track) {
                MediaFormat format = ex.getTrackFormat(track);
                String mime = format.getString("mime");
                // The prefix check is case-sensitive because ignoreCase is false, so a mime such
                // as "Audio/x" is skipped.
                if (mime != null && StringsKt.startsWith(mime, "audio/", false)) {
                    Integer bitDepth = null;
                    // An explicit bits-per-sample value wins, and pcm-encoding is only consulted
                    // when it is absent. With neither key present, the bit depth stays null.
                    if (format.containsKey("bits-per-sample")) {
                        bitDepth = format.getInteger("bits-per-sample");
                    } else if (format.containsKey("pcm-encoding")) {
                        int encoding = format.getInteger("pcm-encoding");
                        // Maps the platform PCM encoding codes to bit depths, with codes 4 and 22
                        // both giving 32. Any other code gives null rather than a guess.
                        switch (encoding) {
                            case 2:
                                bitDepth = 16;
                                break;
                            case 3:
                                bitDepth = 8;
                                break;
                            case 4:
                                bitDepth = 32;
                                break;
                            case 21:
                                bitDepth = 24;
                                break;
                            case 22:
                                bitDepth = 32;
                                break;
                            default:
                                bitDepth = null;
                        }
                    }

                    // Missing sample-rate or channel-count keys become null. For the keys m4a,
                    // m4b, mp4 and alac, the reported mime is forced to "audio/mp4" whatever the
                    // track says, while codec and losslessness still come from the track mime.
                    return new TrackInfo(AudioFormats.INSTANCE.codecOf(mime), AudioFormats.INSTANCE.containerOf(mime, fromName), bitDepth, format.containsKey("sample-rate") ? format.getInteger("sample-rate") : null, format.containsKey("channel-count") ? format.getInteger("channel-count") : null, AudioFormats.INSTANCE.isLossless(mime), SetsKt.setOf(new String[]{"m4a", "m4b", "mp4", "alac"}).contains(fromName) ? "audio/mp4" : mime);
                }
            }

            // Reached when the source opened but no track had an audio mime; probe then falls back
            // to mimeFallback.
            return null;
        } catch (Exception ignored) {
            return null;
        } finally {
            try {
                // Release runs on every path, and a failure inside it is swallowed so it cannot
                // replace the value already being returned.
                ex.release();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * metadata probe. [uri] content:// URI; [name] file name.
     */
    @Override
    public TrackInfo probe(String uri, String name, String mimeFallback) {
        // This one key drives the cache lookup and the header-read decision, and it is passed to
        // probeTracks as the container hint.
        String key = AudioFormats.INSTANCE.normalizedKey(name);
        TrackInfo cached = AudioFormats.INSTANCE.cachedInfo(key);
        if (cached != null) {
            return cached;
        } else {
            Uri parsed = Uri.parse(uri);

            if (AudioFormats.INSTANCE.needsHeaderRead(key)) {
                try {
                    byte[] hdr = null;
                    // openInputStream can return null, which leaves hdr null and skips header
                    // parsing.
                    InputStream stream = this.context.getContentResolver().openInputStream(parsed);
                    if (stream != null) {
                        Throwable th = null;
                        try {
                            byte[] header = new byte[65536];
                            int i = 0;

                            // A single read may return fewer bytes than requested, so reading
                            // repeats until 65536 bytes are filled or end of stream gives -1. For
                            // a 10000-byte file, the loop stops with i = 10000.
                            while (i < 65536) {
                                int n = stream.read(header, i, 65536 - i);
                                if (n < 0) {
                                    break;
                                }
                                i += n;
                            }

                            // Trims the buffer to the bytes actually read, so a short file is not
                            // padded with zeros when it reaches parseHeader.
                            hdr = Arrays.copyOf(header, i);
                        } catch (Throwable t) {
                            th = t;
                            throw t;
                        } finally {
                            // Closes the stream on both paths; if the body threw, a close failure
                            // is attached to that throwable instead of masking it.
                            CloseableKt.closeFinally(stream, th);
                        }
                    }

                    if (hdr != null) {
                        TrackInfo headerInfo = AudioFormats.INSTANCE.parseHeader(key, hdr);
                        // A null parse means the header was not understood, so control continues
                        // to the extractor.
                        if (headerInfo != null) {
                            return headerInfo;
                        }
                    }
                } catch (Exception e) {
                    // The failure is only logged and does not abort the probe, so the extractor
                    // fallback still runs.
                    Log.w("NpodScanner", "header read failed: " + name, e);
                }
            }

            Intrinsics.checkNotNull(parsed);
            TrackInfo trackInfo = this.probeTracks(parsed, key);
            // Mask 63 covers bits 1 through 32, so the first six arguments take their defaults and
            // only mimeFallback is passed as given.
            return trackInfo == null ? new TrackInfo((String) null, (String) null, (Integer) null, (Integer) null, (Integer) null, (Boolean) null, mimeFallback, 63, (DefaultConstructorMarker) null) : trackInfo;
        }
    }
}
