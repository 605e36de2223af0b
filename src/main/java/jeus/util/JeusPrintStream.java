package jeus.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

import jeus.util.logging.JeusLogger;

/**
 * The console streams of a JEUS process.
 * <p>
 * {@link #out} and {@link #err} are the real console streams, taken before any redirection; code that talks to
 * the user (password prompts, the console log handler) uses them. {@link #setJeusStream()} redirects
 * System.out and System.err into the JEUS log: every line printed becomes a log record of the logger
 * "jeus.stdout" or "jeus.stderr" (so it reaches the handlers of the "jeus" logger).
 */
public class JeusPrintStream extends PrintStream {

	/** The real standard output. */
	public static final PrintStream out = System.out;

	/** The real standard error. */
	public static final PrintStream err = System.err;

	/** Set while the current thread logs a redirected line: whatever is printed meanwhile goes to the console. */
	private static final ThreadLocal<Boolean> logging = ThreadLocal.withInitial(() -> Boolean.FALSE);

	private JeusPrintStream(String loggerName, Level level, PrintStream console) {
		super(new LineLogStream(loggerName, level, console), true);
	}

	/**
	 * Redirects System.out and System.err into the JEUS log. A line printed while a log record is being written
	 * (e.g. by a handler or an error manager writing to System.err) goes to the real console instead, so there is
	 * no loop.
	 */
	public static synchronized void setJeusStream() {
		if (System.out instanceof JeusPrintStream && System.err instanceof JeusPrintStream) {
			return;
		}
		System.setOut(new JeusPrintStream("jeus.stdout", Level.INFO, out));
		System.setErr(new JeusPrintStream("jeus.stderr", Level.WARNING, err));
	}

	/**
	 * Puts the real console streams back.
	 */
	public static synchronized void resetStream() {
		System.out.flush();
		System.err.flush();
		System.setOut(out);
		System.setErr(err);
	}

	/** Collects the bytes of one line and logs the line at the newline. */
	private static final class LineLogStream extends OutputStream {
		private final String loggerName;
		private final Level level;
		private final PrintStream console;
		private final ByteArrayOutputStream line = new ByteArrayOutputStream(256);

		LineLogStream(String loggerName, Level level, PrintStream console) {
			this.loggerName = loggerName;
			this.level = level;
			this.console = console;
		}

		@Override
		public void write(int b) {
			if (logging.get()) {
				console.write(b);
				return;
			}
			String text = null;
			synchronized (this) {
				if (b == '\n') {
					text = takeLine();
				} else {
					line.write(b);
				}
			}
			if (text != null) {
				log(text);
			}
		}

		@Override
		public void write(byte[] b, int off, int len) {
			if (logging.get()) {
				console.write(b, off, len);
				return;
			}
			java.util.List<String> lines = null;
			synchronized (this) {
				for (int i = off; i < off + len; i++) {
					if (b[i] == '\n') {
						if (lines == null) {
							lines = new java.util.ArrayList<>(2);
						}
						lines.add(takeLine());
					} else {
						line.write(b[i]);
					}
				}
			}
			if (lines != null) {
				for (String text : lines) {
					log(text);
				}
			}
		}

		private String takeLine() {
			String text = new String(line.toByteArray(), Charset.defaultCharset());
			line.reset();
			if (text.endsWith("\r")) {
				text = text.substring(0, text.length() - 1);
			}
			return text;
		}

		private void log(String text) {
			logging.set(Boolean.TRUE);
			try {
				Logger logger = JeusLogger.getLogger(loggerName);
				if (logger.isLoggable(level)) {
					logger.log(level, text);
				}
			} finally {
				logging.set(Boolean.FALSE);
			}
		}
	}
}
