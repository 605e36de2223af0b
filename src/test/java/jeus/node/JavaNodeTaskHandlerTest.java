package jeus.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import jeus.node.exception.NoSuchNodeException;
import jeus.node.exception.NodeTaskCommandException;
import jeus.server.admin.ManagedServerState;
import jeus.test.JeusHome;
import jeus.util.JeusVersion;

/**
 * JavaNodeTaskHandler in a DAS (this JVM, as the example sets it up) against two real node managers: dasnode (the
 * DAS's machine, it runs the DAS stand-in) and node1 (its own JEUS_HOME, it runs server1). In order: the tests share
 * the servers.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JavaNodeTaskHandlerTest {
	private static final String JAR = "jext_fix1.jar";
	private static JeusHome das;
	private static JeusHome node;
	private static JavaNodeTaskHandler handler;
	private static String dasUrl;
	private static final Set<String> NODE1 = Set.of("node1");
	private final Map<String, String> errors = new ConcurrentHashMap<>();

	@BeforeAll
	static void start() throws Exception {
		das = new JeusHome("das");
		node = new JeusHome("node");
		JeusHome.write(das.file("domains/nodes.xml"), "<nodes>" + node("dasnode", das.nmPort, "JAVA")
				+ node("node1", node.nmPort, "JAVA") + node("sshnode", 22, "SSH") + "</nodes>");
		das.startNodeManager();
		node.startNodeManager();
		assertEquals("OK RUNNING", das.send("START_ADMIN_SERVER domain1 adminServer administrator jeus"));
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(das.file(JAR)))) {
			jar.putNextEntry(new ZipEntry("META-INF/patch-contents.txt"));
			jar.write("Patch: fix1\n# Contents:\n# jeus/Fix.class\n# jeus/Other.class\n".getBytes(StandardCharsets.UTF_8));
		}
		dasUrl = "127.0.0.1:" + das.dasPort;
		handler = JavaNodeTaskHandlerExample.actAsDas(das.home.getPath(), "domain1", "adminServer", dasUrl,
				"administrator", "jeus");
	}

	private static String node(String name, int port, String type) {
		return "<node><name>" + name + "</name><host>127.0.0.1</host><port>" + port + "</port><type>" + type
				+ "</type></node>";
	}

	@AfterAll
	static void stop() throws Exception {
		try (JeusHome d = das; JeusHome n = node) {
		}
	}

	private static Node node1() throws Exception {
		return NodeTaskHandler.getInstance().getNode("node1");
	}

	private static String pid(JeusHome home, String server) throws IOException {
		return Files.readString(home.file("domains/domain1/servers/" + server + "/server.pid").toPath()).trim();
	}

	@Test
	@Order(1)
	void jeusVersionOfTheNode() throws Exception {
		assertEquals(JeusVersion.getVersion(), handler.getJeusVersion(node1()));
	}

	@Test
	@Order(2)
	void managedServerStartedOnTheNode() throws Exception {
		assertEquals(ManagedServerState.RUNNING, handler.runStartManagedServerCommand(node1(), dasUrl, "domain1",
				"server1", "administrator", "jeus", false, false, false));
		assertEquals("OK RUNNING", node.send("STATE_SERVER domain1 server1 administrator jeus"));
	}

	@Test
	@Order(3)
	void applyPatchFetchesTheJarOntoTheNode() throws Exception {
		handler.applyPatch(das.file(JAR).getPath(), NODE1, errors);
		assertEquals(Map.of(), errors);
		assertTrue(node.file("lib/jext/" + JAR).isFile());
	}

	@Test
	@Order(4)
	void patchInfoGivesTheJarsContents() throws Exception {
		assertEquals(Map.of(JAR, "jeus/Fix.class\njeus/Other.class"), handler.getPatchInfo("node1"));
		assertEquals(Map.of("node1", JAR), handler.getPatchFileList(List.of("node1", "sshnode")));
	}

	@Test
	@Order(5)
	void removePatchDeletesTheJarOnTheNode() throws Exception {
		handler.removePatch(JAR, NODE1, false, errors);
		assertEquals(Map.of(), errors);
		assertFalse(node.file("lib/jext/" + JAR).exists());
		assertEquals(Map.of(), handler.getPatchInfo("node1"));
	}

	@Test
	@Order(6)
	void rollingPatchRestartsTheDasAndTheManagedServer() throws Exception {
		String dasPid = pid(das, "adminServer");
		String serverPid = pid(node, "server1");
		assertEquals("RUNNING", handler.rollingPatchDAS(JAR, Set.of("dasnode", "node1"), false, "APPLY_PATCH", "CONTINUE",
				false, errors));
		assertNotEquals(dasPid, pid(das, "adminServer"));
		handler.rollingPatchToManagedServers(errors);
		assertEquals(Map.of(), errors);
		assertNotEquals(serverPid, pid(node, "server1"));
		assertEquals("OK RUNNING", node.send("STATE_SERVER domain1 server1 administrator jeus"));
		assertTrue(node.file("lib/jext/" + JAR).isFile());
	}

	@Test
	@Order(7)
	void backupFileLandsInTheNodesBackupDir() throws Exception {
		File backup = das.file("domain1_backup.zip");
		JeusHome.write(backup, "backup of domain1");
		handler.sendBackupFileToNode(backup, "node1", JavaNodeTaskHandlerExample.NODE_BACKUP_DIR);
		assertEquals("backup of domain1", Files.readString(node.file("backup/domain1_backup.zip").toPath()));
	}

	@Test
	@Order(8)
	void backupToAnSshNodeIsRefused() {
		NodeTaskCommandException e = assertThrows(NodeTaskCommandException.class,
				() -> handler.sendBackupFileToNode(das.file("domain1_backup.zip"), "sshnode", "backup"));
		assertEquals("SSH node[sshnode] can not be a target of backup domain.", e.getMessage());
	}

	@Test
	@Order(9)
	void unknownNodeName() {
		assertThrows(NoSuchNodeException.class, () -> handler.getPatchInfo("no-such-node"));
		assertThrows(NoSuchNodeException.class, () -> handler.applyPatch(JAR, Set.of("no-such-node"), errors));
	}

	@Test
	@Order(10)
	void failuresOnTheNodesReachTheCaller() throws Exception {
		// an ERR answer of the node manager: kept per node by the patch calls
		handler.applyPatch("jext_missing.jar", NODE1, errors);
		assertTrue(errors.get("node1").contains("jext_missing.jar"), errors.toString());
		// a rolling patch error: CONTINUE notes it, STOP throws it
		errors.clear();
		assertNull(handler.rollingPatchDAS("jext_missing.jar", NODE1, true, "APPLY_PATCH", "CONTINUE", false, errors));
		assertTrue(errors.get("dasnode").contains("File Not Found"), errors.toString());
		assertThrows(NodeTaskCommandException.class,
				() -> handler.rollingPatchDAS("jext_missing.jar", NODE1, true, "APPLY_PATCH", "STOP", false, errors));
		// a node manager that does not answer
		assertThrows(IOException.class, () -> handler.getJeusVersion(new JavaNode("down", "127.0.0.1", JeusHome.freePort())));
	}

	@Test
	@Order(11)
	void rollingPatchStopsWhenTheDasNodeCannotGiveItsInfo() throws Exception {
		File nodes = das.file("domains/nodes.xml");
		String xml = Files.readString(nodes.toPath());
		JeusHome.write(nodes, "<nodes>" + node("dasnode", JeusHome.freePort(), "JAVA") + node("node1", node.nmPort, "JAVA") + "</nodes>");
		try {
			assertThrows(IOException.class, () -> handler.rollingPatchToManagedServers(errors));
		} finally {
			JeusHome.write(nodes, xml);
		}
	}

	@Test
	@Order(12)
	void applyPatchFailsWhenThePatchZipCannotBeMade() {
		assertTrue(das.file("lib/patch.zip/in-the-way").mkdirs());
		assertThrows(NodeTaskCommandException.class, () -> handler.applyPatch(null, NODE1, errors));
	}
}
