package jeus.nodemanager.RQS;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import jeus.nodemanager.exception.NodeManagerException;
import jeus.test.JeusHome;

/**
 * RQS processes of jeusnm.properties (the RQSProcessStub stand-in) started at boot, restarted when killed,
 * stopped and started by STOP_PROCESS / START_PROCESS.
 */
class RQSProcessTest {
	/**
	 * Group 1 is the pid; each connection to the process logs one _81 line.
	 */
	private static final Pattern CONNECTED = Pattern.compile("\\[NodeManager-81\\] .*and pid \\[(\\d+)\\]");

	@Test
	void startedAtBootRestartedWhenKilledAndStoppedAndStartedOnCommand() throws Exception {
		try (JeusHome home = new JeusHome("rqs")) {
			int port = JeusHome.freePort();
			// The same port is given to the stub as its argument and set as RQS.1.port.
			String command = System.getProperty("java.home") + "/bin/java -cp \"" + JeusHome.CLASSPATH + "\" "
					+ RQSProcessStub.class.getName() + " " + port;
			Files.writeString(home.file("nodemanager/jeusnm.properties").toPath(),
					Files.readString(home.file("nodemanager/jeusnm.properties").toPath())
							+ "RQS.1.domain=domain1\nRQS.1.name=rqs1\nRQS.1.port=" + port + "\nRQS.1.command="
							+ command.replace("\\", "\\\\") + "\nRQS.2.domain=domain1\nRQS.2.name=rqs2\nRQS.2.port=1\n");
			home.startNodeManager();

			// Connections are counted across the whole log: 1 at boot, 2 after the kill, 3 after
			// START_PROCESS.
			long first = waitForPid(home, 1);
			assertTrue(log(home).contains("[NodeManager-90] Invalid process [rqs2]"));
			ProcessHandle.of(first).orElseThrow().destroyForcibly();
			long second = waitForPid(home, 2);
			assertTrue(second != first);
			assertTrue(log(home).contains("[NodeManager-87]"));

			assertEquals("OK", home.send("STOP_PROCESS domain1 rqs1"));
			// Waits for the stopped process to exit; a pid already gone counts as ended.
			assertTrue(ProcessHandle.of(second).map(h -> h.onExit().join()).map(h -> !h.isAlive()).orElse(true));
			// A second STOP_PROCESS on the stopped rqs1 is refused.
			assertTrue(home.send("STOP_PROCESS domain1 rqs1").startsWith("ERR "));

			assertEquals("OK", home.send("START_PROCESS domain1 rqs1"));
			long third = waitForPid(home, 3);
			assertTrue(ProcessHandle.of(third).orElseThrow().isAlive());
		}
	}

	@Test
	void checkConfigNamesTheMissingKey() throws Exception {
		String entry = "RQS.7.domain=domain1\nRQS.7.name=rqs\nRQS.7.command=rqs start\nRQS.7.port=7000\n";
		// The complete entry passes. Then each key is removed in turn and must be named in the
		// error.
		new RQSManager(read(entry).get(0)).checkConfig();
		for (String key : new String[]{"RQS.7.domain", "RQS.7.name", "RQS.7.command", "RQS.7.port"}) {
			// Pattern.quote keeps the dots in the key literal, and the replacement drops the key's
			// whole line.
			RQSConfig incomplete = read(entry.replaceFirst(Pattern.quote(key) + "=.*\n", "")).get(0);
			NodeManagerException e = assertThrows(NodeManagerException.class, () -> new RQSManager(incomplete).checkConfig());
			assertTrue(e.getMessage().contains(key), e.getMessage());
		}
	}

	private static List<RQSConfig> read(String text) throws Exception {
		Properties properties = new Properties();
		properties.load(new StringReader(text));
		return RQSConfig.readAll(properties);
	}

	/** the pid of the n-th connection to the process (message _81) */
	private static long waitForPid(JeusHome home, int n) throws Exception {
		List<Long> pids = new ArrayList<>();
		JeusHome.waitFor(() -> {
			// The whole log is read again on every poll, so the list is rebuilt, not appended to.
			pids.clear();
			Matcher matcher = CONNECTED.matcher(log(home));
			while (matcher.find()) {
				pids.add(Long.parseLong(matcher.group(1)));
			}
			return pids.size() >= n;
		}, 60000);
		// n counts from 1, so n = 2 gives the second connection.
		return pids.get(n - 1);
	}

	private static String log(JeusHome home) throws Exception {
		File log = home.file("nodemanager/logs/JeusNodeManager.log");
		// Reads as empty until the node manager has created its log.
		return log.exists() ? Files.readString(log.toPath()) : "";
	}
}
