/*
 * Builds a small in-memory stereo DSF file and parses it with DsdContainer.parser to check the
 * channel count, block size, data offset, bit order, PCM rate and frame count. It then reads two
 * DoP frames through DopReader to check bit reversal, byte layout and the alternating marker byte.
 * Inputs that are not DSD, or that have audio blocks missing, must raise IOException.
 */
package app.dsd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DsdContainerTest {
    /**
     * Serves every read as a copy of part of the array; Arrays.copyOfRange pads with zero bytes
     * instead of throwing when a read runs past the end.
     */
    private static DataSource bytes(byte[] data) {
        return new DataSource() {
            @Override public byte[] readBytes(long offset, int size) { return Arrays.copyOfRange(data, (int) offset, (int) offset + size); }
            @Override public long getSize() { return data.length; }
        };
    }

    /** A stereo DSD64 DSF file of 32768 one-bit samples per channel in 4096-byte blocks. */
    private static byte[] dsf() {
        // The header chunks take 28, 52 and 12 bytes, so the audio starts at 92; two 4096-byte
        // blocks follow, one per channel, 8192 bytes in all.
        ByteBuffer b = ByteBuffer.allocate(92 + 8192).order(ByteOrder.LITTLE_ENDIAN);
        b.put("DSD ".getBytes()).putLong(28).putLong(92 + 8192).putLong(0);
        b.put("fmt ".getBytes()).putLong(52).putInt(1).putInt(0).putInt(2).putInt(2).putInt(2822400).putInt(1)
                .putLong(32768).putInt(4096).putInt(0);
        b.put("data".getBytes()).putLong(12 + 8192);
        b.put(92, (byte) 0x01).put(93, (byte) 0x02); // left channel, first two bytes
        b.put(92 + 4096, (byte) 0x80).put(93 + 4096, (byte) 0xC0); // right channel, first two bytes
        return b.array();
    }

    @Test
    public void parsesDsfAndPacksDopFramesWithReversedBitsAndAlternatingMarkers() throws IOException {
        DataSource source = bytes(dsf());
        DsdContainer format = DsdContainer.parser.parse(source);
        assertEquals(2, format.getChannels());
        assertEquals(4096, format.getBlockSize());
        assertEquals(92, format.getDataOffset());
        assertTrue(format.isLsbFirst());
        // 176400 is 2822400 divided by 16, the one-bit samples per channel that one DoP frame
        // carries; 32768 samples divided by 16 give 2048 frames.
        assertEquals(176400, format.getPcmRate());
        assertEquals(2048, format.getPackedFrameCount());

        byte[] frames = new DopReader(source, format).readFrames(0, 2);
        // frame 0: left = reversed 0x02, reversed 0x01, marker 0x05; right = reversed 0xC0, reversed 0x80, 0x05
        assertArrayEquals(new byte[]{0x40, (byte) 0x80, 0x05, 0x03, 0x01, 0x05}, Arrays.copyOf(frames, 6));
        // Each frame takes 3 bytes per channel, 6 in all, so index 8 is the marker of frame 1's
        // left channel, which switches from 0x05 to 0xFA.
        assertEquals((byte) 0xFA, frames[8]);
    }

    @Test
    public void rejectsFilesThatAreNotDsdOrAreCutShort() {
        // These 64 bytes hold no DSD header at all.
        assertThrows(IOException.class, () -> DsdContainer.parser.parse(bytes(new byte[64])));
        // Keeping only 92 + 4096 bytes leaves the left-channel block and drops the right one.
        byte[] cut = Arrays.copyOf(dsf(), 92 + 4096);
        // Offset 12 follows the 4-byte tag and the 8-byte chunk size and holds the file size.
        // Setting it to the cut length leaves the missing right block as the only mismatch, so the
        // parse fails with the truncation message.
        ByteBuffer.wrap(cut).order(ByteOrder.LITTLE_ENDIAN).putLong(12, cut.length);
        IOException e = assertThrows(IOException.class, () -> DsdContainer.parser.parse(bytes(cut)));
        assertEquals("DSD: truncated DSF audio", e.getMessage());
    }
}
