/*
 * Helpers for local audio: build a 44-byte little-endian PCM WAV header for a given format and
 * duration, and read the total stream length back from such a header. It can also test a byte
 * array against a fixed 16-byte ASF signature and decide whether a URI is local. buildWavHeader
 * and readTotalLength share the same layout, with the data size stored at offset 40.
 */
package com.lanrelor.exoplayerradio;

import android.net.Uri;

import kotlin.text.Charsets;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class WavHeaders {
    public static final WavHeaders INSTANCE = new WavHeaders();

    // Leading 16 bytes of an ASF (WMA) file.
    private static final byte[] signature = new byte[]{
            (byte) 0x30, (byte) 0x26, (byte) 0xb2, (byte) 0x75,
            (byte) 0x8e, (byte) 0x66, (byte) 0xcf, (byte) 0x11,
            (byte) 0xa6, (byte) 0xd9, (byte) 0x00, (byte) 0xaa,
            (byte) 0x00, (byte) 0x62, (byte) 0xce, (byte) 0x6c
    };

    private WavHeaders() {
    }

    /**
     * Accepts 8000 to 192000 Hz, 1 or 2 channels and 2 or 3 bytes per sample, and truncates the
     * frame count before multiplying. Example: 1 s at 44100 Hz stereo with 2-byte samples gives
     * 44100 × 2 × 2 = 176400 data bytes and a RIFF size of 176436.
     */
    public final byte[] buildWavHeader(int sampleRate, int channelCount, long durationUs, int sampleBytes) throws IOException {
        if (8000 > sampleRate || sampleRate >= 192001 || 1 > channelCount || channelCount >= 3
                || 2 > sampleBytes || sampleBytes >= 4) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (durationUs <= 0 || durationUs > 86400000000L) {
            throw new IOException("Local audio: invalid duration");
        }
        long dataSize = (((durationUs * ((long) sampleRate)) / 1000000L) * ((long) channelCount)) * ((long) sampleBytes);
        // The cap is 4294967295 − 36, so 36 + dataSize still fits the unsigned 32-bit RIFF size
        // field. The int casts keep the low 32 bits, which hold that unsigned value.
        if (dataSize <= 0 || dataSize > 4294967259L) {
            throw new IOException("Local audio: duration outside WAV limits");
        }
        ByteBuffer out = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        Charset charset = Charsets.UTF_8;
        byte[] bytes = "RIFF".getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        out.put(bytes);
        out.putInt((int) ((((long) 36) + dataSize)));
        byte[] bytes2 = "WAVEfmt ".getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(bytes2, "getBytes(...)");
        out.put(bytes2);
        out.putInt(16);
        out.putShort((short) 1);
        out.putShort((short) channelCount);
        out.putInt(sampleRate);
        out.putInt((sampleRate * channelCount) * sampleBytes);
        out.putShort((short) (channelCount * sampleBytes));
        out.putShort((short) (sampleBytes * 8));
        byte[] bytes3 = "data".getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(bytes3, "getBytes(...)");
        out.put(bytes3);
        out.putInt((int) dataSize);
        byte[] array = out.array();
        Intrinsics.checkNotNullExpressionValue(array, "array(...)");
        return array;
    }

    public final boolean hasSignature(byte[] bytes) {
        Intrinsics.checkNotNullParameter(bytes, "bytes");
        // Arrays.equals also compares lengths, so only an array of exactly 16 bytes can match.
        return Arrays.equals(bytes, signature);
    }

    public final boolean isLocalUri(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        // A URI with no scheme counts as local.
        return Intrinsics.areEqual(uri.getScheme(), "content") || Intrinsics.areEqual(uri.getScheme(), "file") || uri.getScheme() == null;
    }

    public final long readTotalLength(byte[] header) {
        Intrinsics.checkNotNullParameter(header, "header");
        // Reads the data size at offset 40 as unsigned and adds the 44 header bytes, so a data
        // size of 176400 gives 176444.
        return ((long) 44) + (((long) ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(40)) & 4294967295L);
    }
}
