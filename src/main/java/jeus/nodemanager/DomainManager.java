package jeus.nodemanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jeus.nodemanager.exception.NodeManagerException;

/**
 * The servers of one domain that this node manager starts or monitors, and the domain-wide state of a
 * rolling patch.
 */
public class DomainManager {
	private final String domainName;

	private final ConcurrentHashMap<String, ServerLifeCycleManager> serverManagerMap = new ConcurrentHashMap<>();

	/** managed servers of the domain are booted (configuration downloaded) one at a time */
	private final Object bootingLock = new Object();

	private volatile String dasNodeManager;

	private volatile String rollingPatchInfo;

	private final List<String> restartServerList = Collections.synchronizedList(new ArrayList<>());

	public DomainManager(String domainName) {
		this.domainName = domainName;
	}

	public String getDomainName() {
		return domainName;
	}

	/** the manager of the server, created when there is none yet */
	public ServerLifeCycleManager addServerManager(String serverName) {
		return serverManagerMap.computeIfAbsent(serverName, name -> new ServerLifeCycleManager(domainName, name));
	}

	/** the manager of the server, or null */
	public ServerLifeCycleManager getServerManager(String serverName) {
		return serverManagerMap.get(serverName);
	}

	public Map<String, ServerLifeCycleManager> getServerManagerMap() {
		return serverManagerMap;
	}

	/**
	 * Forgets a server whose manager has gone down (stopped, or its process ended). Nothing happens when it is
	 * already forgotten, or when the manager under this name is not down: it belongs to a server started again
	 * since (the monitoring thread of the stopped one ends after that start), and stays.
	 */
	public void removeServerManager(String serverName) {
		ServerLifeCycleManager manager = serverManagerMap.get(serverName);
		if (manager != null && manager.getDownServer()) {
			serverManagerMap.remove(serverName, manager);
		}
	}

	/**
	 * Takes over a server that was started without this node manager (SET_SERVER_INFO): records its state and
	 * pid, connects to it and monitors it.
	 */
	public void setServerInfo(String serverName, String dasUrl, long pid, String serverState, String username,
			String password, boolean isAdminServer, String serverUrl) throws NodeManagerException {
		ServerLifeCycleManager manager = addServerManager(serverName);
		manager.initializeServerInfo(dasUrl, pid, serverState, username, password, isAdminServer, serverUrl);
	}

	public Object getBootingLock() {
		return bootingLock;
	}

	public String getDasNodeManager() {
		return dasNodeManager;
	}

	public void setDasNodeManager(String dasNodeManager) {
		this.dasNodeManager = dasNodeManager;
	}

	public String getRollingPatchInfo() {
		return rollingPatchInfo;
	}

	public void setRollingPatchInfo(String rollingPatchInfo) {
		this.rollingPatchInfo = rollingPatchInfo;
	}

	/** servers stopped for a rolling patch that are to be started again; never null */
	public List<String> getRestartServerList() {
		return restartServerList;
	}

	/** replaces the list; null empties it */
	public void setRestartServerList(List<String> servers) {
		synchronized (restartServerList) {
			if (servers == restartServerList) {
				return;
			}
			List<String> copy = servers == null ? new ArrayList<>() : new ArrayList<>(servers);
			restartServerList.clear();
			restartServerList.addAll(copy);
		}
	}
}
