package jeus.security.util;

import jeus.util.logging.JeusLogger;

/**
 * The logger of the security classes.
 */
public final class LoggerUtil {

	/**
	 * The logger shared by the security classes; all of them log under "jeus.security".
	 */
	public static final JeusLogger logger = JeusLogger.getLogger("jeus.security");

	private LoggerUtil() {
	}
}
