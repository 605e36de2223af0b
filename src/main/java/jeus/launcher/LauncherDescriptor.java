package jeus.launcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jeus.util.message.JeusMessageBundles;
import jeus.util.properties.JeusBootstrapProperties;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.SecurityDomainType;
import jeus.xml.binding.jeusDD.ServerType;

/**
 * The launcher's view of domain.xml: the domain, and the server picked by {@link #setServerInfo(String)}.
 */
public class LauncherDescriptor implements ServerOptionReader {

	private final DomainType domainType;
	private final String domainName;

	private ServerType server;
	private List<String> jvmOptionList = new ArrayList<>();

	public LauncherDescriptor(DomainType domainType) {
		this(domainType, domainType.getName());
	}

	/**
	 * @param domainType domain.xml
	 * @param domainName the name of the domain directory under JEUS_HOME/domains
	 */
	protected LauncherDescriptor(DomainType domainType, String domainName) {
		this.domainType = domainType;
		this.domainName = domainName;
	}

	/**
	 * Selects the server whose options this descriptor gives.
	 *
	 * @param serverName a server of the domain
	 * @throws JeusLauncherRuntimeException when the domain has no such server (message _60)
	 */
	public void setServerInfo(String serverName) {
		ServerType found = findServer(serverName);
		if (found == null) {
			throw new JeusLauncherRuntimeException(JeusMessageBundles.getMessage(JeusMessage_Launcher._60, serverName));
		}
		server = found;
		jvmOptionList = new ArrayList<>(found.getJvmConfig().getJvmOption());
	}

	public boolean hasServer(String serverName) {
		return findServer(serverName) != null;
	}

	public String getAdminServerName() {
		return domainType.getAdminServerName();
	}

	/**
	 * @return the names of domain.xml's security domains
	 */
	public List<String> getSecurityDomainNames() {
		List<String> names = new ArrayList<>();
		for (SecurityDomainType securityDomain : domainType.getSecurityDomains().getSecurityDomain()) {
			if (securityDomain.getName() != null) {
				names.add(securityDomain.getName());
			}
		}
		return names;
	}

	private ServerType findServer(String serverName) {
		if (serverName == null) {
			return null;
		}
		for (ServerType candidate : domainType.getServers().getServer()) {
			if (serverName.equals(candidate.getName())) {
				return candidate;
			}
		}
		return null;
	}

	@Override
	public String getServerName() {
		return server == null ? null : server.getName();
	}

	@Override
	public boolean isProductionMode() {
		return Boolean.TRUE.equals(domainType.isProductionMode());
	}

	@Override
	public List<String> getJvmOptionList() {
		return jvmOptionList;
	}

	@Override
	public String getBootClassloaderAppendClassPath() {
		return server == null ? null : server.getJvmConfig().getBootClassloaderAppendClassPath();
	}

	@Override
	public String getJeusClassloaderAppendClassPath() {
		return server == null ? null : server.getJvmConfig().getJeusClassloaderAppendClassPath();
	}

	@Override
	public String getJeusClassloaderAppendDirs() {
		return server == null ? null : server.getJvmConfig().getJeusClassloaderAppendDirs();
	}

	@Override
	public String getProfileClassOptionName() {
		return server == null ? null : server.getJvmConfig().getProfileClassOption();
	}

	@Override
	public String getServerLogHome() {
		return server == null ? null : server.getLogHome();
	}

	@Override
	public String getDomainLogHome() {
		return domainType.getDomainLogHome();
	}

	/**
	 * @return JEUS_HOME/domains/&lt;domain&gt;/servers/&lt;server&gt;/logs
	 */
	@Override
	public String getDefaultLogHome() {
		return JeusBootstrapProperties.JEUS_HOME + File.separator + "domains" + File.separator + domainName
				+ File.separator + "servers" + File.separator + getServerName() + File.separator + "logs";
	}
}
