/*
 * Describes the audio layout of a DSF or DFF file as read by the nested parser, and derives PCM
 * rate, packed frame count and duration from it. parse reads the first 16 bytes, picks DSF or DFF
 * from the magic, then checks sizes and offsets against the DataSource length before building the
 * immutable container. DopReader uses channels, data offset, block size and bit order to locate
 * DSD bytes; a block size of 0 marks byte-interleaved DFF data. Two containers are equal only when
 * all nine fields match, and hashCode folds the same fields.
 */
package app.dsd;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class DsdContainer {
	private final String kind;
	private final int bitRate;
	private final int channels;
	private final long sampleCount;
	private final long dataOffset;
	private final int blockSize;
	private final boolean lsbFirst;
	/**
	 * DSF parsing sets this to 0 when the metadata offset is out of range; tagLength is 0 whenever
	 * no valid ID3 header was read.
	 */
	private final long tagOffset;
	private final int tagLength;

	public DsdContainer(String kind, int bitRate, int channels, long sampleCount, long dataOffset, int blockSize,
	                    boolean lsbFirst, long tagOffset, int tagLength) {
		this.kind = kind;
		this.bitRate = bitRate;
		this.channels = channels;
		this.sampleCount = sampleCount;
		this.dataOffset = dataOffset;
		this.blockSize = blockSize;
		this.lsbFirst = lsbFirst;
		this.tagOffset = tagOffset;
		this.tagLength = tagLength;
	}

	/** DoP carries 16 DSD bits in one PCM frame, so the PCM rate is bitRate / 16. */
	public int getPcmRate() {
		return bitRate / 16;
	}

	public int getBitRate() {
		return bitRate;
	}

	/** Length in packed DoP frames. */
	public long getPackedFrameCount() {
		// Counts samples of one channel; for example, 2822400 samples give 176400 frames, and a
		// remainder under 16 bits is dropped.
		return sampleCount / 16;
	}

	public long getDurationMicros() {
		// After parsing, sampleCount is at most bitRate * 86400, so the product stays near or
		// below 1.1e18 and fits in a long; for example, 2822400 samples at 2822400 give 1000000.
		return sampleCount * 1_000_000 / bitRate;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public int getChannels() {
		return channels;
	}

	public long getDataOffset() {
		return dataOffset;
	}

	public boolean isLsbFirst() {
		return lsbFirst;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DsdContainer)) {
			return false;
		}
		DsdContainer other = (DsdContainer) o;
		return kind.equals(other.kind) && bitRate == other.bitRate && channels == other.channels
			&& sampleCount == other.sampleCount && dataOffset == other.dataOffset && blockSize == other.blockSize
			&& lsbFirst == other.lsbFirst && tagOffset == other.tagOffset && tagLength == other.tagLength;
	}

	@Override
	public int hashCode() {
		return (((((((kind.hashCode() * 31 + Integer.hashCode(bitRate)) * 31 + Integer.hashCode(channels)) * 31
			+ Long.hashCode(sampleCount)) * 31 + Long.hashCode(dataOffset)) * 31 + Integer.hashCode(blockSize)) * 31
			+ Boolean.hashCode(lsbFirst)) * 31 + Long.hashCode(tagOffset)) * 31 + Integer.hashCode(tagLength);
	}

	@Override
	public String toString() {
		return "DsdContainer(kind=" + kind + ", bitRate=" + bitRate + ", channels=" + channels + ", sampleCount=" + sampleCount
			+ ", dataOffset=" + dataOffset + ", blockSize=" + blockSize + ", lsbFirst=" + lsbFirst + ", tagOffset=" + tagOffset
			+ ", tagLength=" + tagLength + ")";
	}

	/**
	 * Has no fields, and is reached only through the shared parser field because its constructor
	 * is private.
	 */
	public static final class DsdContainerParser {
		private DsdContainerParser() {
		}

		public DsdContainer parse(DataSource source) throws IOException {
			// 16 bytes cover both magic checks: DSF needs 12, and DFF needs the form type at
			// offset 12.
			byte[] head = source.readBytes(0, 16);
			if (!looksLikeDsd(head)) {
				throw new IOException("Not a DSF/DFF file");
			}
			return readFourCC(head, 0).equals("DSD ") ? parseDsf(source) : parseDff(source, head);
		}

	/** Detects DSF or DFF from the first bytes, independent of the file extension. */
	public boolean looksLikeDsd(byte[] head) {
		// A DSF file starts with "DSD " followed by a little-endian chunk size of 28.
		if (head.length >= 12 && readFourCC(head, 0).equals("DSD ") && littleEndianBuffer(head).getLong(4) == 28)
			return true;
		return head.length >= 16 && readFourCC(head, 0).equals("FRM8") && readFourCC(head, 12).equals("DSD ");
	}

	private DsdContainer parseDsf(DataSource source) throws IOException {
		// The first 92 bytes hold a 28-byte DSD chunk, a 52-byte fmt chunk from offset 28 and the
		// 12-byte data chunk header from offset 80, all little-endian.
		byte[] header = source.readBytes(0, 92);
		ByteBuffer dsf = littleEndianBuffer(header);
		long totalSize = dsf.getLong(12);
		if (totalSize < 92 || totalSize > source.getSize() ||
			!readFourCC(header, 28).equals("fmt ") || dsf.getLong(32) != 52 || dsf.getInt(40) != 1 || dsf.getInt(44) != 0 ||
			!readFourCC(header, 80).equals("data")) {
			throw new IOException("DSD: invalid DSF header");
		}
		int bitRate = dsf.getInt(56);
		int channels = dsf.getInt(52);
		long sampleCount = dsf.getLong(64);
		validateFormat(bitRate, channels, sampleCount);
		int bitOrder = dsf.getInt(60);
		int blockSize = dsf.getInt(72);
		// The stored data chunk size includes its own 12-byte header.
		long declaredData = dsf.getLong(84) - 12;
		// Bit order 1 means LSB first and 8 means MSB first. The block size must be even and
		// within 2..65536, so each packed frame's byte pair stays in one block.
		if (!Arrays.asList(new Integer[]{1, 8}).contains(bitOrder) || blockSize < 2 || blockSize >= 65537 || blockSize % 2 != 0) {
			throw new IOException("DSD: invalid DSF block format");
		}
		long byteCount = (sampleCount + 7) / 8;
		int stride = blockSize;
		// Audio is stored in whole blocks per channel. For example, 2822400 samples give 352800
		// bytes, rounded up to 87 blocks of 4096, which is 356352 bytes; stereo then needs 712704.
		// This keeps DopReader's full-block reads inside the data.
		long requiredPayload = (byteCount + stride - 1) / stride * stride * channels;
		if (declaredData < requiredPayload || declaredData > totalSize - 92) {
			throw new IOException("DSD: truncated DSF audio");
		}
		// Offset of the metadata chunk; ignored unless it lies after the audio data and inside the file.
		long tagOffset = dsf.getLong(20);
		long dataOffset = 92;
		if (tagOffset < dataOffset + declaredData || tagOffset >= totalSize) {
			tagOffset = 0;
		}
		// Audio starts right after the 92-byte header, and bitOrder 1 becomes lsbFirst.
		return new DsdContainer("DSF", bitRate, channels, sampleCount, dataOffset, blockSize, bitOrder == 1, tagOffset, readId3Size(source, tagOffset));
	}

	/**
	 * Walks the big-endian chunks of the FRM8 container from offset 16, after its form type. It
	 * collects rate, channels and codec from PROP, plus the location of the DSD audio and an
	 * optional ID3 tag.
	 */
	private DsdContainer parseDff(DataSource source, byte[] header) throws IOException {
		ByteBuffer buffer = bigEndianBuffer(header);
		long containerSize = buffer.getLong(4);
		// containerSize counts the bytes after the 12-byte FRM8 header, so the whole container
		// must fit inside the source.
		if (containerSize < 4 || containerSize > source.getSize() - 12) {
			throw new IOException("DSD: invalid DFF size");
		}
		int bitRate = 0;
		int channels = 0;
		long dataOffset = 0;
		long dataSize = 0;
		long tagOffset = 0;
		int tagLength = 0;
		String command = "";
		long position = 16;
		int scanned = 0;
		long end = containerSize + 12;
		while (position <= end - 12) {
			// Caps the scan at 1024 chunks; if it stops early, position stays below end and the
			// final check rejects the file.
			if (scanned++ >= 1024) {
				break;
			}
			header = source.readBytes(position, 12);
			String id = readFourCC(header, 0);
			long size = bigEndianBuffer(header).getLong(4);
			// Rejects a chunk whose payload would run past the container end, checked by
			// subtraction to avoid overflow.
			if (size < 0 || size > end - position - 12) {
				throw new IOException("DSD: invalid DFF chunk");
			}
			long payload = position + 12;
			switch (id) {
				case "PROP":
					// The PROP payload begins with a 4-byte "SND " type, so its sub-chunks start 4
					// bytes in.
					if (size < 4 || !readFourCC(source.readBytes(payload, 4), 0).equals("SND ")) {
						throw new IOException("DSD: invalid DFF properties");
					}
					long nested = payload + 4;
					int nestedScanned = 0;
					while (nested <= payload + size - 12) {
						// Caps the property scan at 128 sub-chunks; stopping here raises no error.
						if (nestedScanned++ >= 128) {
							break;
						}
						byte[] nestedHeader = source.readBytes(nested, 12);
						String nestedId = readFourCC(nestedHeader, 0);
						long nestedSize = bigEndianBuffer(nestedHeader).getLong(4);
						if (nestedSize < 0 || nestedSize > payload + size - nested - 12) {
							throw new IOException("DSD: invalid DFF property");
						}
						switch (nestedId) {
							case "FS  ":
								if (nestedSize < 4) {
									throw new IOException("DSD: missing rate");
								}
								bitRate = bigEndianBuffer(source.readBytes(nested + 12, 4)).getInt();
								break;
							case "CHNL":
								if (nestedSize < 2) {
									throw new IOException("DSD: missing channels");
								}
								// Only the first 2 bytes, the channel count, are read, as an
								// unsigned value.
								channels = bigEndianBuffer(source.readBytes(nested + 12, 2)).getShort() & 0xffff;
								break;
							case "CMPR":
								if (nestedSize < 4) {
									throw new IOException("DSD: missing codec");
								}
								command = readFourCC(source.readBytes(nested + 12, 4), 0);
								break;
						}
						// Chunks are padded to even length; for example, a 5-byte payload moves
						// the cursor by 12 + 5 + 1 = 18.
						nested += 12 + nestedSize + (nestedSize & 1);
					}
					break;
				case "DSD ":
					dataOffset = payload;
					dataSize = size;
					break;
				case "DST ":
					throw new IOException("DSD: compressed DST is not supported");
				case "ID3 ":
					tagOffset = payload;
					tagLength = readId3Size(source, payload);
					// A tag that claims more bytes than its chunk holds is dropped.
					if (tagLength > size) tagLength = 0;
					break;
			}
			position += 12 + size + (size & 1);
		}
		// Requires a DSD chunk, a "DSD " codec from CMPR, 1 or 2 channels, and data that splits
		// evenly across channels. Trailing bytes shorter than a chunk header also leave position
		// below end.
		if (position < end || dataOffset == 0 || !command.equals("DSD ") || channels < 1 || channels >= 3 || dataSize % channels != 0) {
			throw new IOException("DSD: unsupported or malformed DFF");
		}
		// Each byte holds 8 one-bit samples; for example, 705600 stereo bytes give 352800 bytes
		// per channel and 2822400 samples.
		long sampleCount = 8 * (dataSize / channels);
		validateFormat(bitRate, channels, sampleCount);
		// Block size 0 and MSB-first make DopReader read the data as byte-interleaved without bit
		// reversal.
		return new DsdContainer("DFF", bitRate, channels, sampleCount, dataOffset, 0, false, tagOffset, tagLength);
	}

	private int readId3Size(DataSource source, long tagOffset) throws IOException {
		// A tag needs its 10-byte header inside the source; a result of 0 means no tag.
		if (tagOffset <= 0 || tagOffset > source.getSize() - 10) {
			return 0;
		}
		byte[] header = source.readBytes(tagOffset, 10);
		if (!new String(header, 0, 3, kotlin.text.Charsets.US_ASCII).equals("ID3")) {
			return 0;
		}
		// The tag size is stored as four 7-bit bytes.
		for (int i = 6; i <= 9; i++) {
			// Any set high bit makes the size invalid, so the tag is ignored.
			if ((header[i] & 0x80) != 0) {
				return 0;
			}
		}
		int size = 0;
		for (int i = 6; i <= 9; i++) {
			// For example, bytes 00 00 02 01 give 2 * 128 + 1 = 257, and adding the 10-byte header
			// gives 267.
			size = (size << 7) | (header[i] & 0x7f);
		}
		size += 10;
		// Tags over 16 MiB, or running past the end of the source, count as absent.
		if (size > 16777216 || size > source.getSize() - tagOffset) {
			return 0;
		}
		return size;
	}

	private void validateFormat(int bitRate, int channels, long sampleCount) throws IOException {
		// Accepts only the six listed bit rates, 1 or 2 channels, and at most 86400 seconds of
		// samples; the long cast keeps bitRate * 86400 from overflowing an int.
		if (!Arrays.asList(new Integer[]{2822400, 5644800, 11289600, 3072000, 6144000, 12288000}).contains(bitRate) ||
			channels < 1 || channels >= 3 || sampleCount <= 0 || sampleCount > (long) bitRate * 86400) {
			throw new IOException("DSD: unsupported rate, channels or duration");
		}
	}

	private String readFourCC(byte[] bytes, int offset) {
		return new String(bytes, offset, 4, kotlin.text.Charsets.US_ASCII);
	}

	private ByteBuffer littleEndianBuffer(byte[] bytes) {
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	private ByteBuffer bigEndianBuffer(byte[] bytes) {
		return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
	}
	}

	/**
	 * Shared parser instance, which keeps no state between calls.
	 */
	public static final DsdContainerParser parser = new DsdContainerParser();
}
