package jeus.management.enterprise.agent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import jeus.security.base.Subject;
import jeus.util.HostInfo;

/**
 * keeps one JMXMP connector per server address ({@code host:port} of the server's address file) and hands out
 * MBeanServerConnections over it. A connector that fails or closes is dropped, and the next call connects anew.
 */
public class MBeanServerConnectionClientManager2 {
	private static final MBeanServerConnectionClientManager2 instance = new MBeanServerConnectionClientManager2();

	/** environment key under which the caller's subject travels with the connector (as the node manager does) */
	public static final String SUBJECT_KEY = "jeus.subject";

	private final Map<String, JMXConnector> connectors = new ConcurrentHashMap<String, JMXConnector>();

	private MBeanServerConnectionClientManager2() {
	}

	public static MBeanServerConnectionClientManager2 getInstance() {
		return instance;
	}

	/**
	 * connects (or reuses the connector) to the server at the given address. The returned connection follows
	 * the retry mode of {@link RemoteMBeanServerConnectionInvocationHandler} when a call fails.
	 */
	public MBeanServerConnection get(HostInfo hostInfo, Subject subject) throws IOException {
		String address = hostInfo.composeServerAddress();
		// connect now, so that an unreachable server is reported to the caller at once
		getConnector(address, subject);
		return RemoteMBeanServerConnectionInvocationHandler.newProxy(this, address, subject);
	}

	/**
	 * the cached connector of the address, or a new one
	 */
	JMXConnector getConnector(String address, Subject subject) throws IOException {
		JMXConnector connector = connectors.get(address);
		if (connector != null) {
			return connector;
		}
		synchronized (this) {
			connector = connectors.get(address);
			if (connector == null) {
				connector = connect(address, subject);
				connectors.put(address, connector);
			}
			return connector;
		}
	}

	/**
	 * forgets the connector of the address (only if it is still the cached one) and closes it
	 */
	void drop(String address, JMXConnector connector) {
		connectors.remove(address, connector);
		try {
			connector.close();
		} catch (IOException ignore) {
		}
	}

	private JMXConnector connect(final String address, Subject subject) throws IOException {
		JMXServiceURL url = new JMXServiceURL("service:jmx:jmxmp://" + address);
		Map<String, Object> env = new HashMap<String, Object>();
		env.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "jeus.management.remote.protocol");
		if (subject != null) {
			env.put(SUBJECT_KEY, subject);
		}
		final JMXConnector connector = JMXConnectorFactory.connect(url, env);
		connector.addConnectionNotificationListener(new NotificationListener() {
			public void handleNotification(Notification notification, Object handback) {
				String type = notification.getType();
				if (JMXConnectionNotification.FAILED.equals(type) || JMXConnectionNotification.CLOSED.equals(type)) {
					connectors.remove(address, connector);
				}
			}
		}, null, null);
		return connector;
	}
}
