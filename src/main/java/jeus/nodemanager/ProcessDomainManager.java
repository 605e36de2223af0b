package jeus.nodemanager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * the process managers of one domain, by process name
 */
public abstract class ProcessDomainManager<T extends ProcessManager> {
	private final String domainName;

	private final Map<String, T> processManagerMap = new ConcurrentHashMap<String, T>();

	protected ProcessDomainManager(String domainName) {
		this.domainName = domainName;
	}

	public String getDomainName() {
		return domainName;
	}

	public void addProcessManager(String processName, T manager) {
		processManagerMap.put(processName, manager);
	}

	public T getProcessManager(String processName) {
		return processName == null ? null : processManagerMap.get(processName);
	}

	public T removeProcessManager(String processName) {
		return processManagerMap.remove(processName);
	}

	public Map<String, T> getProcessManagerMap() {
		return processManagerMap;
	}
}
