package jeus.launcher;

import jeus.util.message.JeusMessageBundles;

/**
 * Starts the Domain Administration Server (DAS) of a domain:
 * {@code java -Djeus.home=<JEUS_HOME> jeus.launcher.DomainAdminServerLauncher -domain <d> -server <das> -u <user> -p <pw>}.
 * Exit status 10 when the server runs, 11 when it is in STANDBY, 1 when it did not start (and the launcher stays
 * with the server, echoing its output, with -verbose).
 */
public class DomainAdminServerLauncher extends Launcher {

	public static void main(String[] args) {
		DomainAdminServerLauncher launcher = new DomainAdminServerLauncher();
		LauncherOptionParser parser = launcher.init(args);
		if (parser == null) {
			return;
		}
		launcher.start(parser);
		if (launcher.serverState == null || !(launcher.serverState.isRunning() || launcher.serverState.isStandby())) {
			System.exit(1);
		}
	}

	@Override
	boolean isAdminServer() {
		return true;
	}

	/**
	 * Reads domain.xml, refuses a server that is not the domain's DAS (message _2), then takes the credentials.
	 */
	@Override
	protected void initDescriptor(LauncherOptionParser parser) throws Exception {
		initDomainType();
		if (!serverName.equals(des.getAdminServerName())) {
			throw new JeusLauncherRuntimeException(JeusMessageBundles.getMessage(JeusMessage_Launcher._2));
		}
		processAccountInfo(domainContext, parser);
	}
}
