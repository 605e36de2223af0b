package jeus.util.properties;

/**
 * How servers are started, from jeus.* system properties.
 */
public class JeusServerProperties {
	public static final String SERVER_IDENTIFIES_BY_LAUNCHER_PID_PROPERTY = "jeus.server.identifiesByLauncherPid";
	public static final String REPLICATE_SYSTEM_PROPERTIES_PROPERTY = "jeus.properties.replicate";
	public static final String JVM_VERSION_PROPERTY = "jeus.jvm.version";
	public static final String JVM_NATIVE_PROPERTY = "jeus.jvm.native";
	public static final String JVM_NT_SERVICE_PROPERTY = "jeus.jvm.ntservice";
	public static final String NO_LOGGING_JVM_PROPERTY = "jeus.jvm.nologging";

	/** a launcher names its password file after its own pid and passes it (-lcpid) to the server */
	public static boolean SERVER_IDENTIFIES_BY_LAUNCHER_PID = JeusBootstrapPropertyValues
			.getBooleanSystemProperty(SERVER_IDENTIFIES_BY_LAUNCHER_PID_PROPERTY, false);

	/** comma separated prefixes of the system properties passed on to a server (null: the caller's default) */
	public static String REPLICATE_SYSTEM_PROPERTIES = System.getProperty(REPLICATE_SYSTEM_PROPERTIES_PROPERTY);

	/** "hotspot" (-server), "old" (no -server/-client) or another value (-client) */
	public static String JVM_VERSION = System.getProperty(JVM_VERSION_PROPERTY, "hotspot");

	public static boolean JVM_NATIVE = JeusBootstrapPropertyValues.getBooleanSystemProperty(JVM_NATIVE_PROPERTY, false);

	public static boolean JVM_NT_SERVICE = JeusBootstrapPropertyValues
			.getBooleanSystemProperty(JVM_NT_SERVICE_PROPERTY, false);

	/** no JVM log file (-XX:LogFile) for the server */
	public static boolean NO_LOGGING_JVM = JeusBootstrapPropertyValues
			.getBooleanSystemProperty(NO_LOGGING_JVM_PROPERTY, false);
}
