package jeus.util.properties;

/**
 * Properties every JEUS program needs from its start.
 */
public class JeusBootstrapProperties {
	public static final String JEUS_HOME_PROPERTY = "jeus.home";

	/** the JEUS installation directory: the system property jeus.home (null when not set) */
	public static String JEUS_HOME = System.getProperty(JEUS_HOME_PROPERTY);
}
