package jeus.util.logging.properties;

/**
 * Logger settings read from system properties.
 */
public final class JeusLoggerProperties {

	/**
	 * Whether the launcher stamps the GC log file name of a server with the start time
	 * (system property {@code jeus.logger.gclog.timestamp}, default false).
	 */
	public static boolean ATTACH_TIMESTAMP_ON_GC_LOG = Boolean.getBoolean("jeus.logger.gclog.timestamp");

	private JeusLoggerProperties() {
	}
}
