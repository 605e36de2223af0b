package jeus.util.properties;

public class JeusSecurityProperties {
	public static final String MASTER_PASSWORD_PROPERTY = "jeus.security.master";

	/** the master password of the protect mode given at start (null when not given) */
	public static String MASTER_PASSWORD = System.getProperty(MASTER_PASSWORD_PROPERTY);
}
