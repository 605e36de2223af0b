package jeus.util.logging;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.logging.ErrorManager;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * A handler that writes formatted records to an output stream (JEUS line format by default).
 * <p>
 * Before each record is written, {@link #checkFileExist(long, LogRecord)} is called with the number of bytes
 * about to be written, so that a file handler can count the size of its file, re-create a removed file, or
 * rotate it; the record is then written to the (possibly new) stream.
 */
public class StreamHandler extends Handler {

	private OutputStream output;

	private boolean closed;

	/** Time of the record being published, -1 outside publish. */
	private long publishingMillis = -1;

	public StreamHandler() {
		setFormatter(new JeusLogRecord.LineFormatter());
	}

	public StreamHandler(OutputStream out, Formatter formatter) {
		setFormatter(formatter == null ? new JeusLogRecord.LineFormatter() : formatter);
		setOutputStream(out, 0);
	}

	/**
	 * Replaces the output stream: the current one is flushed and closed first.
	 *
	 * @param out        the new stream
	 * @param bufferSize size of the buffer put in front of the stream; 0 writes each record through at once
	 */
	protected synchronized void setOutputStream(OutputStream out, int bufferSize) {
		if (out == null) {
			throw new NullPointerException("output stream");
		}
		closeOutput();
		output = bufferSize > 0 ? new BufferedOutputStream(out, bufferSize) : out;
		closed = false;
	}

	protected synchronized void setOutputStream(OutputStream out) {
		setOutputStream(out, 0);
	}

	/**
	 * Hook called before a record is written.
	 *
	 * @param written the number of bytes of the record about to be written
	 * @param record  the record
	 * @throws FileNotFoundException when a file cannot be (re)opened
	 */
	protected void checkFileExist(long written, LogRecord record) throws FileNotFoundException {
	}

	/**
	 * @return the time of the record being published, or -1 when no record is being published
	 */
	synchronized long getPublishingMillis() {
		return publishingMillis;
	}

	@Override
	public synchronized void publish(LogRecord record) {
		if (closed || record == null || !isLoggable(record)) {
			return;
		}
		byte[] bytes;
		try {
			bytes = getFormatter().format(record).getBytes(charset());
		} catch (Exception e) {
			reportError(null, e, ErrorManager.FORMAT_FAILURE);
			return;
		}
		publishingMillis = record.getMillis();
		try {
			checkFileExist(bytes.length, record);
		} catch (Exception e) {
			reportError(e.getMessage(), e, ErrorManager.OPEN_FAILURE);
		} finally {
			publishingMillis = -1;
		}
		if (output == null) {
			return;
		}
		try {
			output.write(bytes);
		} catch (IOException e) {
			reportError(null, e, ErrorManager.WRITE_FAILURE);
		}
	}

	@Override
	public synchronized void flush() {
		if (output != null) {
			try {
				output.flush();
			} catch (IOException e) {
				reportError(null, e, ErrorManager.FLUSH_FAILURE);
			}
		}
	}

	@Override
	public synchronized void close() {
		closeOutput();
		closed = true;
	}

	private void closeOutput() {
		if (output != null) {
			try {
				output.flush();
				output.close();
			} catch (IOException e) {
				reportError(null, e, ErrorManager.CLOSE_FAILURE);
			}
			output = null;
		}
	}

	private Charset charset() {
		String encoding = getEncoding();
		return encoding == null ? Charset.defaultCharset() : Charset.forName(encoding);
	}
}
