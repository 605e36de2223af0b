package jeus.nodemanager.filetransfer;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jeus.config.ConfigurationType;
import jeus.security.base.Subject;
import jeus.server.filetransfer.ConfigurationSynchronizer;
import jeus.util.HostInfo;

/**
 * The node manager's configuration synchronizer: one per DAS and domain, kept between server starts so that its
 * connection to the DAS is reused. The server name, subject and configuration list of each start are set on it.
 */
public class ConfigurationSynchronizerOnNM extends ConfigurationSynchronizer {
	private static final Map<String, ConfigurationSynchronizerOnNM> instances = new HashMap<>();

	protected ConfigurationSynchronizerOnNM(HostInfo hostInfo, String domainName, String serverName, Subject subject,
			List<ConfigurationType> configList) {
		super(hostInfo, domainName, serverName, subject, configList);
	}

	public static synchronized ConfigurationSynchronizerOnNM getInstance(HostInfo hostInfo, String domainName,
			String serverName, Subject subject, List<ConfigurationType> configList) {
		String key = hostInfo.composeServerAddress() + "/" + domainName;
		ConfigurationSynchronizerOnNM synchronizer = instances.get(key);
		if (synchronizer == null) {
			synchronizer = new ConfigurationSynchronizerOnNM(hostInfo, domainName, serverName, subject, configList);
			instances.put(key, synchronizer);
		}
		return synchronizer;
	}

	public synchronized void setServerName(String serverName) {
		this.serverName = serverName;
	}

	/**
	 * Sets the subject of the next download. The connection to the DAS was authenticated with the former
	 * subject, so it is closed when the subject changes; the next download connects again.
	 */
	public synchronized void setSubject(Subject subject) {
		if (subject == null || subject.equals(this.subject)) {
			return;
		}
		try {
			disconnect();
		} catch (IOException ignored) {
			// the connection is closed in any case
		}
		this.subject = subject;
	}

	public synchronized void setConfigSyncMap(List<ConfigurationType> configList) {
		this.configurationTypeList = configList;
	}
}
