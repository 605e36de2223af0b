package jeus.launcher;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jeus.util.message.JeusMessageBundles;

/**
 * Options of the launchers. The options that the server process takes as well are kept as server arguments, each
 * one string "-name value" or "-name" (the password never is one: the server reads it from the password file).
 */
public class LauncherOptionParser {

	/** set by the node manager when it runs a boot script that runs a launcher */
	private static final String NODE_MANAGER_COMMAND_PATH_ENV = "NM_CMD_PATH";

	private boolean isAdminServer = true;

	private String domainName;
	private String serverName;
	private String username;
	private String password;
	private String filename;
	private String dasUrl;
	private boolean cacheLogin;
	private boolean verbose;
	private boolean force;
	private boolean standby;
	private boolean rolling;
	private boolean independent;
	private boolean bootNM;

	private final List<String> serverArgs = new ArrayList<>();

	public void setIsAdminServer(boolean isAdminServer) {
		this.isAdminServer = isAdminServer;
	}

	/**
	 * Reads the options. On -help, or on an error, prints the usage (and the error) and answers false.
	 *
	 * @param args the program arguments
	 * @return whether the launcher may go on
	 */
	public boolean checkArgumentsAndSetValues(String[] args) {
		List<String> unknown = new ArrayList<>();
		try {
			for (int i = 0; i < args.length; i++) {
				String option = args[i];
				switch (option.toLowerCase(Locale.ROOT)) {
				case "-domain":
					domainName = value(args, ++i, option);
					break;
				case "-server":
					serverName = value(args, ++i, option);
					break;
				case "-u":
					username = value(args, ++i, option);
					break;
				case "-p":
					// a password may begin with '-'
					if (++i >= args.length) {
						throw new IllegalArgumentException(option + " needs a value.");
					}
					password = args[i];
					break;
				case "-f":
					filename = value(args, ++i, option);
					break;
				case "-cachelogin":
					cacheLogin = true;
					break;
				case "-verbose":
					verbose = true;
					break;
				case "-force":
					force = true;
					break;
				case "-standby":
					standby = true;
					break;
				case "-rolling":
					rolling = true;
					break;
				case "-bootnm":
					bootNM = true;
					break;
				case "-dasurl":
					if (isAdminServer) {
						unknown.add(option);
					} else {
						dasUrl = value(args, ++i, option);
					}
					break;
				case "-independent":
					if (isAdminServer) {
						unknown.add(option);
					} else {
						independent = true;
					}
					break;
				case "-help":
					printUsage(System.out);
					return false;
				default:
					unknown.add(option);
				}
			}
		} catch (IllegalArgumentException e) {
			return refuse(JeusMessageBundles.getMessage(JeusMessage_Launcher._3) + e.getMessage());
		}

		if (!unknown.isEmpty()) {
			return refuse(JeusMessageBundles.getMessage(JeusMessage_Launcher._5, String.join(" ", unknown)));
		}
		if (bootNM && System.getenv(NODE_MANAGER_COMMAND_PATH_ENV) == null) {
			return refuse(JeusMessageBundles.getMessage(JeusMessage_Launcher._21));
		}
		if (serverName == null || serverName.isEmpty()) {
			return refuse(JeusMessageBundles.getMessage(JeusMessage_Launcher._4));
		}

		if (domainName != null) {
			addServerArg("domain", domainName);
		}
		addServerArg("server", serverName);
		if (force) {
			addServerOption("force");
		}
		if (standby) {
			addServerOption("standby");
		}
		if (rolling) {
			addServerOption("rolling");
		}
		if (bootNM) {
			addServerOption("bootNM");
		}
		return true;
	}

	private static String value(String[] args, int index, String option) {
		if (index >= args.length || args[index].startsWith("-")) {
			throw new IllegalArgumentException(option + " needs a value.");
		}
		return args[index];
	}

	private boolean refuse(String message) {
		System.err.println(message);
		printUsage(System.err);
		return false;
	}

	private void printUsage(PrintStream out) {
		out.println("Usage: " + (isAdminServer ? "startDomainAdminServer" : "startManagedServer") + " [options]");
		usage(out, "-domain <name>", JeusMessage_Launcher._207);
		usage(out, "-server <name>", JeusMessage_Launcher._214);
		usage(out, "-u <user>", JeusMessage_Launcher._215);
		usage(out, "-p <password>", JeusMessage_Launcher._216);
		if (!isAdminServer) {
			usage(out, "-dasurl <host:port>", JeusMessage_Launcher._6);
		}
		usage(out, "-f <file>", JeusMessage_Launcher._7);
		usage(out, "-cachelogin", JeusMessage_Launcher._8);
		usage(out, "-verbose", JeusMessage_Launcher._220);
		usage(out, "-force", JeusMessage_Launcher._221);
		usage(out, "-standby", JeusMessage_Launcher._223);
		usage(out, "-rolling", JeusMessage_Launcher._224);
		if (!isAdminServer) {
			usage(out, "-independent", JeusMessage_Launcher._225);
		}
		usage(out, "-bootNM", JeusMessage_Launcher._226);
		usage(out, "-help", JeusMessage_Launcher._222);
	}

	private static void usage(PrintStream out, String option, int messageId) {
		out.printf("  %-22s %s%n", option, JeusMessageBundles.getMessage(messageId));
	}

	/**
	 * Adds "-name value" to the server arguments, replacing an earlier value of the same name.
	 */
	public void addServerArg(String name, String value) {
		removeServerArg(name);
		serverArgs.add("-" + name + " " + value);
	}

	/**
	 * Adds "-name" to the server arguments, once.
	 */
	public void addServerOption(String name) {
		removeServerArg(name);
		serverArgs.add("-" + name);
	}

	private void removeServerArg(String name) {
		Iterator<String> it = serverArgs.iterator();
		while (it.hasNext()) {
			String arg = it.next();
			if (arg.equals("-" + name) || arg.startsWith("-" + name + " ")) {
				it.remove();
			}
		}
	}

	/**
	 * @return the arguments of the server process, each "-name value" or "-name"
	 */
	public List<String> getServerArgs() {
		return serverArgs;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getServerName() {
		return serverName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * @return the login cache file given with -f, or null
	 */
	public String getFilename() {
		return filename;
	}

	public boolean isCacheLogin() {
		return cacheLogin;
	}

	public String getDasUrl() {
		return dasUrl;
	}

	public boolean isIndependent() {
		return independent;
	}

	/**
	 * @return whether -verbose was given: the launcher then stays with the server instead of exiting
	 */
	public boolean isSetVerbose() {
		return verbose;
	}

	/**
	 * @return whether the server's output is echoed (with -verbose)
	 */
	public boolean isVerbose() {
		return verbose;
	}
}
