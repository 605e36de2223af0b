package jeus.nodemanager.exception;

/**
 * A request line that does not follow the node manager protocol.
 */
public class InvalidMessageException extends NodeManagerException {
	private static final long serialVersionUID = 1L;

	public InvalidMessageException() {
		super();
	}

	public InvalidMessageException(String message) {
		super(message);
	}
}
