package jeus.nodemanager;

/**
 * Constants shared by the node manager and its clients.
 */
public final class NodeManagerConstants {
	/** every request and answer line starts with this code */
	public static final String MAGIC_CODE = "_NM973630NM_";

	/** what a rolling patch does when a server fails to stop or restart (travels as its name) */
	public enum ActionOnErrorType {
		CONTINUE,
		STOP,
		ROLLBACK
	}

	private NodeManagerConstants() {
	}
}
