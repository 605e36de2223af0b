package jeus.util.message;

import jeus.util.logging.message.ErrorMsgManager;

/**
 * Messages of the server side (descriptors).
 */
public class JeusMessage_Server1 extends JeusMessage {
	public static final String moduleName = "Server1";

	public static int _807;
	public static final String _807_MSG = "The descriptor read from domain.xml is not a domain descriptor: {0}.";

	// the message ids above are assigned here
	static {
		ErrorMsgManager.init(JeusMessage_Server1.class);
	}
}
