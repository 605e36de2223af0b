package jeus.server.admin.config;

import jeus.util.message.JeusMessageBundles;

/**
 * The lock (a server's lock file, the domain configuration lock) is held by someone else.
 */
public class LockAlreadyHeldException extends Exception {
	private static final long serialVersionUID = 1L;

	public LockAlreadyHeldException(int messageId, String[] args) {
		super(JeusMessageBundles.getMessage(messageId, (Object[]) args));
	}
}
