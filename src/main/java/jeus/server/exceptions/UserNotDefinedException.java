package jeus.server.exceptions;

/**
 * No user (or no password) is given for an operation that needs one.
 */
public class UserNotDefinedException extends Exception {
	private static final long serialVersionUID = 1L;

	public UserNotDefinedException(String message) {
		super(message);
	}

	public UserNotDefinedException(String message, Throwable cause) {
		super(message, cause);
	}
}
