package jeus.util.launcher;

import jeus.util.server.DomainContext;

/**
 * The environment of a launcher.
 */
public interface LauncherContext {
	/**
	 * Creates the context of the launcher's domain, which currentDomain() gives from then on.
	 *
	 * @param domainName the domain (null: the implementation picks it)
	 * @param option implementation specific, may be null
	 */
	DomainContext createDomainContext(String domainName, Object option);

	DomainContext currentDomain();

	void setServerName(String serverName);

	/** whether the server starts without its Domain Administration Server */
	boolean isIndependentMode();

	String getJeusHome();
}
