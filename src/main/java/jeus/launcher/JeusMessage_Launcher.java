package jeus.launcher;

import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.message.JeusMessage;

@SuppressWarnings("serial")
public class JeusMessage_Launcher extends JeusMessage{

	public static final String moduleName = "Launcher";

	/**
	 * Each message is three fields sharing one numeric suffix: an int id, a level and the text.
	 * The names are the only link between the three in this class, so keep the suffix identical
	 * when adding or renaming an entry.
	 */
	public static int _1;
	/**
	 * The id fields are non-final statics, so each holds 0 at least until the static block at the
	 * end of the class runs during class initialization.
	 */
	public static final java.util.logging.Level _1_LEVEL = java.util.logging.Level.CONFIG;
	public static final String _1_MSG = "Building the command failed.";

	public static int _2;
	public static final java.util.logging.Level _2_LEVEL = java.util.logging.Level.CONFIG;
	public static final String _2_MSG = "The server name is not for Domain Administration Server. Check the JEUS script.";

	public static int _3;
	public static final java.util.logging.Level _3_LEVEL = java.util.logging.Level.CONFIG;
	/**
	 * This text has no placeholder and ends with a colon and a space, so any detail shown with it
	 * has to be joined after it.
	 */
	public static final String _3_MSG = "An exception occurred while parsing arguments: ";

	public static int _4;
	public static final java.util.logging.Level _4_LEVEL = java.util.logging.Level.CONFIG;
	public static final String _4_MSG = "The server name option is required.";

	public static int _5;
	public static final java.util.logging.Level _5_LEVEL = java.util.logging.Level.CONFIG;
	/**
	 * A single argument {0} carries all the arguments that were not recognized.
	 */
	public static final String _5_MSG = "Some arguments were not recognized: {0}";

	public static int _6;
	public static final java.util.logging.Level _6_LEVEL = java.util.logging.Level.INFO;
	public static final String _6_MSG = "das url";

	public static int _7;
	public static final java.util.logging.Level _7_LEVEL = java.util.logging.Level.INFO;
	public static final String _7_MSG = "the password file path which has username and password";

	public static int _8;
	public static final java.util.logging.Level _8_LEVEL = java.util.logging.Level.INFO;
	public static final String _8_MSG = "remember username and password for specific(or default) domain. further starting of JEUS Server contained in that domain need not username and password until logout via jeusadmin";

	public static int _9;
	public static final java.util.logging.Level _9_LEVEL = java.util.logging.Level.INFO;
	public static final String _9_MSG = "When the backup DAS is set, omit the inter-DAS sync process and boot";

	public static int _10;
	public static final java.util.logging.Level _10_LEVEL = java.util.logging.Level.SEVERE;
	/**
	 * The server name goes in {0}; the text covers both a missing descriptor and domain.xml not
	 * yet loaded, so one message serves either cause.
	 */
	public static final String _10_MSG = "Getting the server descriptor for [{0}] failed. A proper server descriptor may not have been found or domain.xml has not been loaded yet.";

	public static int _12;
	public static final java.util.logging.Level _12_LEVEL = java.util.logging.Level.INFO;
	/**
	 * The embedded newline puts the command, argument {1}, on a line of its own after the server
	 * name in {0}.
	 */
	public static final String _12_MSG = "Starting the server [{0}] with the command\n {1}.";

	public static int _14;
	public static final java.util.logging.Level _14_LEVEL = java.util.logging.Level.INFO;
	public static final String _14_MSG = "The server[{0}] is being started ...";

	public static int _15;
	public static final java.util.logging.Level _15_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _15_MSG = "The domain name [{0}] is not valid. Unable to find the configuration file.";

	public static int _16;
	public static final java.util.logging.Level _16_LEVEL = java.util.logging.Level.CONFIG;
	/**
	 * Two arguments in order: the protectkey mode first, then whether the secret.key file is
	 * encrypted.
	 */
	public static final String _16_MSG = "protectkey mode={0}, secret.key file is encrypted={1}";

	public static int _17;
	public static final java.util.logging.Level _17_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _17_MSG = "The domain name [{0}] is not valid. Unable to initialize the configuration file.";

	public static int _18;
	public static final java.util.logging.Level _18_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _18_MSG = "Path in domain-log-home is not valid.";

	public static int _19;
	public static final java.util.logging.Level _19_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _19_MSG = "Path in Server Log Home is not valid.";

	public static int _20;
	public static final java.util.logging.Level _20_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _20_MSG = "Reading the domain descriptor failed.";

	public static int _21;
	public static final java.util.logging.Level _21_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _21_MSG = "-bootNM option is available only for JEUS Node Manager.";

	public static int _30;
	public static final java.util.logging.Level _30_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _30_MSG = "Initializing options failed.";

	public static int _31;
	public static final java.util.logging.Level _31_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _31_MSG = "Starting the server failed.";

	public static int _32;
	public static final java.util.logging.Level _32_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _32_MSG = "An exception occurred while starting the server.";

	public static int _34;
	public static final java.util.logging.Level _34_LEVEL = java.util.logging.Level.INFO;
	/**
	 * Two arguments in order: the server name, then the process id.
	 */
	public static final String _34_MSG = "The server[{0}] initialization completed successfully[pid : {1}].";

	public static int _36;
	public static final java.util.logging.Level _36_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _36_MSG = "The server {0} initialization failed.";

	public static int _37;
	public static final java.util.logging.Level _37_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _37_MSG = "The server {0} initialization failed because of a server error.";

	public static int _38;
	public static final java.util.logging.Level _38_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _38_MSG = "The server {0} initialization failed because of a stream closed error.";

	public static int _40;
	public static final java.util.logging.Level _40_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _40_MSG = "Successfully started the server[{0}]. The server state is now RUNNING.";

	public static int _42;
	public static final java.util.logging.Level _42_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _42_MSG = "Completed starting the server[{0}] but the server state is still STANDBY.";

	public static int _44;
	public static final java.util.logging.Level _44_LEVEL = java.util.logging.Level.SEVERE;
	/**
	 * The placeholders are out of order in the text: {0} is the server state and {1} the server
	 * name, so the state goes first in the arguments.
	 */
	public static final String _44_MSG = "Completed starting the server[{1}] but the server state is still {0}. An error occurred - the server started in neither the STANDBY nor the RUNNING state.";

	public static int _52;
	public static final java.util.logging.Level _52_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _52_MSG = "Receiving the configuration failed. Attempting to start as INDEPENDENT.";

	public static int _54;
	public static final java.util.logging.Level _54_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _54_MSG = "Starting the server using the local configuration.";

	public static int _56;
	public static final java.util.logging.Level _56_LEVEL = java.util.logging.Level.FINE;
	public static final String _56_MSG = "Successfully received the configuration [{0}] from Domain Administration Server ({1}).";

	public static int _58;
	public static final java.util.logging.Level _58_LEVEL = java.util.logging.Level.INFO;
	public static final String _58_MSG = "All local configurations are up-to-date.";

	public static int _60;
	public static final java.util.logging.Level _60_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _60_MSG = "The server [{0}] is not valid in this domain.";

	public static int _62;
	public static final java.util.logging.Level _62_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _62_MSG = "The server [{0}] is Domain Administration Server, not a managed server.";

	public static int _64;
	public static final java.util.logging.Level _64_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _64_MSG = "The configuration file [{0}] does not exist.";

	public static int _70;
	public static final java.util.logging.Level _70_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _70_MSG = "The user name is not defined.";

	public static int _71;
	public static final java.util.logging.Level _71_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _71_MSG = "The user password is not defined.";

	public static int _72;
	public static final java.util.logging.Level _72_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _72_MSG = "Cache file does not have login information.";

	public static int _73;
	public static final java.util.logging.Level _73_LEVEL = java.util.logging.Level.SEVERE;
	public static final String _73_MSG = "Username and password should be given.";

	public static int _81;
	public static final java.util.logging.Level _81_LEVEL = java.util.logging.Level.ALL;
	public static final String _81_MSG = "This license is not appropriate for product runtime mode. Replace the license with an appropriate one.";

	public static int _207;
	public static final java.util.logging.Level _207_LEVEL = java.util.logging.Level.INFO;
	public static final String _207_MSG = "domain name";

	public static int _208;
	public static final java.util.logging.Level _208_LEVEL = java.util.logging.Level.INFO;
	public static final String _208_MSG = "cluster name";

	public static int _209;
	public static final java.util.logging.Level _209_LEVEL = java.util.logging.Level.INFO;
	public static final String _209_MSG = "application id";

	public static int _214;
	public static final java.util.logging.Level _214_LEVEL = java.util.logging.Level.INFO;
	public static final String _214_MSG = "server name";

	public static int _215;
	public static final java.util.logging.Level _215_LEVEL = java.util.logging.Level.INFO;
	public static final String _215_MSG = "user name";

	public static int _216;
	public static final java.util.logging.Level _216_LEVEL = java.util.logging.Level.INFO;
	public static final String _216_MSG = "password";

	public static int _217;
	public static final java.util.logging.Level _217_LEVEL = java.util.logging.Level.INFO;
	public static final String _217_MSG = "token";

	public static int _220;
	public static final java.util.logging.Level _220_LEVEL = java.util.logging.Level.INFO;
	public static final String _220_MSG = "enable verbose output";

	public static int _221;
	public static final java.util.logging.Level _221_LEVEL = java.util.logging.Level.INFO;
	public static final String _221_MSG = "make server RUNNING even if some register applications are not RUNNING";

	public static int _222;
	public static final java.util.logging.Level _222_LEVEL = java.util.logging.Level.INFO;
	public static final String _222_MSG = "print help";

	public static int _223;
	public static final java.util.logging.Level _223_LEVEL = java.util.logging.Level.INFO;
	public static final String _223_MSG = "standby booting";

	public static int _224;
	public static final java.util.logging.Level _224_LEVEL = java.util.logging.Level.INFO;
	public static final String _224_MSG = "rolling patch";

	public static int _225;
	public static final java.util.logging.Level _225_LEVEL = java.util.logging.Level.INFO;
	public static final String _225_MSG = "independent server mode";

	public static int _226;
	public static final java.util.logging.Level _226_LEVEL = java.util.logging.Level.INFO;
	public static final String _226_MSG = "boot from node manager";

	public static int _227;
	public static final java.util.logging.Level _227_LEVEL = java.util.logging.Level.INFO;
	public static final String _227_MSG = "monitoring by node manager";

	// the message ids above are assigned here
	static{
		// Static initializers and field initializers run in textual order, and the _LEVEL fields
		// are not compile-time constants, so code in a static block placed above them would see
		// null levels. Keep this block after every declaration.
		ErrorMsgManager.init(JeusMessage_Launcher.class);
	}
}
