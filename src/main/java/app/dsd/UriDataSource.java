/*
 * Opens a local file path or a content URI and serves random reads through the FileChannel of one
 * FileInputStream. For content URIs, an AssetFileDescriptor supplies the stream and a start offset
 * added to every read, so offset 0 is the start of the document's region. The size comes from the
 * descriptor's declared length when known, otherwise from the channel size minus that start
 * offset.
 */
package app.dsd;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.Closeable;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class UriDataSource implements DataSource, Closeable {
	private final FileInputStream stream;
	private final long startOffset;
	private final long length;
	private final AssetFileDescriptor descriptor;

	public UriDataSource(Context context, Uri uri) throws IOException {
		FileInputStream input = null;
		// Opened before the try block, so a failure here leaves nothing else open.
		descriptor = "content".equals(uri.getScheme()) ? context.getContentResolver().openAssetFileDescriptor(uri, "r") : null;
		startOffset = (descriptor != null) ? descriptor.getStartOffset() : 0;
		try {
			// A null scheme, meaning a bare path, is read as a file.
			if (!Arrays.asList(new String[]{null, "file", "content"}).contains(uri.getScheme())) {
				throw new IOException("DSD: local file required");
			}
			if ("content".equals(uri.getScheme())) {
				if (descriptor == null || (input = descriptor.createInputStream()) == null) {
					throw new IOException("DSD: unreadable document");
				}
			} else {
				String path = uri.getPath();
				if (path == null) {
					throw new IOException("DSD: missing path");
				}
				input = new FileInputStream(path);
			}
			long declared = (descriptor != null) ? descriptor.getDeclaredLength() : -1;
			// A negative declared length means the length is unknown, so the channel size is used
			// instead.
			length = (declared >= 0) ? descriptor.getDeclaredLength() : input.getChannel().size() - startOffset;
			if (getSize() < 0) {
				throw new IOException("DSD: document is not seekable");
			}
			stream = input;
		} catch (Exception e) {
			// Release whatever was opened before the failure.
			try { if (input != null) input.close(); } catch (Exception ignored) {}
			try { if (descriptor != null) descriptor.close(); } catch (Exception ignored) {}
			throw e;
		}
	}

	@Override
	public void close() throws IOException {
		stream.close();
	}

	@Override
	public byte[] readBytes(long offset, int size) throws IOException {
		// Comparing offset against getSize() - size checks the end without overflowing offset +
		// size; single reads are capped at 16 MiB.
		if (offset < 0 || size < 0 || size > 16777216 || offset > getSize() - size) {
			throw new EOFException("DSD: truncated data");
		}
		ByteBuffer buffer = ByteBuffer.allocate(size);
		// Every call sets the channel position itself, so a read does not depend on earlier calls.
		stream.getChannel().position(startOffset + offset);
		// A channel read may fill only part of the buffer, so this loops until the buffer is full
		// or the stream ends.
		while (buffer.hasRemaining()) {
			if (stream.getChannel().read(buffer) < 0) {
				throw new EOFException("DSD: truncated data");
			}
		}
		return buffer.array();
	}

	@Override
	public long getSize() {
		return length;
	}
}
