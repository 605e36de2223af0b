package jeus.launcher;

import java.util.Arrays;

import jeus.util.logging.JeusLogger;
import jeus.util.logging.JeusLoggerUtil;
import jeus.util.server.JeusEnvironment;

/**
 * Runs a launcher behind the licence check: {@code LauncherMain das|ms <launcher options>} does Launcher.init's
 * steps after checkLicense, then start(parser) and the rest of the launcher's main.
 */
public class LauncherMain {
	public static void main(String[] args) {
		Launcher launcher = args[0].equals("ms") ? new ManagedServerLauncher() : new DomainAdminServerLauncher();
		LauncherOptionParser parser = new LauncherOptionParser();
		parser.setIsAdminServer(launcher.isAdminServer());
		if (!parser.checkArgumentsAndSetValues(Arrays.copyOfRange(args, 1, args.length))) {
			return;
		}
		launcher.domainName = parser.getDomainName();
		launcher.serverName = parser.getServerName();
		launcher.username = System.getenv(Launcher.ENV_USERNAME);
		launcher.password = System.getenv(Launcher.ENV_PASSWORD);
		if (parser.getUsername() != null || parser.getPassword() != null) {
			launcher.username = parser.getUsername();
			launcher.password = parser.getPassword();
		}
		launcher.launcherContext = new LauncherContextImpl();
		launcher.domainContext = launcher.launcherContext.createDomainContext(launcher.domainName, null);
		JeusEnvironment.init(launcher.launcherContext, JeusEnvironment.ContextType.LauncherContext);
		// here init checks the licence
		if (launcher.domainName == null) {
			launcher.domainName = launcher.launcherContext.currentDomain().getName();
			parser.setDomainName(launcher.domainName);
			parser.addServerArg("domain", launcher.domainName);
		}
		JeusLoggerUtil.initializeLogger("launcher");
		Launcher.logger = JeusLogger.createDefaultFileLauncherLogger(launcher.domainName, launcher.serverName);

		launcher.start(parser);
		if (launcher.serverState == null || !(launcher.serverState.isRunning() || launcher.serverState.isStandby())) {
			System.exit(1);
		}
	}
}
