package jeus.util.properties;

public class JeusPropertyValues {
	/**
	 * System properties that a launcher or node manager passes on to the server it starts (as -Dname=value, when
	 * set here and not already among the server's JVM options).
	 */
	public static String[] propertiesForContainer = {
			JeusBootstrapProperties.JEUS_HOME_PROPERTY,
			"jeus.baseport",
			JeusServerProperties.JVM_VERSION_PROPERTY,
			JeusServerProperties.REPLICATE_SYSTEM_PROPERTIES_PROPERTY
	};
}
