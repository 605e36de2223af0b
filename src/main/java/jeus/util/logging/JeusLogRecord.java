package jeus.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import jeus.util.logging.message.ErrorMsgManager;

/**
 * A log record that knows the JEUS message it was made from, and the JEUS log line format.
 * <p>
 * A line looks like {@code [2026.12.10 23:40:01][2] [nodemanager-12] [NodeManager-101] The node manager is
 * starting.}: time, level number (0 SEVERE, 1 WARNING, 2 INFO, 3 CONFIG, 4 FINE, 5 FINER, 6 FINEST),
 * JVM id and thread id, module and message number (only for a message-id record), the message, then the stack
 * trace if there is one.
 */
public class JeusLogRecord extends LogRecord {

	private static final long serialVersionUID = 1L;

	/** The id of this JVM in the log lines ("launcher", "nodemanager", ...). */
	public static String JVM_ID = "jeus";

	private final int messageId;

	/**
	 * A record of a JEUS message: its text is already formatted with the arguments.
	 */
	public JeusLogRecord(Level level, int messageId, String text) {
		super(level, text);
		this.messageId = messageId;
	}

	/**
	 * @return the message id ({@code JeusMessage_X._N})
	 */
	public int getMessageId() {
		return messageId;
	}

	/**
	 * @return "module-number" of the message, e.g. "NodeManager-101"
	 */
	public String getMessageCode() {
		return ErrorMsgManager.getMessageCode(messageId);
	}

	/**
	 * @return the JEUS level number of a level
	 */
	public static int levelNumber(Level level) {
		int v = level.intValue();
		if (v >= Level.SEVERE.intValue()) {
			return 0;
		} else if (v >= Level.WARNING.intValue()) {
			return 1;
		} else if (v >= Level.INFO.intValue()) {
			return 2;
		} else if (v >= Level.CONFIG.intValue()) {
			return 3;
		} else if (v >= Level.FINE.intValue()) {
			return 4;
		} else if (v >= Level.FINER.intValue()) {
			return 5;
		}
		return 6;
	}

	/**
	 * The plain JEUS line formatter.
	 */
	public static class LineFormatter extends Formatter {

		private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss");

		private static final String NEWLINE = System.lineSeparator();

		@Override
		public String format(LogRecord record) {
			StringBuilder sb = new StringBuilder(128);
			sb.append('[').append(TIME.format(Instant.ofEpochMilli(record.getMillis()).atZone(ZoneId.systemDefault())))
					.append("][").append(levelNumber(record.getLevel())).append("] [")
					.append(JVM_ID).append('-').append(record.getLongThreadID()).append("] ");
			if (record instanceof JeusLogRecord) {
				String code = ((JeusLogRecord) record).getMessageCode();
				if (code != null) {
					sb.append('[').append(code).append("] ");
				}
			}
			sb.append(formatMessage(record)).append(NEWLINE);
			Throwable thrown = record.getThrown();
			if (thrown != null) {
				StringWriter sw = new StringWriter();
				try (PrintWriter pw = new PrintWriter(sw)) {
					thrown.printStackTrace(pw);
				}
				sb.append(sw);
			}
			return sb.toString();
		}
	}
}
