package jeus.launcher;

/**
 * A launcher failure that ends the start of a server (bad domain, wrong server, ...).
 */
public class JeusLauncherRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JeusLauncherRuntimeException(String message) {
		super(message);
	}

	public JeusLauncherRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
