package app.scan;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

/**
 * Format knowledge for the probe, by file-extension key and by MIME type. parseHeader reads the
 * PCM layout of FLAC, WAV, AIFF and DSF from the start of the file; cachedInfo answers, without
 * opening the file, for formats MediaExtractor cannot open (DFF, APE, WavPack).
 */
public final class AudioFormats {
    public static final AudioFormats INSTANCE = new AudioFormats();

    private AudioFormats() {
    }

    /**
     * The lowercased extension of a file name, or "" when it has none.
     */
    public final String normalizedKey(String name) {
        String str = name == null ? "" : name;
        int dotIndex = str.lastIndexOf('.');
        if (dotIndex < 0) {
            return "";
        }
        String extension = str.substring(dotIndex + 1).trim();
        return extension.toLowerCase(Locale.ROOT);
    }

    public final TrackInfo cachedInfo(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        switch (key) {
            case "dff":
                return new TrackInfo("dsd", "dff", 1, null, null, true, "audio/x-dff");
            case "ape":
                return new TrackInfo("ape", "ape", null, null, null, true, "audio/x-ape");
            case "wv":
                return new TrackInfo("wavpack", "wv", null, null, null, true, "audio/x-wavpack");
            default:
                return null;
        }
    }

    public final boolean needsHeaderRead(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        switch (key) {
            case "flac":
            case "wav":
            case "aif":
            case "aiff":
            case "aifc":
            case "dsf":
                return true;
            default:
                return false;
        }
    }

    /**
     * Reads the format from the first bytes of a file, or returns null when they are not a
     * well-formed header of the format the key names (or hold a compressed payload the header does
     * not describe).
     */
    public final TrackInfo parseHeader(String key, byte[] header) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(header, "header");
        try {
            switch (key) {
                case "flac":
                    return parseFlac(header);
                case "wav":
                    return parseWav(header);
                case "aif":
                case "aiff":
                case "aifc":
                    return parseAiff(header);
                case "dsf":
                    return parseDsf(header);
                default:
                    return null;
            }
        } catch (IndexOutOfBoundsException e) {
            // A header cut short by the end of the bytes read.
            return null;
        }
    }

    /**
     * STREAMINFO, the first metadata block, after an optional ID3v2 tag.
     */
    private TrackInfo parseFlac(byte[] b) {
        int off = 0;
        if (tagIs(b, 0, "ID3")) {
            int size = ((b[6] & 0x7f) << 21) | ((b[7] & 0x7f) << 14) | ((b[8] & 0x7f) << 7) | (b[9] & 0x7f);
            off = 10 + size + ((b[5] & 0x10) != 0 ? 10 : 0);
        }
        if (!tagIs(b, off, "fLaC") || (b[off + 4] & 0x7f) != 0) {
            return null;
        }
        int p = off + 8 + 10;
        int sampleRate = ((b[p] & 0xff) << 12) | ((b[p + 1] & 0xff) << 4) | ((b[p + 2] & 0xf0) >> 4);
        int channels = ((b[p + 2] >> 1) & 0x07) + 1;
        int bitDepth = (((b[p + 2] & 0x01) << 4) | ((b[p + 3] & 0xf0) >> 4)) + 1;
        if (sampleRate == 0) {
            return null;
        }
        return new TrackInfo("flac", "flac", bitDepth, sampleRate, channels, true, "audio/flac");
    }

    /**
     * The "fmt " chunk of a RIFF/WAVE file; PCM and IEEE float only.
     */
    private TrackInfo parseWav(byte[] b) {
        if (!tagIs(b, 0, "RIFF") || !tagIs(b, 8, "WAVE")) {
            return null;
        }
        int p = 12;
        while (p + 8 <= b.length) {
            long size = le32(b, p + 4);
            if (tagIs(b, p, "fmt ")) {
                int q = p + 8;
                int format = le16(b, q);
                // WAVE_FORMAT_EXTENSIBLE: the real format code starts the SubFormat GUID.
                if (format == 0xfffe && size >= 40) {
                    format = le16(b, q + 24);
                }
                if (format != 1 && format != 3) {
                    return null;
                }
                return new TrackInfo(format == 1 ? "pcm" : "pcm_float", "wav", le16(b, q + 14), (int) le32(b, q + 4), le16(b, q + 2), true, "audio/wav");
            }
            // Chunks are padded to an even size.
            p += 8 + (int) size + (int) (size & 1);
        }
        return null;
    }

    /**
     * The COMM chunk of an AIFF or AIFF-C file; uncompressed PCM and float only.
     */
    private TrackInfo parseAiff(byte[] b) {
        if (!tagIs(b, 0, "FORM") || !(tagIs(b, 8, "AIFF") || tagIs(b, 8, "AIFC"))) {
            return null;
        }
        boolean aifc = tagIs(b, 8, "AIFC");
        int p = 12;
        while (p + 8 <= b.length) {
            long size = be32(b, p + 4);
            if (tagIs(b, p, "COMM")) {
                int q = p + 8;
                int channels = (short) be16(b, q);
                int bitDepth = (short) be16(b, q + 6);
                int sampleRate = (int) Math.round(extended80(b, q + 8));
                String codec = "pcm";
                if (aifc && size >= 22) {
                    if (tagIs(b, q + 18, "fl32") || tagIs(b, q + 18, "FL32") || tagIs(b, q + 18, "fl64")) {
                        codec = "pcm_float";
                    } else if (!tagIs(b, q + 18, "NONE") && !tagIs(b, q + 18, "sowt")) {
                        return null;
                    }
                }
                return new TrackInfo(codec, "aiff", bitDepth, sampleRate, channels, true, "audio/aiff");
            }
            p += 8 + (int) size + (int) (size & 1);
        }
        return null;
    }

    /**
     * The "DSD " chunk (28 bytes) followed by the "fmt " chunk of a DSF file.
     */
    private TrackInfo parseDsf(byte[] b) {
        if (!tagIs(b, 0, "DSD ") || !tagIs(b, 28, "fmt ")) {
            return null;
        }
        int channels = (int) le32(b, 52);
        int sampleRate = (int) le32(b, 56);
        return new TrackInfo("dsd", "dsf", 1, sampleRate, channels, true, "audio/x-dsf");
    }

    public final String codecOf(String mime) {
        Intrinsics.checkNotNullParameter(mime, "mime");
        switch (mime) {
            case "audio/mpeg":
                return "mp3";
            case "audio/mp4a-latm":
                return "aac";
            case "audio/raw":
                return "pcm";
            case "audio/3gpp":
                return "amr";
            default:
                // audio/flac, audio/alac, audio/opus, audio/vorbis, audio/ac3, ... name their codec.
                int slash = mime.indexOf('/');
                return slash < 0 ? mime : mime.substring(slash + 1);
        }
    }

    /**
     * The container, from the file key first and the MIME type second.
     */
    public final String containerOf(String mime, String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        switch (key) {
            case "m4a":
            case "m4b":
            case "mp4":
            case "alac":
                return "mp4";
            case "ogg":
            case "oga":
            case "opus":
                return "ogg";
            case "mka":
            case "webm":
                return "matroska";
            case "aif":
            case "aiff":
            case "aifc":
                return "aiff";
            default:
                break;
        }
        if (key.length() > 0) {
            return key;
        }
        return mime == null ? null : codecOf(mime);
    }

    public final boolean isLossless(String mime) {
        Intrinsics.checkNotNullParameter(mime, "mime");
        switch (mime) {
            case "audio/flac":
            case "audio/alac":
            case "audio/raw":
                return true;
            default:
                return false;
        }
    }

    private static boolean tagIs(byte[] b, int off, String tag) {
        if (off < 0 || off + tag.length() > b.length) {
            return false;
        }
        for (int i = 0; i < tag.length(); i++) {
            if (b[off + i] != (byte) tag.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static int le16(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    private static long le32(byte[] b, int off) {
        return (le16(b, off) | ((long) le16(b, off + 2) << 16)) & 0xffffffffL;
    }

    private static int be16(byte[] b, int off) {
        return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
    }

    private static long be32(byte[] b, int off) {
        return (((long) be16(b, off) << 16) | be16(b, off + 2)) & 0xffffffffL;
    }

    /**
     * An IEEE 754 80-bit extended value (AIFF's sample rate).
     */
    private static double extended80(byte[] b, int off) {
        int exponent = ((b[off] & 0x7f) << 8) | (b[off + 1] & 0xff);
        long mantissa = (be32(b, off + 2) << 32) | be32(b, off + 6);
        if (exponent == 0 && mantissa == 0) {
            return 0;
        }
        double value = (double) (mantissa >>> 1) * 2.0 + (mantissa & 1);
        double result = Math.scalb(value, exponent - 16383 - 63);
        return (b[off] & 0x80) != 0 ? -result : result;
    }
}
