package jeus.util.console;

import java.io.PrintStream;

/**
 * Options of the node manager (jeus.nodemanager.JeusNodeManager):
 * -domain and -server name a DAS to start at boot (with -u/-p, -force and -standby); -standby also runs this node
 * manager as the standby copy; -help prints the usage.
 */
public class NodeManagerOptionParser {
	private String domainName;
	private String serverName;
	private String username;
	private String password;
	private boolean startForcibly;
	private boolean standby;

	public NodeManagerOptionParser() {
	}

	/**
	 * @return false (after printing the usage) when -help is given or an option is bad; the program then ends
	 */
	public boolean checkArgumentsAndSetValues(String[] args) {
		if (args == null) {
			return true;
		}
		for (int i = 0; i < args.length; i++) {
			String option = args[i];
			switch (option) {
				case "-domain":
				case "-server":
				case "-u":
				case "-p":
					if (i + 1 >= args.length || !option.equals("-p") && args[i + 1].startsWith("-")) {
						return fail("The option " + option + " needs a value.");
					}
					setValue(option, args[++i]);
					break;
				case "-force":
					startForcibly = true;
					break;
				case "-standby":
					standby = true;
					break;
				case "-help":
				case "-h":
				case "--help":
					printUsage(System.out);
					return false;
				default:
					return fail("Unknown option: " + option);
			}
		}
		if (serverName != null && domainName == null) {
			return fail("The option -server needs -domain.");
		}
		return true;
	}

	private void setValue(String option, String value) {
		switch (option) {
			case "-domain":
				domainName = value;
				break;
			case "-server":
				serverName = value;
				break;
			case "-u":
				username = value;
				break;
			default:
				password = value;
		}
	}

	private boolean fail(String message) {
		System.err.println(message);
		printUsage(System.err);
		return false;
	}

	public static void printUsage(PrintStream out) {
		out.println("Usage: startNodeManager [-domain <domain name> -server <server name> [-u <user> -p <password>]"
				+ " [-force]] [-standby] [-help]");
		out.println("  -domain <name>   domain of the Domain Administration Server to start with the node manager");
		out.println("  -server <name>   name of that Domain Administration Server");
		out.println("  -u <user>        user name to boot it (default: the one the node manager saved)");
		out.println("  -p <password>    password of that user (default: the one the node manager saved)");
		out.println("  -force           start the server forcibly (passed to the server as -force)");
		out.println("  -standby         start the server in standby mode (-standby); also runs this node manager as the standby one");
		out.println("  -help            print this usage");
	}

	public String getDomainName() {
		return domainName;
	}

	public String getServerName() {
		return serverName;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public boolean isStartForcibly() {
		return startForcibly;
	}

	public boolean isStandby() {
		return standby;
	}
}
