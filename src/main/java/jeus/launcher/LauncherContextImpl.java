package jeus.launcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jeus.util.launcher.LauncherContext;
import jeus.util.properties.JeusBootstrapProperties;
import jeus.util.server.DomainContext;

/**
 * The environment of a launcher: JEUS_HOME, the domain and the server it starts.
 */
public class LauncherContextImpl implements LauncherContext {

	private final String jeusHome = JeusBootstrapProperties.JEUS_HOME;

	private DomainContext domainContext;
	private String serverName;
	private boolean independentMode;

	/**
	 * Creates the context of the launcher's domain.
	 *
	 * @param domainName the domain; null for the only domain under JEUS_HOME/domains
	 * @param option not used
	 * @return the domain context, also given by {@link #currentDomain()}
	 */
	@Override
	public DomainContext createDomainContext(String domainName, Object option) {
		if (jeusHome == null) {
			throw new JeusLauncherRuntimeException("JEUS_HOME is not set: start the launcher with -Djeus.home=<JEUS_HOME>.");
		}
		if (domainName == null) {
			domainName = findOnlyDomain();
		}
		domainContext = new DomainContext(jeusHome, domainName);
		return domainContext;
	}

	private String findOnlyDomain() {
		File domainsDir = new File(jeusHome, "domains");
		List<String> domainNames = new ArrayList<>();
		File[] files = domainsDir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					domainNames.add(file.getName());
				}
			}
		}
		if (domainNames.size() != 1) {
			throw new JeusLauncherRuntimeException("Give the domain with -domain: " + domainsDir.getAbsolutePath()
					+ " holds " + domainNames.size() + " domains " + domainNames + ".");
		}
		return domainNames.get(0);
	}

	@Override
	public DomainContext currentDomain() {
		return domainContext;
	}

	@Override
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	/**
	 * @return whether the server starts without its Domain Administration Server (-independent, or the
	 *         configuration could not be received from it)
	 */
	@Override
	public boolean isIndependentMode() {
		return independentMode;
	}

	public void setIndependentMode(boolean independentMode) {
		this.independentMode = independentMode;
	}

	@Override
	public String getJeusHome() {
		return jeusHome;
	}
}
