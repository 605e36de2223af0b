package jeus.util.message;

import jeus.util.logging.message.ErrorMsgManager;

/**
 * Security texts that are not log messages (Subject descriptions).
 */
public class JeusMessage_Security_NoLevel extends JeusMessage {
	public static final String moduleName = "Security_NoLevel";

	public static int _5101;
	public static final String _5101_MSG = "A subject whose contents were cleared";

	public static int _5102;
	public static final String _5102_MSG = "Subject:";

	public static int _5103;
	public static final String _5103_MSG = "  description : ";

	public static int _5104;
	public static final String _5104_MSG = "  domain : ";

	public static int _5105;
	public static final String _5105_MSG = "  main principal : ";

	public static int _5106;
	public static final String _5106_MSG = "  principals : ";

	public static int _5107;
	public static final String _5107_MSG = "  public credentials : ";

	// the message ids above are assigned here
	static {
		ErrorMsgManager.init(JeusMessage_Security_NoLevel.class);
	}
}
