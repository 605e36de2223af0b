package jeus.nodemanager.exception;

import java.io.IOException;

import jeus.util.message.JeusMessageBundles;

/**
 * Failure of a node manager operation. It is an IOException because the node manager reports it on the same
 * paths as I/O failures (a request answered with ERR, a pid file that cannot be read).
 */
public class NodeManagerException extends IOException {
	private static final long serialVersionUID = 1L;

	public NodeManagerException() {
		super();
	}

	public NodeManagerException(String message) {
		super(message);
	}

	public NodeManagerException(Throwable cause) {
		super(cause);
	}

	public NodeManagerException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param messageId a message number (JeusMessage_* class), formatted with args
	 */
	public NodeManagerException(int messageId, Object... args) {
		super(JeusMessageBundles.getMessage(messageId, args));
	}
}
