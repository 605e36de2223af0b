package jeus.nodemanager;

import static jeus.nodemanager.Servers.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import jeus.test.JeusHome;
import jeus.test.NodeManagerMain;
import org.junit.jupiter.api.Test;

/** jeusnm.properties written with defaults, read when present, refusing to run when the node manager is off */
class NodeManagerConfigTest {
	@Test
	void writesTheDefaultsWhenTheFileIsMissing() throws Exception {
		try (JeusHome home = new JeusHome("config-defaults")) {
			File config = home.file("nodemanager/jeusnm.properties");
			// The file JeusHome laid out must be gone, or the defaults below would be read from
			// that file.
			assertTrue(config.delete());
			// The process is not waited for. Readiness is taken from the file instead, once it
			// names TrustStorePassword.
			home.java("nodemanager", NodeManagerMain.class.getName());
			JeusHome.waitFor(() -> read(config).contains("TrustStorePassword"), 30000);
			Properties defaults = properties(config);
			assertEquals("localhost", defaults.getProperty("NodeManager.Host"));
			assertEquals("7730", defaults.getProperty("NodeManager.Port"));
			assertEquals("true", defaults.getProperty("NodeManager.ServerAutoRestart"));
			assertEquals("3", defaults.getProperty("NodeManager.ServerRestartTryCount"));
			assertEquals("3600000", defaults.getProperty("NodeManager.ServerRestartDurationTime"));
			assertEquals("5000", defaults.getProperty("NodeManager.ServerMonitoringPeriod"));
			String log = log(home, "JeusNodeManager.log");
			assertTrue(log.contains("[NodeManager-103]"));
			assertFalse(log.contains("[NodeManager-105]"));
		}
	}

	@Test
	void exitsWhenTheNodeManagerIsNotToBeUsed() throws Exception {
		try (JeusHome home = new JeusHome("config-off")) {
			// write replaces the whole file, so UseNodeManager=false is the only key.
			JeusHome.write(home.file("nodemanager/jeusnm.properties"), "NodeManager.UseNodeManager=false\n");
			Process nodeManager = home.java("nodemanager", NodeManagerMain.class.getName());
			assertTrue(nodeManager.waitFor(30, TimeUnit.SECONDS));
			// The refusal must end the process with exit value 1, not 0.
			assertEquals(1, nodeManager.exitValue());
			assertTrue(log(home, "JeusNodeManager.log").contains("[NodeManager-106]"));
		}
	}

	@Test
	void readsTheFileAndLeavesAKilledServerWithoutAutoRestart() throws Exception {
		try (JeusHome home = new JeusHome("config-read")) {
			// APPEND adds these keys after those JeusHome wrote, so only these two differ from the
			// laid-out file.
			Files.writeString(home.file("nodemanager/jeusnm.properties").toPath(),
					"NodeManager.ServerAutoRestart=false\nNodeManager.LogFile=logs/custom.log\n", StandardOpenOption.APPEND);
			home.startNodeManager();
			assertTrue(log(home, "custom.log").contains("[NodeManager-108]"));
			assertEquals("OK RUNNING", home.send("START_MANAGED_SERVER domain1 server1" + USER + " 127.0.0.1:1 false false"));
			long pid = pid(home, "server1");
			kill(pid);
			JeusHome.waitFor(() -> log(home, "custom.log").contains("[NodeManager-160]"), 30000);
			// The pid file still names the killed process, so no restart was made.
			assertEquals(pid, pid(home, "server1"));
		}
	}
}
