/*
 * Random-access byte source that reads a fixed-size range at an absolute offset and reports its
 * total length.
 */
package app.dsd;

import java.io.IOException;

public interface DataSource {
	byte[] readBytes(long offset, int size) throws IOException;
	long getSize();
}
