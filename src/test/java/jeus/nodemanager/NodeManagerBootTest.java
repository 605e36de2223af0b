package jeus.nodemanager;

import static jeus.nodemanager.Servers.*;
import static org.junit.jupiter.api.Assertions.*;

import jeus.test.JeusHome;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/** Boot and STOP_NODE_MANAGER in turn on one JEUS_HOME: the node manager stopped and started again around a running DAS */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NodeManagerBootTest {
	/**
	 * USER begins with a space, so this reads "STATE_SERVER domain1 adminServer administrator
	 * jeus".
	 */
	private static final String STATE = "STATE_SERVER domain1 adminServer" + USER;

	private JeusHome home;
	/**
	 * The current node manager process: orders 1, 3 and 5 start a new one, and orders 2 and 4 wait
	 * for it to end.
	 */
	private Process nodeManager;

	@BeforeAll
	void layOut() throws Exception {
		home = new JeusHome("boot");
	}

	@AfterAll
	void stop() throws Exception {
		home.close();
	}

	@Test
	@Order(1)
	void startsTheDasGivenByTheOptions() throws Exception {
		nodeManager = home.startNodeManager("-domain", "domain1", "-server", "adminServer", "-u", "administrator", "-p", "jeus");
		assertEquals("OK RUNNING", home.send(STATE));
		assertTrue(alive(pid(home, "adminServer")));
	}

	@Test
	@Order(2)
	void stopAloneLeavesTheServersRunning() throws Exception {
		stopNodeManager(home, nodeManager, "STOP_NODE_MANAGER");
		assertTrue(alive(pid(home, "adminServer")));
		assertEquals("RUNNING", read(file(home, "adminServer", "server.state")));
	}

	@Test
	@Order(3)
	void resumesMonitoringARunningServer() throws Exception {
		// The pid is read before the kill so that the wait below can recognise the restarted DAS
		// by its different pid.
		long das = pid(home, "adminServer");
		nodeManager = home.startNodeManager();
		assertEquals("OK RUNNING", home.send(STATE));
		// watched again: killed, it is restarted
		kill(das);
		JeusHome.waitFor(() -> pid(home, "adminServer") != das && alive(pid(home, "adminServer"))
				&& "OK RUNNING".equals(home.send(STATE)), 60000);
	}

	@Test
	@Order(4)
	void stopWithServersStopsThemFirst() throws Exception {
		long das = pid(home, "adminServer");
		// With true, the servers are stopped before the node manager. This leaves the DAS marked
		// SHUTDOWN_NEED_TO_RESTART and without a pid file.
		stopNodeManager(home, nodeManager, "STOP_NODE_MANAGER true 10000");
		assertEquals("SHUTDOWN_NEED_TO_RESTART", read(file(home, "adminServer", "server.state")));
		assertFalse(file(home, "adminServer", "server.pid").exists());
		JeusHome.waitFor(() -> !alive(das), 10000);
	}

	@Test
	@Order(5)
	void startsAServerThatNeedsToRestart() throws Exception {
		// No options are given: the DAS is started from its SHUTDOWN_NEED_TO_RESTART state, so
		// this waits instead of asserting at once.
		nodeManager = home.startNodeManager();
		JeusHome.waitFor(() -> "OK RUNNING".equals(home.send(STATE)), 60000);
		assertTrue(alive(pid(home, "adminServer")));
	}
}
