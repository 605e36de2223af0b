package jeus.server.exceptions;

/**
 * The domain named in a request does not exist.
 */
public class DomainNotExistException extends Exception {
	private static final long serialVersionUID = 1L;

	public DomainNotExistException(String message) {
		super(message);
	}

	public DomainNotExistException(String message, Throwable cause) {
		super(message, cause);
	}
}
