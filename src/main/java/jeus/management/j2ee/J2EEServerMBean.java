package jeus.management.j2ee;

/**
 * management interface of a JEUS server, registered as
 * {@code JEUS:name=<server>,isTargetable=true,j2eeType=J2EEServer,JMXManager=<server>,J2EEDomain=<domain>}
 * and reached by the node manager over JMXMP.
 */
public interface J2EEServerMBean {
	/**
	 * the current life cycle state of the server
	 */
	JeusServerState getCurrentStatus();

	/**
	 * shuts the server down.
	 *
	 * @param timeout how long the server may take to stop its services, in milliseconds (-1: no limit)
	 * @return true when the server accepted the request and is going down
	 */
	boolean down(long timeout);
}
