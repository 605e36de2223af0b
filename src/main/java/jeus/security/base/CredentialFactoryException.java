package jeus.security.base;

/**
 * The credential of a CredentialFactory could not be made.
 */
public class CredentialFactoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public CredentialFactoryException(String message) {
		super(message);
	}

	public CredentialFactoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
