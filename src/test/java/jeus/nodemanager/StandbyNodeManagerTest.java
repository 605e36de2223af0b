package jeus.nodemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import jeus.test.JeusHome;
import jeus.test.NodeManagerMain;

/**
 * The active node manager and a standby one in two JVMs, both behind the licence (NodeManagerMain).
 */
class StandbyNodeManagerTest {

	@Test
	void standbyTakesOverWhenTheActiveDiesAndEndsOnTerminate() throws Exception {
		try (JeusHome home = new JeusHome("standby")) {
			// A free StandbyPort is appended, so the active node manager runs with a standby.
			Files.writeString(home.file("nodemanager/jeusnm.properties").toPath(),
					"NodeManager.StandbyPort=" + JeusHome.freePort() + "\n", StandardOpenOption.APPEND);
			Process active = home.startNodeManager();
			// the standby copy that the active one runs is JeusNodeManager itself: it stops at the licence check
			JeusHome.waitFor(() -> read(home.file("nodemanager/" + NodeManagerStandbyRunner.OUTPUT_FILE_NAME))
					.contains("license"), 30000);

			Process standby = startStandby(home, "standby1");
			active.destroyForcibly();
			// The takeover is logged as _202 in the main log, and the standby's own start as _215
			// in the _standby log.
			JeusHome.waitFor(() -> read(log(home, "")).contains("[NodeManager-202]"), 30000);
			assertTrue(read(log(home, "_standby")).contains("[NodeManager-215]"));
			// Polls until the port answers again, because send throws while nothing listens on it.
			JeusHome.waitFor(() -> answers(home), 30000);
			assertTrue(home.send("JAVA").startsWith("OK JEUS"));

			// a normal stop of the active one sends TERMINATE: its standby ends
			Process second = startStandby(home, "standby2");
			// Unlike stopNodeManager in Servers, the OK answer is required here.
			assertEquals("OK", home.send("STOP_NODE_MANAGER"));
			assertTrue(standby.waitFor(30, TimeUnit.SECONDS));
			assertTrue(second.waitFor(30, TimeUnit.SECONDS));
			// The standby must end with exit value 0 on TERMINATE.
			assertEquals(0, second.exitValue());
			assertTrue(read(log(home, "_standby")).contains("[NodeManager-214]"));
		}
	}

	/** starts a standby node manager and waits until it has started (it connects to the active one right after) */
	private static Process startStandby(JeusHome home, String name) throws Exception {
		// Counted before the start because the _standby log is shared and already holds earlier
		// starts.
		int before = count(read(log(home, "_standby")), "[NodeManager-201]");
		Process standby = home.java(name, NodeManagerMain.class.getName(), "-standby");
		JeusHome.waitFor(() -> count(read(log(home, "_standby")), "[NodeManager-201]") > before, 30000);
		// Leaves time to connect to the active one; isAlive then shows the standby did not exit.
		Thread.sleep(1500);
		assertTrue(standby.isAlive());
		return standby;
	}

	private static boolean answers(JeusHome home) {
		try {
			return home.send("JAVA") != null;
		} catch (Exception e) {
			return false;
		}
	}

	private static File log(JeusHome home, String suffix) {
		return home.file("nodemanager/logs/JeusNodeManager" + suffix + ".log");
	}

	static String read(File file) throws Exception {
		// Not trimmed, unlike Servers.read: callers only search it with contains.
		return file.exists() ? Files.readString(file.toPath()) : "";
	}

	private static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}
}
