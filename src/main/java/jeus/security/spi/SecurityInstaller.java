package jeus.security.spi;

/**
 * The security settings of this JVM, read once from system properties: jeus.security.defaultDomain (the
 * default security domain, SYSTEM_DOMAIN when unset) and jeus.security.off (true turns security off: JAAS
 * subjects then become the anonymous subject).
 */
public final class SecurityInstaller {

	/** The security environment of this JVM. */
	public static class Environment {
		public String defaultDomainName;
		public boolean securityOff;
	}

	private static final Environment environment = new Environment();

	static {
		environment.defaultDomainName = System.getProperty("jeus.security.defaultDomain", "SYSTEM_DOMAIN");
		environment.securityOff = Boolean.getBoolean("jeus.security.off");
	}

	private SecurityInstaller() {
	}

	public static Environment getEnvironment() {
		return environment;
	}

	public static boolean isSecurityOff() {
		return environment.securityOff;
	}
}
