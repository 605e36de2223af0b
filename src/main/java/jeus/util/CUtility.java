package jeus.util;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import jeus.util.logging.JeusLogger;

/**
 * Process helpers, written on ProcessHandle and the platform's own commands (no native library).
 */
public final class CUtility {
	private static final Logger logger = JeusLogger.getLogger("jeus.util");

	/** the pid of this JVM */
	public static final long thisProcessPID = ProcessHandle.current().pid();

	private CUtility() {
	}

	/**
	 * Kills the process forcibly.
	 *
	 * @return 0 when the kill was requested, -1 when there is no such process or it cannot be killed
	 */
	public static int killProcess(long pid) {
		if (pid <= 0 || pid == thisProcessPID) {
			return -1;
		}
		try {
			Optional<ProcessHandle> handle = ProcessHandle.of(pid);
			if (handle.isEmpty()) {
				return -1;
			}
			return handle.get().destroyForcibly() ? 0 : -1;
		} catch (RuntimeException e) {
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "Killing the process " + pid + " failed.", e);
			}
			return -1;
		}
	}

	/**
	 * Asks the JVM of the process to print its thread dump: {@code kill -3 <pid>}, or {@code jcmd <pid>
	 * Thread.print} on Windows (which has no SIGQUIT).
	 */
	public static void dumpThreadStack(long pid) {
		if (pid <= 0) {
			return;
		}
		ProcessBuilder builder;
		if (OS.isWindows()) {
			String jcmd = System.getProperty("java.home") + File.separator + "bin" + File.separator + "jcmd";
			builder = new ProcessBuilder(jcmd, String.valueOf(pid), "Thread.print");
			builder.inheritIO();
		} else {
			builder = new ProcessBuilder("kill", "-3", String.valueOf(pid));
			builder.redirectErrorStream(true);
			builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		}
		try {
			int exit = builder.start().waitFor();
			if (exit != 0 && logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "Dumping the threads of the process " + pid + " failed: "
						+ String.join(" ", builder.command()) + " ended with " + exit + ".");
			}
		} catch (IOException e) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "Dumping the threads of the process " + pid + " failed.", e);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
