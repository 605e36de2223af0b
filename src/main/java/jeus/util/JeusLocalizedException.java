package jeus.util;

import jeus.util.message.JeusMessageBundles;

/**
 * An exception whose text is a JEUS message ({@code JeusMessage_X._N}), so that a caller can tell the cause
 * by its message number. Unchecked, so that it can also pass through MBean proxies.
 */
public class JeusLocalizedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int messageNumber;

	public JeusLocalizedException(int messageNumber, Object... args) {
		super(JeusMessageBundles.getMessage(messageNumber, args));
		this.messageNumber = messageNumber;
	}

	public JeusLocalizedException(int messageNumber, Throwable cause, Object... args) {
		super(JeusMessageBundles.getMessage(messageNumber, args), cause);
		this.messageNumber = messageNumber;
	}

	/**
	 * @return the id of the message this exception carries
	 */
	public int getMessageNumber() {
		return messageNumber;
	}
}
