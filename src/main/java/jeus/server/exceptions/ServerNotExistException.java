package jeus.server.exceptions;

/**
 * The server named in a request does not exist in its domain.
 */
public class ServerNotExistException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServerNotExistException(String message) {
		super(message);
	}

	public ServerNotExistException(String message, Throwable cause) {
		super(message, cause);
	}
}
