/*
 * Turns DSD bytes from a DataSource into DoP PCM, using a DsdContainer's layout to choose between
 * two paths: a byte-interleaved path when the block size is 0, and a per-channel block path
 * otherwise. Each packed frame takes two consecutive DSD bytes per channel. The marker alternates
 * by absolute frame index, so successive calls continue the pattern. The block path keeps the last
 * block it read across calls and rereads only when a frame falls in another block.
 */
package app.dsd;

import java.io.IOException;

/**
 * Reads DSD data and packs it into 24-bit PCM frames carrying the DoP 0x05/0xFA marker.
 * One DSD block covers blockSize bytes per channel. Bits are reversed for LSB-first DSD.
 */
public final class DopReader {
	private final DataSource source;
	private final DsdContainer format;
	/**
	 * -1 means no block is cached yet.
	 */
	private long cachedBlockIndex = -1;
	private byte[] cachedBlock = new byte[0];

	public DopReader(DataSource source, DsdContainer format) {
		this.source = source;
		this.format = format;
	}

	public byte[] readFrames(long firstPacked, int packed) throws IOException {
		// Written as firstPacked > count - packed so that firstPacked + packed is checked without
		// overflow; at most 8192 frames are read per call.
		if (firstPacked < 0 || packed < 0 || packed > 8192 || firstPacked > format.getPackedFrameCount() - packed) {
			throw new IllegalArgumentException("Failed requirement.");
		}
		byte[] pcm = new byte[packed * format.getChannels() * 3];
		if (format.getBlockSize() == 0) {
			byte[] raw = source.readBytes(format.getDataOffset() + firstPacked * 2 * format.getChannels(),
				packed * 2 * format.getChannels());
			for (int frame = 0; frame < packed; frame++) {
				for (int channel = 0; channel < format.getChannels(); channel++) {
					// Stereo example: frame 0 reads raw[0..3] as L0 R0 L1 R1, so channel 1 takes
					// earlier byte raw[1] and later byte raw[2 + 1] = raw[3].
					int sourceIndex = frame * 2 * format.getChannels() + channel;
					int targetIndex = (frame * format.getChannels() + channel) * 3;
					pcm[targetIndex] = raw[format.getChannels() + sourceIndex];
					pcm[targetIndex + 1] = raw[sourceIndex];
					pcm[targetIndex + 2] = ((firstPacked + frame) % 2 == 0) ? (byte) 0x05 : (byte) 0xFA;
				}
			}
		} else {
			for (int frame = 0; frame < packed; frame++) {
				long packedIndex = firstPacked + frame;
				long byteIndex = packedIndex * 2;
				// Each channel's part of a block holds blockSize bytes of that channel. For
				// example, with blockSize 4096, packed index 2048 gives byteIndex 4096, block 1,
				// offset 0. With the even block sizes the DSF parser accepts and an even
				// byteIndex, inBlock + 1 stays in the same block.
				long blockIndex = byteIndex / format.getBlockSize();
				if (blockIndex != cachedBlockIndex) {
					cachedBlock = source.readBytes(format.getDataOffset() + blockIndex * format.getBlockSize() * format.getChannels(),
						format.getBlockSize() * format.getChannels());
					cachedBlockIndex = blockIndex;
				}
				for (int channel = 0; channel < format.getChannels(); channel++) {
					int inBlock = channel * format.getBlockSize() + (int) (byteIndex % format.getBlockSize());
					int targetIndex = (frame * format.getChannels() + channel) * 3;
					// The later DSD byte is written first, the earlier one second, then the DoP marker.
					pcm[targetIndex] = reverseBits(cachedBlock[inBlock + 1]);
					pcm[targetIndex + 1] = reverseBits(cachedBlock[inBlock]);
					pcm[targetIndex + 2] = (packedIndex % 2 == 0) ? (byte) 0x05 : (byte) 0xFA;
				}
			}
		}
		return pcm;
	}

	private byte reverseBits(byte value) {
		if (format.isLsbFirst()) {
			// Integer.reverse mirrors all 32 bits, moving the reversed byte into the top eight,
			// which the shift brings back down; for example, 0x01 becomes 0x80.
			return (byte) (Integer.reverse(value & 0xff) >>> 24);
		}
		return value;
	}
}
