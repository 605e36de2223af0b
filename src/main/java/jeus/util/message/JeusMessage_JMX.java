package jeus.util.message;

import java.util.logging.Level;

import jeus.util.logging.message.ErrorMsgManager;

/**
 * Messages of the JMX client side.
 */
public class JeusMessage_JMX extends JeusMessage {
	public static final String moduleName = "JMX";

	public static int JMX_06;
	public static final String JMX_06_MSG = "Failed to connect to the server [{0}] through JMX.";
	public static final Level JMX_06_LEVEL = Level.WARNING;

	// the message ids above are assigned here
	static {
		ErrorMsgManager.init(JeusMessage_JMX.class);
	}
}
