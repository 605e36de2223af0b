package jeus.util.logging;

import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import jeus.util.JeusPrintStream;

/**
 * Sets up the JEUS logging of a process.
 */
public final class JeusLoggerUtil {

	private JeusLoggerUtil() {
	}

	/**
	 * Names the JVM in the log lines and shows the records of the "jeus" loggers on the console (the real
	 * standard output, even when System.out is redirected), instead of through the JDK's root handlers.
	 */
	public static synchronized void initializeLogger(String jvmId) {
		if (jvmId != null) {
			JeusLogRecord.JVM_ID = jvmId;
		}
		JeusLogger root = JeusLogger.getLogger(JeusLogger.ROOT_NAME);
		for (Handler h : root.getHandlers()) {
			if (h instanceof ConsoleHandler) {
				return;
			}
		}
		root.addHandler(new ConsoleHandler(JeusPrintStream.out));
		root.setUseParentHandlers(false);
	}

	/**
	 * Writes records to a console stream, each at once. Closing it leaves the console open.
	 */
	public static class ConsoleHandler extends StreamHandler {

		public ConsoleHandler(PrintStream console) {
			super(console, null);
		}

		@Override
		public synchronized void publish(LogRecord record) {
			super.publish(record);
			flush();
		}

		@Override
		public synchronized void close() {
			flush();
		}
	}
}
