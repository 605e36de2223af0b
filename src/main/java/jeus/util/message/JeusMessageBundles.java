package jeus.util.message;

import jeus.util.logging.message.ErrorMsgManager;

/**
 * Gives the text of a JEUS message from its id.
 */
public final class JeusMessageBundles {

	private JeusMessageBundles() {
	}

	/**
	 * @param messageId the id of a message ({@code JeusMessage_X._N})
	 * @param args      the arguments of the {n} place holders; when given, the text is formatted with MessageFormat
	 * @return the message text
	 */
	public static String getMessage(int messageId, Object... args) {
		return ErrorMsgManager.getErrorStringMessage(messageId, args);
	}
}
