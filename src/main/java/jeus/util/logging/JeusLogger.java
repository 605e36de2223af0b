package jeus.util.logging;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.properties.JeusBootstrapProperties;

/**
 * The JEUS logger: a {@link Logger} that also logs JEUS messages by id
 * ({@code log(JeusMessage_X._N_LEVEL, JeusMessage_X._N, args...)}).
 * <p>
 * The log files of a process hang on the "jeus" logger, so that every "jeus.*" logger of the process writes to
 * them: {@link #createDefaultFileLauncherLogger(String, String)} for a launcher,
 * {@link #createDefaultFileNodeManagerLogger(JeusLogger, String, boolean)} for the node manager.
 */
public class JeusLogger extends Logger {

	/** The name of the top JEUS logger, which holds the handlers of the process. */
	public static final String ROOT_NAME = "jeus";

	public static final String LAUNCHER_LOG_FILE_NAME = "JeusLauncher.log";

	public static final String STANDBY_SUFFIX = "_standby";

	/** Strong references: the LogManager only keeps loggers weakly, and handlers must not get lost. */
	private static final Map<String, JeusLogger> loggers = new ConcurrentHashMap<>();

	protected JeusLogger(String name) {
		super(name, null);
	}

	/**
	 * @return the JeusLogger of that name, registered with the LogManager (so it sits in the logger tree)
	 */
	public static JeusLogger getLogger(String name) {
		JeusLogger logger = loggers.get(name);
		if (logger != null) {
			return logger;
		}
		synchronized (loggers) {
			logger = loggers.get(name);
			if (logger != null) {
				return logger;
			}
			LogManager manager = LogManager.getLogManager();
			Logger existing = manager.getLogger(name);
			if (existing instanceof JeusLogger) {
				logger = (JeusLogger) existing;
			} else {
				logger = new JeusLogger(name);
				if (existing != null || !manager.addLogger(logger)) {
					// a plain Logger holds the name already: log through it
					logger.setParent(existing != null ? existing : manager.getLogger(name));
				}
			}
			loggers.put(name, logger);
			return logger;
		}
	}

	/**
	 * Logs a JEUS message. The text is the message's, formatted with the params; a Throwable given last also
	 * becomes the record's thrown (its stack trace is logged).
	 */
	public void log(Level level, int messageId, Object... params) {
		if (!isLoggable(level)) {
			return;
		}
		Throwable thrown = null;
		if (params != null && params.length > 0 && params[params.length - 1] instanceof Throwable) {
			thrown = (Throwable) params[params.length - 1];
		}
		JeusLogRecord record = new JeusLogRecord(level, messageId,
				ErrorMsgManager.getErrorStringMessage(messageId, params));
		record.setThrown(thrown);
		record.setLoggerName(getName());
		log(record);
	}

	/**
	 * Logs a plain message at INFO.
	 */
	public void log(String msg) {
		log(Level.INFO, msg);
	}

	/**
	 * Logs a plain message with its exception at WARNING.
	 */
	public void log(String msg, Throwable t) {
		log(Level.WARNING, msg, t);
	}

	/**
	 * Flushes the handlers this logger writes to (its own and those of its parents).
	 */
	public void flush() {
		for (Logger l = this; l != null; l = l.getUseParentHandlers() ? l.getParent() : null) {
			for (Handler h : l.getHandlers()) {
				h.flush();
			}
		}
	}

	/**
	 * Closes the log files this logger writes to: the FileHandlers of this logger and of its parents are closed
	 * and removed. Other handlers (the console) are only flushed.
	 */
	public void close() {
		for (Logger l = this; l != null; l = l.getUseParentHandlers() ? l.getParent() : null) {
			for (Handler h : l.getHandlers()) {
				if (h instanceof FileHandler) {
					l.removeHandler(h);
					h.close();
				} else {
					h.flush();
				}
			}
		}
	}

	/**
	 * Starts the launcher log file JEUS_HOME/domains/&lt;domain&gt;/servers/&lt;server&gt;/logs/JeusLauncher.log
	 * (appended to, rotated daily) on the "jeus" logger.
	 *
	 * @return the "jeus" logger; when the file cannot be opened it says so and logs without the file
	 */
	public static JeusLogger createDefaultFileLauncherLogger(String domainName, String serverName) {
		JeusLogger root = getLogger(ROOT_NAME);
		String jeusHome = JeusBootstrapProperties.JEUS_HOME;
		if (jeusHome == null) {
			root.log(Level.WARNING, "JEUS_HOME (jeus.home) is not set: the launcher log file is not written.");
			return root;
		}
		File logFile = new File(jeusHome + File.separator + "domains" + File.separator + domainName + File.separator
				+ "servers" + File.separator + serverName + File.separator + "logs", LAUNCHER_LOG_FILE_NAME);
		attachFileHandler(root, logFile);
		return root;
	}

	/**
	 * Starts the node manager log file on the "jeus" logger (the logger given, when it is not a "jeus.*" one),
	 * replacing the log file started before. A standby node manager writes to the same name with "_standby" before
	 * the extension (JeusNodeManager_standby.log). The file is appended to and rotated daily. The JDK's root
	 * handlers are no longer used.
	 */
	public static void createDefaultFileNodeManagerLogger(JeusLogger logger, String logFileName, boolean isStandby) {
		String name = logger == null ? ROOT_NAME : logger.getName();
		JeusLogger target = name.equals(ROOT_NAME) || name.startsWith(ROOT_NAME + ".") ? getLogger(ROOT_NAME) : logger;
		if (logFileName == null || logFileName.isEmpty()) {
			target.log(Level.WARNING, "No node manager log file is configured.");
			return;
		}
		if (isStandby) {
			logFileName = standbyFileName(logFileName);
		}
		target.setUseParentHandlers(false);
		attachFileHandler(target, new File(logFileName));
	}

	/**
	 * @return the log file name of a standby node manager: "_standby" before the extension
	 */
	public static String standbyFileName(String logFileName) {
		File f = new File(logFileName);
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		String standby = dot > 0 ? name.substring(0, dot) + STANDBY_SUFFIX + name.substring(dot) : name + STANDBY_SUFFIX;
		return f.getParent() == null ? standby : new File(f.getParent(), standby).getPath();
	}

	/**
	 * Replaces the FileHandlers of the logger with one that writes the given file, appending, rotated every day
	 * into the same directory as &lt;name&gt;_&lt;yyyyMMdd&gt;.&lt;ext&gt;.
	 */
	private static void attachFileHandler(JeusLogger logger, File logFile) {
		logFile = logFile.getAbsoluteFile();
		for (Handler h : logger.getHandlers()) {
			if (h instanceof FileHandler) {
				logger.removeHandler(h);
				h.close();
			}
		}
		String dir = logFile.getParent();
		String name = logFile.getName();
		int dot = name.lastIndexOf('.');
		String pattern = dot > 0 ? name.substring(0, dot) + "_%d{1}" + name.substring(dot) : name + "_%d{1}";

		Map<String, Object> props = new HashMap<>();
		props.put("fileName", logFile.getPath());
		props.put("pattern", pattern);
		props.put("enableRotation", Boolean.TRUE);
		props.put("rotationDir", dir + File.separator);
		props.put("validDay", 1);
		props.put("append", Boolean.TRUE);
		props.put("bufferSize", 0);
		try {
			FileHandler handler = new FileHandler();
			handler.setProperty(props);
			logger.addHandler(handler);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Opening the log file " + logFile + " failed.", e);
		}
	}
}
