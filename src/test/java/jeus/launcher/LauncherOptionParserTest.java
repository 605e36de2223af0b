package jeus.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import jeus.util.message.JeusMessageBundles;

class LauncherOptionParserTest {

	@Test
	void refusesBadOptionsWithTheirMessage() {
		assumeTrue(System.getenv("NM_CMD_PATH") == null);
		assertRefused(true, JeusMessageBundles.getMessage(JeusMessage_Launcher._4), "-domain", "domain1");
		assertRefused(true, JeusMessageBundles.getMessage(JeusMessage_Launcher._5, "-nosuch"), "-server", "s", "-nosuch");
		assertRefused(true, JeusMessageBundles.getMessage(JeusMessage_Launcher._3) + "-u needs a value.", "-server", "s", "-u");
		assertRefused(true, JeusMessageBundles.getMessage(JeusMessage_Launcher._3) + "-domain needs a value.", "-domain", "-server", "s");
		assertRefused(true, JeusMessageBundles.getMessage(JeusMessage_Launcher._5, "-dasurl"), "-server", "s", "-dasurl", "h:1");
		assertRefused(true, JeusMessageBundles.getMessage(JeusMessage_Launcher._21), "-server", "s", "-bootNM");
		assertRefused(false, "Usage: startManagedServer", "-help");
	}

	@Test
	void handsServerOptionsOnAndTakesAPasswordStartingWithDash() {
		LauncherOptionParser parser = new LauncherOptionParser();
		parser.setIsAdminServer(false);
		assertTrue(parser.checkArgumentsAndSetValues(new String[]{"-server", "s", "-p", "-pw", "-dasurl", "h:1",
				"-independent", "-force", "-standby", "-verbose"}));
		assertEquals("-pw", parser.getPassword());
		assertEquals(List.of("-server s", "-force", "-standby"), parser.getServerArgs());
		assertTrue(parser.isIndependent() && parser.isVerbose());
	}

	private static void assertRefused(boolean das, String message, String... args) {
		LauncherOptionParser parser = new LauncherOptionParser();
		parser.setIsAdminServer(das);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream err = System.err;
		PrintStream stdout = System.out;
		System.setErr(new PrintStream(out, true));
		System.setOut(new PrintStream(out, true));
		try {
			assertFalse(parser.checkArgumentsAndSetValues(args));
		} finally {
			System.setErr(err);
			System.setOut(stdout);
		}
		assertTrue(out.toString().contains(message), out.toString());
	}
}
