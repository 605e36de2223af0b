package jeus.nodemanager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import jeus.security.base.Subject;
import jeus.server.filetransfer.ConfigurationSynchronizer;
import jeus.test.JeusHome;
import jeus.util.HostInfo;

/**
 * File transfers: a node manager with its own JEUS_HOME (node) fetches files from the DAS stand-in that the
 * node manager of another JEUS_HOME (das) runs. The tests share the two homes and run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FileTransferTest {
	private static final String CONFIG = "domains/domain1/config/";
	private static JeusHome das;
	private static JeusHome node;
	private static String dasUrl;

	@BeforeAll
	static void start() throws Exception {
		das = new JeusHome("das");
		node = new JeusHome("node");
		dasUrl = "127.0.0.1:" + das.dasPort;
		das.startNodeManager();
		node.startNodeManager();
		assertEquals("OK RUNNING", das.send("START_ADMIN_SERVER domain1 adminServer administrator jeus"));
	}

	@AfterAll
	static void stop() throws Exception {
		try (JeusHome ignored = das; JeusHome ignored2 = node) {
			// both homes' processes are stopped
		}
	}

	private static String startServer1(String password) throws IOException {
		return node.send("START_MANAGED_SERVER domain1 server1 administrator " + password + " " + dasUrl + " false false");
	}

	private static String log(JeusHome home) throws IOException {
		return Files.readString(home.file("nodemanager/logs/JeusNodeManager.log").toPath());
	}

	private static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	/** a patch jar holding META-INF/patch-contents.txt */
	private static byte[] patchJar(File file, String... contents) throws IOException {
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("META-INF/patch-contents.txt"));
			zip.write(("# Patch: " + file.getName() + "\n# Contents:\n# " + String.join("\n# ", contents)
					+ "\n# Issues:\n# 1\n").getBytes(StandardCharsets.UTF_8));
		}
		return Files.readAllBytes(file.toPath());
	}

	@Test
	@Order(1)
	void configurationDownload() throws Exception {
		File dasDomainXml = das.file(CONFIG + "domain.xml");
		JeusHome.write(dasDomainXml, Files.readString(dasDomainXml.toPath()).replace("-Xmx256m", "-Xmx200m"));
		dasDomainXml.setLastModified(1700000000000L);
		File dasAccounts = das.file(CONFIG + "security/MY_DOMAIN/accounts.xml");
		JeusHome.write(dasAccounts, "<accounts/>\n");
		dasAccounts.setLastModified(1700000001000L);
		File localKey = node.file(CONFIG + "security/security.key");
		JeusHome.write(localKey, "key");

		assertEquals("OK RUNNING", startServer1("jeus"));
		File nodeDomainXml = node.file(CONFIG + "domain.xml");
		assertArrayEquals(Files.readAllBytes(dasDomainXml.toPath()), Files.readAllBytes(nodeDomainXml.toPath()));
		assertEquals(1700000000000L, nodeDomainXml.lastModified());
		assertEquals(1700000001000L, node.file(CONFIG + "security/MY_DOMAIN/accounts.xml").lastModified());
		assertFalse(localKey.exists(), "a security.key absent on the DAS is removed");

		// a wrong password: the DAS refuses it and the server starts INDEPENDENT on the local configuration
		assertEquals("OK", node.send("STOP_SERVER domain1 server1 administrator jeus 10000"));
		assertEquals("OK RUNNING", startServer1("wrong"));
		assertTrue(log(node).contains("failed to authenticate."));
		assertTrue(log(node).contains("-independent"));

		// all up to date: nothing downloaded (_58); the server stand-in takes the password it booted with
		assertEquals("OK", node.send("STOP_SERVER domain1 server1 administrator wrong 10000"));
		int upToDate = count(log(node), "All local configurations are up-to-date.");
		assertEquals("OK RUNNING", startServer1("jeus"));
		assertEquals(upToDate + 1, count(log(node), "All local configurations are up-to-date."));
		assertEquals(1700000000000L, nodeDomainXml.lastModified());
	}

	@Test
	@Order(2)
	void patchInfo() throws Exception {
		patchJar(node.file("lib/jext/jext_info.jar"), "jeus/A.class", "jeus/B.class");
		patchJar(node.file("lib/jnext/jnext_info.jar"), "jeus/C.class");
		String answer = node.send("PATCH_INFO");
		assertTrue(answer.contains("#PC#jext_info.jar#PC#jeus/A.class#NL#jeus/B.class#NL#"), answer);
		assertTrue(answer.contains("#PC#jnext_info.jar#PC#jeus/C.class#NL#"), answer);
	}

	@Test
	@Order(3)
	void applyAndRemovePatch() throws Exception {
		String login = "domain1 " + dasUrl + " administrator jeus";
		byte[] jar = patchJar(das.file("lib/jext/jext_one.jar"), "jeus/One.class");
		assertEquals("OK", node.send("APPLY_PATCH " + login + " jext_one.jar"));
		assertArrayEquals(jar, Files.readAllBytes(node.file("lib/jext/jext_one.jar").toPath()));

		// no name: the DAS's patch.zip, unzipped into lib
		byte[] zipped = patchJar(das.file("zipped/jlext_two.jar"), "jeus/Two.class");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(das.file("lib/patch.zip")))) {
			zip.putNextEntry(new ZipEntry("jlext/jlext_two.jar"));
			zip.write(zipped);
		}
		assertEquals("OK", node.send("APPLY_PATCH " + login));
		assertArrayEquals(zipped, Files.readAllBytes(node.file("lib/jlext/jlext_two.jar").toPath()));
		assertFalse(node.file("lib/patch.zip").exists());

		assertTrue(node.send("APPLY_PATCH " + login + " jext_none.jar").contains("no such file on the DAS"));
		assertTrue(node.send("APPLY_PATCH domain1 " + dasUrl + " administrator wrong jext_one.jar")
				.contains("failed to authenticate."));
		assertTrue(node.send("REMOVE_PATCH " + login + " nopatch.jar")
				.contains("There is no patch directory matching the patch file [nopatch.jar]"));

		assertEquals("OK", node.send("REMOVE_PATCH " + login + " jext_one.jar"));
		assertFalse(node.file("lib/jext/jext_one.jar").exists());
		assertTrue(node.file("lib/jlext/jlext_two.jar").exists());
		assertEquals("OK", node.send("REMOVE_PATCH " + login));
		for (String dir : new String[]{"jext", "jlext", "jnext"}) {
			String[] left = node.file("lib/" + dir).list();
			assertTrue(left == null || left.length == 0, dir);
		}
	}

	@Test
	@Order(4)
	void domainBackup() throws Exception {
		File backup = das.file("backup/domain1_backup.zip");
		JeusHome.write(backup, "backup of domain1");
		String command = "DOMAIN_BACKUP domain1 " + dasUrl + " administrator jeus ";
		assertEquals("OK", node.send(command + backup + " _null_dir_path_"));
		assertEquals("backup of domain1", Files.readString(node.file("backup/domain1_backup.zip").toPath()));
		File elsewhere = node.file("elsewhere");
		assertEquals("OK", node.send(command + backup + " " + elsewhere));
		assertTrue(new File(elsewhere, "domain1_backup.zip").exists());
		assertTrue(node.send(command + das.file("backup/none.zip") + " _null_dir_path_")
				.contains("Receiving the domain backup file failed."));
	}

	@Test
	@Order(5)
	void rollingPatch() throws Exception {
		// a patch that cannot be made (a directory given, an archive that cannot be written) is an error, not recorded
		String dir = das.send("ROLLING_PATCH_DAS domain1 adminServer node1 true APPLY_PATCH CONTINUE false " + das.file("lib"));
		assertTrue(dir.contains("A patch cannot be created with directories.."), dir);
		das.file("lib/patch.zip").delete();
		assertTrue(das.file("lib/patch.zip/x").mkdirs());
		assertTrue(das.send("SET_ROLLING_PATCH_INFO domain1 node1 APPLY_PATCH CONTINUE").startsWith("ERR "));
		assertEquals("OK", das.send("GET_ROLLING_PATCH_INFO domain1"));

		// one machine here: the node's server1 has the same listen port as the DAS machine's, so one runs at a time
		assertEquals("OK", node.send("STOP_SERVER domain1 server1 administrator jeus 10000"));
		assertEquals("OK RUNNING", das.send("START_MANAGED_SERVER domain1 server1 administrator jeus " + dasUrl + " false false"));
		patchJar(das.file("lib/jext/jext_roll.jar"), "jeus/Roll.class");

		assertEquals("OK", das.send("SET_ROLLING_PATCH_INFO domain1 node1 APPLY_PATCH ROLLBACK jext_roll.jar"));
		assertEquals("OK node1 APPLY_PATCH ROLLBACK jext_roll.jar", das.send("GET_ROLLING_PATCH_INFO domain1"));
		assertEquals("OK", das.send("GET_ROLLING_PATCH_INFO domain1"));

		// the DAS machine: server1 lacks the patch, so it is stopped and listed for the restart
		File pidFile = das.file("domains/domain1/servers/server1/server.pid");
		String pid = Files.readString(pidFile.toPath()).trim();
		assertEquals("OK", das.send("ROLLING_PATCH_DAS domain1 adminServer node1 true APPLY_PATCH CONTINUE false jext_roll.jar"));
		JeusHome.waitFor(() -> !ProcessHandle.of(Long.parseLong(pid)).map(ProcessHandle::isAlive).orElse(false), 10000);
		assertEquals("OK node1 APPLY_PATCH CONTINUE jext_roll.jar", das.send("GET_ROLLING_PATCH_INFO domain1"));
		assertEquals("OK", das.send("ROLLING_PATCH domain1 " + dasUrl + " APPLY_PATCH CONTINUE true administrator jeus jext_roll.jar"));
		assertEquals("OK RUNNING", das.send("STATE_SERVER domain1 server1 administrator jeus"));
		assertNotEquals(pid, Files.readString(pidFile.toPath()).trim());
		assertEquals("OK", das.send("STOP_SERVER domain1 server1 administrator jeus 10000"));
		assertEquals("OK RUNNING", startServer1("jeus"));

		// the other node: server1 is stopped, the patch fetched, and the restart fails (an address that cannot be
		// bound comes with the configuration), so ROLLBACK removes the patch again
		File dasDomainXml = das.file(CONFIG + "domain.xml");
		String xml = Files.readString(dasDomainXml.toPath());
		int server1 = xml.indexOf("<name>server1</name>");
		JeusHome.write(dasDomainXml, xml.substring(0, server1) + xml.substring(server1).replaceFirst("127.0.0.1", "192.0.2.1"));
		String answer = node.send("ROLLING_PATCH domain1 " + dasUrl + " APPLY_PATCH ROLLBACK false administrator jeus jext_roll.jar");
		assertTrue(answer.contains("The patch was rolled back."), answer);
		assertFalse(node.file("lib/jext/jext_roll.jar").exists());
		assertTrue(log(node).contains("deleted the patch file[jext_roll.jar]"));
	}

	@Test
	@Order(6)
	void synchronizerOfAnotherDasConnectsToThatDas() throws Exception {
		Subject subject = Subject.makeSubjectWithoutDecode("administrator", "jeus");
		ConfigurationSynchronizer.getInstance(HostInfo.fromServerAddressToHostInfo(dasUrl), "domain1", "server1", subject, List.of());
		ConfigurationSynchronizer other = ConfigurationSynchronizer.getInstance(
				HostInfo.fromServerAddressToHostInfo("127.0.0.1:" + JeusHome.freePort()), "domain1", "server1", subject, List.of());
		assertThrows(ConnectException.class, other::downloadConfigFileFromDAS);
	}
}
