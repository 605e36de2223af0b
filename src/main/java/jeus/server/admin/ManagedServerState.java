package jeus.server.admin;

/**
 * Outcome of starting a managed server through a node manager, as the DAS sees it.
 * RUNNING and STANDBY match the JeusServerState names that the node manager answers with.
 */
public enum ManagedServerState {
	RUNNING,
	STANDBY,
	FAILED
}
