package jeus.util.message;

import java.util.logging.Level;

import jeus.util.logging.message.ErrorMsgManager;

/**
 * Messages of the server side shared with the node manager and the launchers (configuration download, locks).
 */
public class JeusMessage_Server extends JeusMessage {
	public static final String moduleName = "Server";

	public static int _81;
	public static final String _81_MSG = "The server lock [{0}] is already held. The server may be running already.";

	public static int _200;
	public static final String _200_MSG = "The Domain Administration Server [{0}] is on this machine.";
	public static final Level _200_LEVEL = Level.FINE;

	public static int _201;
	public static final String _201_MSG = "Connected to the Domain Administration Server [{0}] to transfer files.";
	public static final Level _201_LEVEL = Level.INFO;

	public static int _202;
	public static final String _202_MSG = "The connection to the Domain Administration Server was lost while the server [{0}] downloaded its configuration. Reconnecting.";
	public static final Level _202_LEVEL = Level.WARNING;

	public static int _203;
	public static final String _203_MSG = "Downloading the configuration from the Domain Administration Server.";
	public static final Level _203_LEVEL = Level.INFO;

	public static int _204;
	public static final String _204_MSG = "The Domain Administration Server is on this machine. The configuration is downloaded only when it uses another JEUS_HOME.";
	public static final Level _204_LEVEL = Level.INFO;

	public static int _205;
	public static final String _205_MSG = "The configuration is up to date. There is nothing to download.";
	public static final Level _205_LEVEL = Level.INFO;

	public static int _206;
	public static final String _206_MSG = "The local file [{0}] is newer than the one of the Domain Administration Server. It is replaced by the one of the Domain Administration Server.";
	public static final Level _206_LEVEL = Level.WARNING;

	public static int _207;
	public static final String _207_MSG = "Downloading the configuration from the Domain Administration Server completed.";
	public static final Level _207_LEVEL = Level.INFO;

	public static int _277;
	public static final String _277_MSG = "The file [{0}] does not exist on the Domain Administration Server. The local copy was deleted.";
	public static final Level _277_LEVEL = Level.INFO;

	// the message ids above are assigned here
	static {
		ErrorMsgManager.init(JeusMessage_Server.class);
	}
}
