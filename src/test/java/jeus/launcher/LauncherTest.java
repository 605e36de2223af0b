package jeus.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import jeus.management.j2ee.J2EEServerMBean;
import jeus.management.j2ee.JeusServerState;
import jeus.security.base.Subject;
import jeus.test.JeusHome;
import jeus.util.message.JeusMessageBundles;

/**
 * The launchers run behind the licence ({@link LauncherMain}) in their own JVMs against the server stand-in.
 */
class LauncherTest {
	private static final String[] DAS = {"das", "-domain", "domain1", "-server", "adminServer"};
	private static final String[] MS = {"ms", "-domain", "domain1", "-server", "server1"};
	private static final String[] USER = {"-u", "administrator", "-p", "jeus"};
	private static final Pattern STARTED = Pattern.compile("server\\[(\\w+)] initialization completed successfully\\[pid : (\\d+)]");

	private final List<Process> launchers = new ArrayList<>();
	/** the last pid reported for each server name */
	private final Map<String, Long> serverPids = new HashMap<>();

	@AfterEach
	void stopAll() {
		for (Process launcher : launchers) {
			launcher.descendants().forEach(ProcessHandle::destroyForcibly);
			launcher.destroyForcibly();
		}
		serverPids.values().forEach(pid -> ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly));
	}

	@Test
	void startsDomainAdminServer() throws Exception {
		try (JeusHome home = new JeusHome("launcher-das")) {
			File command = home.file("das.cmd");
			String out = launch(home, "cmd", Map.of("NM_CMD_PATH", command.getPath()), List.of(), arguments(DAS, USER));
			assertTrue(Files.readString(command.toPath()).contains(
					"jeus.server.admin.DomainAdminServerBootstrapper -domain domain1 -server adminServer -u administrator"), out);
			assertTrue(out.endsWith("exit 0") && !serverFile(home, "adminServer", "server.address").exists(), out);

			String cache = home.file("login.cache").getPath();
			out = launch(home, "env", Map.of("JEUS_USERNAME", "administrator", "JEUS_PASSWORD", "jeus"), List.of(),
					arguments(DAS, "-standby", "-cachelogin", "-f", cache));
			assertTrue(out.endsWith("exit 11"), out);
			assertTrue(Files.readString(new File(cache).toPath()).contains("domain1/administrator="));
			assertEquals(JeusServerState.STANDBY, down(home, "adminServer"));

			out = launch(home, "cached", Map.of(), List.of(), arguments(DAS, "-u", "administrator", "-cachelogin", "-f", cache));
			assertTrue(out.endsWith("exit 10"), out);
			assertFalse(serverFile(home, "adminServer", ".password.temp").exists());
			assertTrue(Files.readString(serverFile(home, "adminServer", "logs/JeusLauncher.log").toPath())
					.contains("The server state is now RUNNING"));
			assertEquals(JeusServerState.RUNNING, down(home, "adminServer"));
		}
	}

	@Test
	void startsManagedServerWithConfigurationOfDas() throws Exception {
		try (JeusHome dasHome = new JeusHome("launcher-das"); JeusHome home = new JeusHome("launcher-ms")) {
			File dasDomainXml = dasHome.file("domains/domain1/config/domain.xml");
			JeusHome.write(dasDomainXml, Files.readString(dasDomainXml.toPath()).replace("-Xmx256m", "-Xmx200m"));
			File domainXml = home.file("domains/domain1/config/domain.xml");
			domainXml.setLastModified(System.currentTimeMillis() - 60000);

			Process das = start(dasHome, "das", Map.of(), List.of(), arguments(DAS, USER, "-verbose"));
			JeusHome.waitFor(() -> notePids(read(dasHome.file("das.out")))
					&& serverFile(dasHome, "adminServer", "server.address").exists(), 30000);
			// -verbose: the launcher echoes the server's output and stays with it
			assertTrue(read(dasHome.file("das.out")).contains("[JEUS-SERVER] DAS adminServer of domain domain1 is RUNNING"));

			String dasUrl = "127.0.0.1:" + dasHome.dasPort;
			String out = launch(home, "ms", Map.of(), List.of(), arguments(MS, USER, "-dasurl", dasUrl));
			assertTrue(out.endsWith("exit 10"), out);
			assertEquals(Files.readString(dasDomainXml.toPath()), Files.readString(domainXml.toPath()));
			assertEquals(JeusServerState.RUNNING, down(home, "server1"));

			out = launch(home, "independent", Map.of(), List.of(),
					arguments(MS, USER, "-dasurl", "127.0.0.1:" + JeusHome.freePort()));
			assertTrue(out.endsWith("exit 10") && out.contains(JeusMessage_Launcher._52_MSG), out);
			assertTrue(out.contains("jeus.server.ServerBootstrapper -domain domain1 -server server1 -u administrator -independent"), out);
			assertEquals(JeusServerState.RUNNING, down(home, "server1"));

			down(dasHome, "adminServer");
			assertTrue(das.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, das.exitValue());
		}
	}

	@Test
	void refusesMissingPasswordUnknownDomainAndWrongServer() throws Exception {
		try (JeusHome home = new JeusHome("launcher-refused")) {
			String out = launch(home, "nopw", Map.of(), List.of(), arguments(DAS, "-u", "administrator"));
			assertTrue(out.endsWith("exit 1") && out.contains(JeusMessage_Launcher._73_MSG), out);
			out = launch(home, "nodomain", Map.of(), List.of(), arguments("das", "-domain", "nodomain", "-server", "adminServer", USER));
			assertTrue(out.endsWith("exit 1")
					&& out.contains(JeusMessageBundles.getMessage(JeusMessage_Launcher._15, "nodomain")), out);
			out = launch(home, "msdas", Map.of(), List.of(), arguments("ms", "-domain", "domain1", "-server", "adminServer", USER));
			assertTrue(out.endsWith("exit 1")
					&& out.contains(JeusMessageBundles.getMessage(JeusMessage_Launcher._62, "adminServer")), out);
			out = launch(home, "dasms", Map.of(), List.of(), arguments("das", "-domain", "domain1", "-server", "server1", USER));
			assertTrue(out.endsWith("exit 1") && out.contains(JeusMessage_Launcher._2_MSG), out);
		}
	}

	@Test
	void buildsServerCommandWithBootstrapPatchesAndLogOptions() throws Exception {
		try (JeusHome home = new JeusHome("launcher-command")) {
			File domainXml = home.file("domains/domain1/config/domain.xml");
			JeusHome.write(domainXml, Files.readString(domainXml.toPath()).replaceFirst("-Xmx256m",
					"-Xloggc:" + home.file("gc.log") + " -Djava.library.path=/opt/native")
					.replaceFirst("</jvm-option>", "</jvm-option><jeus-classloader-append-dirs>/opt/extra</jeus-classloader-append-dirs>"));
			File jvmLog = serverFile(home, "adminServer", "logs/jvm.log");
			JeusHome.write(jvmLog, "old");
			jar(home.file("lib/jbext/jbext_01.jar"), "a/A.class", "META-INF/patch-contents.txt", "# Content\n#fix one\n# Solution\n");
			jar(home.file("lib/jbext/jbext_02.jar"), "b/B.class");
			File command = home.file("das.cmd");
			Map<String, String> env = Map.of("NM_CMD_PATH", command.getPath());

			String out = launch(home, "cmd", env, List.of("-Djeus.logger.gclog.timestamp=true"), arguments(DAS, USER));
			assertTrue(out.contains("PATCH INFORMATION")
					&& out.contains("jbext/jbext_02.jar\n   - No Description\njbext/jbext_01.jar\n   - fix one"), out);
			List<String> tokens = Arrays.asList(Files.readString(command.toPath()).split(" "));
			String lib = home.file("lib").getPath();
			assertTrue(tokens.contains(lib + "/jbext/jbext_02.jar:" + lib + "/jbext/jbext_01.jar:" + lib + "/system/bootstrap.jar"), out);
			assertTrue(tokens.stream().anyMatch(t -> t.matches("-Xloggc:.*/gc\\.log_\\d{14}")), out);
			assertTrue(tokens.stream().anyMatch(t -> t.matches("-Djava\\.library\\.path=/opt/native:.+")), out);
			assertTrue(tokens.contains("-Djeus.classloader.append.dirs=/opt/extra"), out);
			String[] rotated = jvmLog.getParentFile().list((dir, name) -> name.matches("jvm_\\d{8}-\\d{6}\\.log"));
			assertEquals(1, rotated.length);
			assertFalse(jvmLog.exists());
			out = launch(home, "barelog", Map.of("NM_CMD_PATH", command.getPath(), "JAVA_ARGS", "-XX:LogFile=jvm.log"),
					List.of(), arguments(DAS, USER));
			assertTrue(out.endsWith("exit 0") && Files.readString(command.toPath()).contains("-XX:LogFile=jvm.log"), out);

			jar(home.file("lib/jbext/jbext_03.jar"), "a/A.class");
			command.delete();
			out = launch(home, "overlap", env, List.of(), arguments(DAS, USER));
			assertTrue(out.endsWith("exit 1") && out.contains("a/A.class overlapped") && !command.exists(), out);
			out = launch(home, "ignored", env, List.of("-Djeus.boot.ignorepatchoverlap=true"), arguments(DAS, USER));
			assertTrue(out.endsWith("exit 0") && Files.readString(command.toPath()).contains("-Djeus.boot.ignorepatchoverlap=true"), out);
		}
	}

	/** starts LauncherMain in its own JVM, output in <home>/<name>.out */
	private Process start(JeusHome home, String name, Map<String, String> env, List<String> jvmOptions, String[] args)
			throws IOException {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
		command.addAll(jvmOptions);
		command.addAll(List.of("-Djeus.home=" + home.home, "-cp", JeusHome.CLASSPATH, LauncherMain.class.getName()));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(home.file(name + ".out"));
		builder.environment().keySet().removeAll(List.of("NM_CMD_PATH", "JEUS_USERNAME", "JEUS_PASSWORD", "JAVA_ARGS"));
		builder.environment().putAll(env);
		Process process = builder.start();
		launchers.add(process);
		return process;
	}

	/** runs a launcher to its end: its output followed by "exit <status>" */
	private String launch(JeusHome home, String name, Map<String, String> env, List<String> jvmOptions, String[] args)
			throws Exception {
		Process process = start(home, name, env, jvmOptions, args);
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), name + " did not end");
		String out = read(home.file(name + ".out"));
		notePids(out);
		return out + "exit " + process.exitValue();
	}

	/** notes the pid of the server that the launcher output reports, so that down and stopAll can end it */
	private boolean notePids(String out) {
		Matcher matcher = STARTED.matcher(out);
		boolean found = false;
		while (matcher.find()) {
			serverPids.put(matcher.group(1), Long.parseLong(matcher.group(2)));
			found = true;
		}
		return found;
	}

	/** the stand-in's state, then down through its JMX: its address file is gone and its process ends */
	private JeusServerState down(JeusHome home, String server) throws Exception {
		File address = serverFile(home, server, "server.address");
		JMXServiceURL url = new JMXServiceURL("service:jmx:jmxmp://" + read(address).trim());
		JeusServerState state;
		try (JMXConnector connector = JMXConnectorFactory.connect(url, Map.of(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES,
				"jeus.management.remote.protocol", "jeus.subject", Subject.makeSubject("administrator", "jeus")))) {
			J2EEServerMBean mbean = JMX.newMBeanProxy(connector.getMBeanServerConnection(), new ObjectName("JEUS:name="
					+ server + ",isTargetable=true,j2eeType=J2EEServer,JMXManager=" + server + ",J2EEDomain=domain1"),
					J2EEServerMBean.class);
			state = mbean.getCurrentStatus();
			assertTrue(mbean.down(1000));
		}
		assertFalse(address.exists());
		Optional<ProcessHandle> process = ProcessHandle.of(serverPids.get(server));
		if (process.isPresent()) {
			process.get().onExit().get(30, TimeUnit.SECONDS);
		}
		return state;
	}

	/** the strings and string arrays given, in one array */
	private static String[] arguments(Object... parts) {
		List<String> all = new ArrayList<>();
		for (Object part : parts) {
			all.addAll(part instanceof String[] ? Arrays.asList((String[]) part) : List.of((String) part));
		}
		return all.toArray(new String[0]);
	}

	private static File serverFile(JeusHome home, String server, String name) {
		return home.file("domains/domain1/servers/" + server + "/" + name);
	}

	private static String read(File file) throws IOException {
		return file.exists() ? Files.readString(file.toPath()) : "";
	}

	/** a jar of the given entries: names, or name and content pairs when the name is followed by one */
	private static void jar(File file, String... entries) throws IOException {
		file.getParentFile().mkdirs();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i++) {
				jar.putNextEntry(new ZipEntry(entries[i]));
				if (i + 1 < entries.length && entries[i + 1].startsWith("#")) {
					jar.write(entries[++i].getBytes());
				}
			}
		}
	}
}
