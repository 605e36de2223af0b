package jeus.util.message;

import java.util.logging.Level;

import jeus.util.logging.message.ErrorMsgManager;

/**
 * Messages of the security service.
 */
public class JeusMessage_Security extends JeusMessage {
	public static final String moduleName = "Security";

	public static int _9;
	public static final String _9_MSG = "Creating the password credential failed: {0}";
	public static final Level _9_LEVEL = Level.WARNING;

	public static int _77;
	public static final String _77_MSG = "Updating the login cache file [{0}] failed: {1}";
	public static final Level _77_LEVEL = Level.WARNING;

	public static int _79;
	public static final String _79_MSG = "The login information was saved to the cache file [{0}].";
	public static final Level _79_LEVEL = Level.INFO;

	// the message ids above are assigned here
	static {
		ErrorMsgManager.init(JeusMessage_Security.class);
	}
}
