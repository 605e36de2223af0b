package jeus.node.exception;

/**
 * A node name that nodes.xml does not define (or no node of this machine).
 */
public class NoSuchNodeException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoSuchNodeException(String message) {
		super(message);
	}

	public NoSuchNodeException(String message, Throwable cause) {
		super(message, cause);
	}
}
