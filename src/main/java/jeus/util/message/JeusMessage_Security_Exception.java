package jeus.util.message;

import jeus.util.logging.message.ErrorMsgManager;

/**
 * Texts of the exceptions thrown by the security service.
 */
public class JeusMessage_Security_Exception extends JeusMessage {
	public static final String moduleName = "Security_Exception";

	public static int _1;
	public static final String _1_MSG = "Serializing the subject failed.";

	public static int _15;
	public static final String _15_MSG = "The principal class is null.";

	public static int _16;
	public static final String _16_MSG = "Deserializing the subject failed.";

	// the message ids above are assigned here
	static {
		ErrorMsgManager.init(JeusMessage_Security_Exception.class);
	}
}
