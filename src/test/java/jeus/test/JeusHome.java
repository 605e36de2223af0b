package jeus.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * A JEUS_HOME under target/ with the sample domain on free loopback ports, a bootstrap.jar that reaches the built
 * classes, and the processes started in it (all stopped by close()).
 */
public class JeusHome implements AutoCloseable {
	public static final String CLASSPATH = System.getProperty("java.class.path");

	public final File home;
	public final int dasPort = freePort();
	public final int msPort = freePort();
	public final int nmPort = freePort();
	private final List<Process> processes = new ArrayList<>();

	public JeusHome(String name) throws IOException {
		home = new File("target/jeus-homes/" + name + "-" + System.nanoTime()).getAbsoluteFile();
		Path dist = new File("src/main/dist").toPath();
		try (Stream<Path> files = Files.walk(dist)) {
			for (Path path : (Iterable<Path>) files::iterator) {
				File target = new File(home, dist.relativize(path).toString());
				if (Files.isDirectory(path)) {
					target.mkdirs();
				} else {
					write(target, Files.readString(path).replace("9736", "" + dasPort).replace("9936", "" + msPort)
							.replace("7730", "" + nmPort));
				}
			}
		}
		File jar = new File(home, "lib/system/bootstrap.jar");
		jar.getParentFile().mkdirs();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		StringBuilder classPath = new StringBuilder();
		for (String entry : CLASSPATH.split(File.pathSeparator)) {
			classPath.append(new File(entry).toURI()).append(' ');
		}
		manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath.toString().trim());
		new JarOutputStream(new FileOutputStream(jar), manifest).close();
		write(new File(home, "nodemanager/jeusnm.properties"), "NodeManager.Host=127.0.0.1\nNodeManager.Port=" + nmPort
				+ "\nNodeManager.ServerMonitoringPeriod=1000\n");
	}

	public static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}

	public File file(String path) {
		return new File(home, path);
	}

	/** starts a java process in this JEUS_HOME, its output going to target file <name>.out */
	public Process java(String name, String mainClass, String... args) throws IOException {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Djeus.home=" + home, "-cp", CLASSPATH, mainClass));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new File(home, name + ".out")).start();
		processes.add(process);
		return process;
	}

	/** starts the node manager behind the licence and waits until it listens */
	public Process startNodeManager(String... args) throws Exception {
		Process process = java("nodemanager", NodeManagerMain.class.getName(), args);
		waitFor(() -> {
			try (Socket ignored = new Socket("127.0.0.1", nmPort)) {
				return true;
			} catch (IOException e) {
				if (!process.isAlive()) {
					throw new IllegalStateException("node manager ended: " + Files.readString(file("nodemanager.out").toPath()));
				}
				return false;
			}
		}, 30000);
		return process;
	}

	/** sends one node manager command and gives the answer without the magic code: "OK ..." or "ERR ..." */
	public String send(String command) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", nmPort)) {
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out.write("_NM973630NM_" + command + "\r\n_NM973630NM_DISCONNECT\r\n");
			out.flush();
			String answer = in.readLine();
			return answer == null ? null : answer.substring("_NM973630NM_".length());
		}
	}

	public interface Condition {
		boolean met() throws Exception;
	}

	public static void waitFor(Condition condition, long timeout) throws Exception {
		long end = System.currentTimeMillis() + timeout;
		while (!condition.met()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(200);
		}
	}

	@Override
	public void close() throws Exception {
		for (Process process : processes) {
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly();
		}
		try (Stream<Path> files = Files.walk(home.toPath())) {
			for (Path path : (Iterable<Path>) files::iterator) {
				if (path.getFileName().toString().equals("server.pid")) {
					ProcessHandle.of(Long.parseLong(Files.readString(path).trim()))
							.filter(p -> p.info().commandLine().orElse("").contains(home.getPath()))
							.ifPresent(ProcessHandle::destroyForcibly);
				}
			}
		}
	}
}
