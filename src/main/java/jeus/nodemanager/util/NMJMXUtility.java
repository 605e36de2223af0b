package jeus.nodemanager.util;

import java.io.IOException;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * JMX look-ups the node manager makes on a server it manages
 */
public class NMJMXUtility {
	private NMJMXUtility() {
	}

	/**
	 * the object name of the J2EEServer MBean of the server
	 *
	 * @throws InstanceNotFoundException when the server has no such MBean
	 */
	public static ObjectName queryJ2EEServer(MBeanServerConnection connection, String serverName)
			throws IOException, MalformedObjectNameException, InstanceNotFoundException {
		ObjectName pattern = new ObjectName("*:j2eeType=J2EEServer,name=" + serverName + ",*");
		Set<ObjectName> names = connection.queryNames(pattern, null);
		if (names == null || names.isEmpty()) {
			throw new InstanceNotFoundException("No J2EEServer MBean of the server [" + serverName + "]");
		}
		return names.iterator().next();
	}
}
