/*
 * Robolectric tests of MediaFileScanner.probe, which takes a file URI, a name and an optional MIME
 * type and returns a TrackInfo. A FLAC file is described from its own header bytes. An m4a file is
 * described from the track that ShadowMediaExtractor registers for its URI. A file that cannot be
 * read keeps only the MIME it was given. write puts each byte array in the cache folder and
 * returns its file URI.
 */
package app.scan;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaFileScannerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private String write(String name, byte[] bytes) throws Exception {
        File file = new File(ctx.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return Uri.fromFile(file).toString();
    }

    @Test
    public void flacLayoutComesFromStreamInfo() throws Exception {
        // 4 bytes of "fLaC", a 4-byte block header, then a 34-byte stream-info body.
        ByteBuffer b = ByteBuffer.allocate(4 + 4 + 34);
        // The low bits of the header give the block length 34, the body size allocated here.
        b.put("fLaC".getBytes("US-ASCII")).putInt(0x80000000 | 34);
        // Skips the 10 bytes of block-size and frame-size fields that come before the sample rate.
        b.position(b.position() + 10);
        // sample rate (20 bits), channels - 1 (3), bits per sample - 1 (5), total samples (36)
        b.putLong((96000L << 44) | (1L << 41) | (23L << 36) | 12345L);
        String uri = write("a.flac", b.array());

        // Worked from the packed long: bits-per-sample field 23 gives 24, channel field 1 gives 2,
        // sample rate 96000. The reported MIME is "audio/flac", not the "audio/x-flac" passed in.
        assertEquals(new TrackInfo("flac", "flac", 24, 96000, 2, true, "audio/flac"),
                new MediaFileScanner(ctx).probe(uri, "a.flac", "audio/x-flac"));
    }

    @Test
    public void otherFormatsGoThroughMediaExtractorAndMp4FilesReportAudioMp4() throws Exception {
        String uri = write("b.m4a", new byte[64]);
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        // Registers an AAC track for this URI's data source, so the extractor finds it although
        // the file holds only zero bytes.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(ctx, Uri.parse(uri), null), format, new byte[0]);

        // "audio/mp4a-latm" is reported as codec "aac" in container "mp4", with no bit depth, and
        // the MIME "audio/mp4" is supplied although none was given.
        assertEquals(new TrackInfo("aac", "mp4", null, 44100, 2, false, "audio/mp4"),
                new MediaFileScanner(ctx).probe(uri, "b.m4a", null));
    }

    @Test
    public void unreadableFileKeepsOnlyTheGivenMime() throws Exception {
        String uri = write("c.flac", "not a flac stream".getBytes("US-ASCII"));

        // Text instead of a FLAC header leaves every probed field null; only the given MIME is
        // echoed back.
        assertEquals(new TrackInfo(null, null, null, null, null, null, "audio/flac"),
                new MediaFileScanner(ctx).probe(uri, "c.flac", "audio/flac"));
    }
}
