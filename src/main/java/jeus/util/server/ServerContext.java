package jeus.util.server;

import jeus.util.HostInfo;

/**
 * The environment of a running server: JEUS_HOME, its domain, its name and its own address.
 */
public class ServerContext {
	private final String jeusHome;
	private final String serverName;
	private final HostInfo localServerHostInfo;
	private final DomainContext domain;

	public ServerContext(String jeusHome, String domainName, String serverName, HostInfo localServerHostInfo) {
		this.jeusHome = jeusHome;
		this.serverName = serverName;
		this.localServerHostInfo = localServerHostInfo;
		this.domain = new DomainContext(jeusHome, domainName);
	}

	public String getServerName() {
		return serverName;
	}

	/** the listen address of this server */
	public HostInfo getLocalServerHostInfo() {
		return localServerHostInfo;
	}

	public String getJeusHome() {
		return jeusHome;
	}

	public DomainContext getDomain() {
		return domain;
	}

	@Override
	public String toString() {
		return "ServerContext[" + serverName + "@" + localServerHostInfo + ", " + domain + "]";
	}
}
