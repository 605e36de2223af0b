package jeus.util;

public class JeusRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public JeusRuntimeException() {
	}

	public JeusRuntimeException(String message) {
		super(message);
	}

	public JeusRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public JeusRuntimeException(Throwable cause) {
		super(cause);
	}
}
