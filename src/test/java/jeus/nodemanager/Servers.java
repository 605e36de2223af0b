package jeus.nodemanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import jeus.test.JeusHome;

/** what the node manager tests read of a JEUS_HOME: server files, processes, the node manager log */
final class Servers {
	/**
	 * The leading space lets this be appended straight after a command's arguments.
	 */
	static final String USER = " administrator jeus";

	private Servers() {
	}

	static File file(JeusHome home, String server, String name) {
		return home.file("domains/domain1/servers/" + server + "/" + name);
	}

	static String read(File file) throws IOException {
		// A missing file reads as "", and the trim drops a trailing newline before comparisons.
		return file.exists() ? Files.readString(file.toPath()).trim() : "";
	}

	static Properties properties(File file) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}

	/** the pid in the server's pid file, 0 without one */
	static long pid(JeusHome home, String server) throws IOException {
		String pid = read(file(home, server, "server.pid"));
		return pid.isEmpty() ? 0 : Long.parseLong(pid);
	}

	static boolean alive(long pid) {
		// A pid with no process, such as a gone one, is not alive.
		return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
	}

	static String arguments(long pid) {
		// Gives "" when the OS reports no arguments, so contains checks fail instead of throwing.
		return ProcessHandle.of(pid).flatMap(p -> p.info().arguments()).map(a -> String.join(" ", a)).orElse("");
	}

	static void kill(long pid) throws Exception {
		ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
		// Returns only once the process is gone, waiting up to 10000 ms.
		JeusHome.waitFor(() -> !alive(pid), 10000);
	}

	static String log(JeusHome home, String name) throws IOException {
		return read(home.file("nodemanager/logs/" + name));
	}

	static int count(String text, String part) {
		// The -1 limit keeps trailing empty pieces, so a part at the very end still counts:
		// "a[x]b[x]" splits into 3, giving 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	/**
	 * STOP_NODE_MANAGER: the node manager ends its main thread while the handler writes OK, so the answer may be
	 * lost; what the client relies on is the process ending
	 */
	static void stopNodeManager(JeusHome home, Process nodeManager, String command) throws Exception {
		try {
			String answer = home.send(command);
			// A null answer is accepted as the lost OK; any other answer but OK fails.
			if (answer != null && !answer.equals("OK")) {
				throw new AssertionError(answer);
			}
		} catch (IOException closed) {
			// the node manager ended first
		}
		if (!nodeManager.waitFor(30, TimeUnit.SECONDS)) {
			throw new AssertionError("the node manager still runs");
		}
	}
}
