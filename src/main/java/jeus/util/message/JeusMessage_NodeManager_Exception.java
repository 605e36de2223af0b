package jeus.util.message;

import jeus.util.logging.message.ErrorMsgManager;

/**
 * Texts of the exceptions thrown by the node manager.
 */
public class JeusMessage_NodeManager_Exception extends JeusMessage {
	public static final String moduleName = "NodeManager_Exception";

	public static int _101;
	public static final String _101_MSG = "Starting the server [{0}] failed. The server process could not be started or ended during the start.";

	public static int _103;
	public static final String _103_MSG = "There is no server manager for the server [{0}].";

	public static int _104;
	public static final String _104_MSG = "There is no domain manager for the domain [{0}].";

	public static int _105;
	public static final String _105_MSG = "The address file [{0}] of the server [{1}] does not exist.";

	public static int _106;
	public static final String _106_MSG = "Unable to monitor this server[{0}]. Reading its pid or address file failed.";

	public static int _203;
	public static final String _203_MSG = "The command is not supported by the node manager.";

	public static int _204;
	public static final String _204_MSG = "Stopping the managed server [{0}] for the rolling patch failed.";

	public static int _205;
	public static final String _205_MSG = "Applying the patch failed. The patch was rolled back.";

	public static int _206;
	public static final String _206_MSG = "The patch directory does not exist.";

	public static int _207;
	public static final String _207_MSG = "There are no patch files to compress.";

	public static int _208;
	public static final String _208_MSG = "The patch directory [{0}] could not be removed.";

	public static int _209;
	public static final String _209_MSG = "The patch file [{0}] could not be deleted.";

	public static int _210;
	public static final String _210_MSG = "The patch operation (apply or remove) is not given.";

	public static int _211;
	public static final String _211_MSG = "The patch operation [{0}] is not valid. It must be {1} or {2}.";

	public static int _212;
	public static final String _212_MSG = "Stopping the server [{0}] during the rolling patch failed.";

	public static int _213;
	public static final String _213_MSG = "Restarting the server [{0}] during the rolling patch failed.";

	public static int _214;
	public static final String _214_MSG = "Receiving the domain backup file failed.";

	public static int _215;
	public static final String _215_MSG = "Some patch directories were not removed: {0}";

	public static int _216;
	public static final String _216_MSG = "There is no patch directory matching the patch file [{0}].";

	public static int _217;
	public static final String _217_MSG = "Unzipping the patch file failed for these entries: {0}";

	// the message ids above are assigned here
	static {
		ErrorMsgManager.init(JeusMessage_NodeManager_Exception.class);
	}
}
