package jeus.util.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public final class IOUtil {
	private IOUtil() {
	}

	/** Writes value into buf[offset..offset+3], most significant byte first. */
	public static void writeInt(byte[] buf, int offset, int value) {
		buf[offset] = (byte) (value >>> 24);
		buf[offset + 1] = (byte) (value >>> 16);
		buf[offset + 2] = (byte) (value >>> 8);
		buf[offset + 3] = (byte) value;
	}

	/**
	 * Reads len bytes into buf from off, unless the stream ends first.
	 *
	 * @return the number of bytes read: len, or less when the stream ended
	 */
	public static int readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
		int total = 0;
		while (total < len) {
			int n = in.read(buf, off + total, len - total);
			if (n < 0) {
				break;
			}
			total += n;
		}
		return total;
	}

	/** Closes it (a stream, socket, channel...), ignoring null and any failure. */
	public static void closeSilently(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException ignored) {
		}
	}
}
