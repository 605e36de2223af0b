package jeus.node.exception;

/**
 * A node manager command that failed: the node manager answered ERR, or the task could not be done.
 * Deliberately not an IOException (callers catch the two apart).
 */
public class NodeTaskCommandException extends Exception {
	private static final long serialVersionUID = 1L;

	public NodeTaskCommandException(String message) {
		super(message);
	}

	public NodeTaskCommandException(String message, Throwable cause) {
		super(message, cause);
	}
}
