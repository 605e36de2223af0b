package jeus.nodemanager;

import static jeus.nodemanager.Servers.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Properties;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import com.tmax.jce.provider.TmaxProvider;
import jeus.nodemanager.util.NMEncryptionUtil;
import jeus.security.base.Subject;
import jeus.test.JeusHome;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_NodeManager_Exception;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/** One node manager: the DAS, then server1 started, stopped, taken over and restarted in turn */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NodeManagerServersTest {
	private JeusHome home;
	/**
	 * host:port of the DAS, passed to START_MANAGED_SERVER and SET_SERVER_INFO.
	 */
	private String dasUrl;

	@BeforeAll
	void startNodeManager() throws Exception {
		home = new JeusHome("servers");
		// A try count of 2 lets order 7 see a refused restart after a single one.
		Files.writeString(home.file("nodemanager/jeusnm.properties").toPath(), "NodeManager.ServerRestartTryCount=2\n",
				StandardOpenOption.APPEND);
		// Only the node manager runs here: order 2 starts the DAS through it.
		home.startNodeManager();
		dasUrl = "127.0.0.1:" + home.dasPort;
	}

	@AfterAll
	void stop() throws Exception {
		home.close();
	}

	private String log() throws Exception {
		return Servers.log(home, "JeusNodeManager.log");
	}

	@Test
	@Order(1)
	void answersCommandsAndRefusesMalformedOnes() throws Exception {
		assertTrue(home.send("JAVA").startsWith("OK JEUS"));
		assertEquals("OK", home.send("CONNECT"));
		assertEquals("OK", home.send("DISCONNECT"));
		assertTrue(home.send("FOO").startsWith("ERR "));
		// Without the DAS address and the two flags, START_MANAGED_SERVER is malformed and
		// refused.
		assertTrue(home.send("START_MANAGED_SERVER domain1 server1" + USER).startsWith("ERR "));
	}

	@Test
	@Order(2)
	void startsTheDasWithItsJvmOptionsAndFiles() throws Exception {
		assertEquals("OK RUNNING", home.send("START_ADMIN_SERVER domain1 adminServer" + USER));
		long pid = pid(home, "adminServer");
		assertTrue(arguments(pid).contains("-Xmx256m"), arguments(pid));
		assertTrue(arguments(pid).contains("DomainAdminServerBootstrapper"), arguments(pid));
		assertEquals("RUNNING", read(file(home, "adminServer", "server.state")));
		assertTrue(file(home, "adminServer", "server.lck").exists());
		assertTrue(read(file(home, "adminServer", "server.address")).startsWith("127.0.0.1:"));
		Properties properties = properties(file(home, "adminServer", "server.properties"));
		assertEquals("administrator", properties.getProperty("username"));
		// The stored password must not be the plain one; decrypting it with the key of the
		// nodemanager directory must give it back.
		assertNotEquals("jeus", properties.getProperty("password"));
		NMEncryptionUtil.init(home.file("nodemanager").getPath(), new TmaxProvider());
		assertEquals("jeus", NMEncryptionUtil.decryptPassword("aes", properties.getProperty("password")));
	}

	@Test
	@Order(3)
	void startsAManagedServerStandbyOrIndependent() throws Exception {
		// With "false true" after the DAS address, server1 runs with -standby and is answered
		// STANDBY.
		assertEquals("OK STANDBY", home.send("START_MANAGED_SERVER domain1 server1" + USER + " " + dasUrl + " false true"));
		long standby = pid(home, "server1");
		assertTrue(arguments(standby).contains("-standby"));
		assertFalse(arguments(standby).contains("-independent"));
		// The standby server1 is stopped and gone before the next start, so only one server1
		// exists.
		assertEquals("OK", home.send("STOP_SERVER domain1 server1" + USER + " 10000"));
		JeusHome.waitFor(() -> !alive(standby), 30000);

		// Nothing answers as a DAS on port 1: server1 runs with -independent, and Launcher-52 is
		// logged.
		assertEquals("OK RUNNING", home.send("START_MANAGED_SERVER domain1 server1" + USER + " 127.0.0.1:1 false false"));
		assertTrue(arguments(pid(home, "server1")).contains("-independent"));
		assertTrue(log().contains("[Launcher-52]"));
	}

	@Test
	@Order(4)
	void answersTheStateOrRefusesAnUnknownServer() throws Exception {
		assertEquals("OK RUNNING", home.send("STATE_SERVER domain1 server1" + USER));
		String unknown = home.send("STATE_SERVER domain1 nosuch" + USER);
		assertTrue(unknown.startsWith("ERR "));
		// The error text carries the bundle's message _103 for the server name.
		assertTrue(unknown.contains(JeusMessageBundles.getMessage(JeusMessage_NodeManager_Exception._103, "nosuch")));

		// a second start of the running server1: its listen port is taken, so the first one runs on alone
		long pid = pid(home, "server1");
		assertTrue(home.send("START_MANAGED_SERVER domain1 server1" + USER + " " + dasUrl + " false false").startsWith("ERR "));
		assertEquals(pid, pid(home, "server1"));
		// Only JVMs of this JEUS_HOME are counted, so server1 processes of other homes cannot
		// change the count of 1.
		assertEquals(1, ProcessHandle.allProcesses().filter(p -> arguments(p.pid()).contains("-Djeus.home=" + home.home)
				&& arguments(p.pid()).contains("-server server1")).count());
	}

	@Test
	@Order(5)
	void stopsTheServerOnceAndDoesNotRestartIt() throws Exception {
		long pid = pid(home, "server1");
		// Counted before the stop because earlier orders may already have logged 141; the wait
		// compares against this number.
		int normalDowns = count(log(), "[NodeManager-141]");
		// A wrong password is refused, and the server must stay alive.
		assertTrue(home.send("STOP_SERVER domain1 server1 administrator wrong 10000").endsWith(
				"Check username, password or server state."));
		assertTrue(alive(pid));
		assertEquals("OK", home.send("STOP_SERVER domain1 server1" + USER + " 10000"));
		JeusHome.waitFor(() -> !alive(pid), 30000);
		for (String name : new String[]{"server.pid", "server.lck", "server.state"}) {
			assertFalse(file(home, "server1", name).exists(), name);
		}
		JeusHome.waitFor(() -> count(log(), "[NodeManager-141]") > normalDowns, 30000);
		// A second STOP_SERVER on the stopped server1 is refused.
		assertTrue(home.send("STOP_SERVER domain1 server1" + USER + " 10000").startsWith("ERR "));
		// the failed stop leaves no manager behind: the server stays unknown
		assertTrue(home.send("STATE_SERVER domain1 server1" + USER).startsWith("ERR "));
		assertFalse(file(home, "server1", "server.pid").exists());
	}

	@Test
	@Order(6)
	void takesOverAServerStartedOutsideAndSeesItsNormalDown() throws Exception {
		// No -p is passed to the bootstrapper below; the password is written in this file.
		JeusHome.write(file(home, "server1", ".password.temp"), "user_password:jeus\n");
		Process outside = home.java("server1-outside", "jeus.server.ServerBootstrapper", "-domain", "domain1", "-server",
				"server1", "-u", "administrator");
		JeusHome.waitFor(() -> read(home.file("server1-outside.out")).contains("[JEUS-START-REPORT]"), 30000);
		String info = "SET_SERVER_INFO domain1 adminServer " + dasUrl + " " + outside.pid()
				+ " RUNNING administrator jeus false server1 127.0.0.1:" + home.msPort;
		assertEquals("OK MS[server1] is RUNNING", home.send(info));
		assertEquals(outside.pid(), pid(home, "server1"));
		// The same info sent again gives "already started" and changes nothing.
		assertEquals("OK MS[server1] is already started", home.send(info));

		// stopped by itself (no process handle, no STOP_SERVER): its address file is gone, so a normal down
		int normalDowns = count(log(), "[NodeManager-141]");
		String address = read(file(home, "server1", "server.address"));
		// The down request goes over JMX to server1 itself, not through the node manager.
		try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:jmxmp://" + address),
				Map.of(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "jeus.management.remote.protocol", "jeus.subject",
						Subject.makeSubject("administrator", "jeus")))) {
			connector.getMBeanServerConnection().invoke(new ObjectName("JEUS:name=server1,isTargetable=true,"
					+ "j2eeType=J2EEServer,JMXManager=server1,J2EEDomain=domain1"), "down", new Object[]{5000L},
					new String[]{"long"});
		}
		JeusHome.waitFor(() -> count(log(), "[NodeManager-141]") > normalDowns, 30000);
		assertFalse(file(home, "server1", "server.pid").exists());
	}

	@Test
	@Order(7)
	void restartsAKilledServerUpToTheTryCount() throws Exception {
		assertEquals("OK RUNNING", home.send("START_MANAGED_SERVER domain1 server1" + USER + " " + dasUrl + " false false"));
		long first = pid(home, "server1");
		kill(first);
		JeusHome.waitFor(() -> pid(home, "server1") != first && alive(pid(home, "server1"))
				&& read(file(home, "server1", "server.state")).equals("RUNNING"), 60000);
		// NodeManager-159 must be logged for the restart of the killed server.
		assertTrue(log().contains("[NodeManager-159]"));

		// ServerRestartTryCount=2: the second crash within the duration is not restarted
		long second = pid(home, "server1");
		kill(second);
		JeusHome.waitFor(() -> log().contains("[NodeManager-140]"), 30000);
		assertEquals(second, pid(home, "server1"));
	}
}
