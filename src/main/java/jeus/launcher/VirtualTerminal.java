package jeus.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import jeus.management.j2ee.JeusServerState;
import jeus.util.JeusCountDownLatch;
import jeus.util.logging.JeusLogger;

/**
 * Pumps the output of a starting server. The server prints one start report line
 * ({@value #START_REPORT_PREFIX} &lt;state&gt; &lt;pid&gt;); the terminal counts the latch down with that state and
 * pid, or with null and -1 when the output ends without a report. Output is echoed when verbose, and drained to
 * the end in any case so that the server never blocks on a full pipe.
 */
public class VirtualTerminal extends Thread {

	public static final String START_REPORT_PREFIX = "[JEUS-START-REPORT]";

	private static final long EXIT_WAIT_SECONDS = 5;

	private static final JeusLogger logger = JeusLogger.getLogger("jeus.launcher");

	private final String serverName;
	private final Process serverProcess;
	private final JeusCountDownLatch<String> startDoneSignal;
	private final boolean verbose;

	public VirtualTerminal(String serverName, Process serverProcess, JeusCountDownLatch<String> startDoneSignal,
			boolean verbose) {
		super("VirtualTerminal-" + serverName);
		this.serverName = serverName;
		this.serverProcess = serverProcess;
		this.startDoneSignal = startDoneSignal;
		this.verbose = verbose;
	}

	@Override
	public void run() {
		// The error stream is drained on its own thread, so a full stderr pipe cannot block the
		// server while this thread reads stdout. As a daemon it never keeps the JVM alive.
		Thread errorPump = new Thread(() -> pump(serverProcess.getErrorStream(), System.err),
				"VirtualTerminal-" + serverName + "-err");
		errorPump.setDaemon(true);
		errorPump.start();

		boolean reported = false;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(serverProcess.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Only the first report line counts. A later line with the prefix is echoed like
				// any other line when verbose.
				if (!reported && line.startsWith(START_REPORT_PREFIX)) {
					reported = true;
					// For example, "[JEUS-START-REPORT] <state> 1234" is passed on as "<state>
					// 1234".
					report(line.substring(START_REPORT_PREFIX.length()).trim());
				} else if (verbose) {
					System.out.println(line);
				}
			}
		} catch (IOException e) {
			// After a report the latch has already been counted down, so a read error then is not
			// logged.
			if (!reported && logger.isLoggable(JeusMessage_Launcher._38_LEVEL)) {
				logger.log(JeusMessage_Launcher._38_LEVEL, JeusMessage_Launcher._38, serverName, e);
			}
		} finally {
			// The latch is counted down exactly once: by report() or here.
			if (!reported) {
				startFailed();
			}
		}
	}

	/** @param report "&lt;state&gt; &lt;pid&gt;" */
	private void report(String report) {
		// An empty report gives one empty token, so the state "" is passed to the latch as null.
		String[] tokens = report.split("\\s+");
		String state = tokens[0];
		// The pid stays -1 when it is missing or not a number.
		long pid = -1;
		if (tokens.length > 1) {
			try {
				pid = Long.parseLong(tokens[1]);
			} catch (NumberFormatException e) {
				// unknown pid
			}
		}
		// A state that fromString does not know counts as not up.
		boolean up = JeusServerState.fromString(state).map(s -> s.isRunning() || s.isStandby()).orElse(false);
		if (up) {
			if (logger.isLoggable(JeusMessage_Launcher._34_LEVEL)) {
				logger.log(JeusMessage_Launcher._34_LEVEL, JeusMessage_Launcher._34, serverName, pid);
			}
		} else if (logger.isLoggable(JeusMessage_Launcher._37_LEVEL)) {
			logger.log(JeusMessage_Launcher._37_LEVEL, JeusMessage_Launcher._37, serverName);
		}
		startDoneSignal.countDown(state.isEmpty() ? null : state, pid);
	}

	private void startFailed() {
		// the output has ended: the process normally ends too; give it a moment for its exit code
		Integer exitCode = null;
		try {
			// Waits at most 5 seconds. A process still alive gives no exit code and is logged as
			// _36.
			if (serverProcess.waitFor(EXIT_WAIT_SECONDS, TimeUnit.SECONDS)) {
				exitCode = serverProcess.exitValue();
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the latch is still counted down below.
			Thread.currentThread().interrupt();
		}
		// A non-zero exit code logs _37, like a report whose state is not up. No exit code, or 0,
		// logs _36.
		if (exitCode != null && exitCode != 0) {
			if (logger.isLoggable(JeusMessage_Launcher._37_LEVEL)) {
				logger.log(JeusMessage_Launcher._37_LEVEL, JeusMessage_Launcher._37, serverName);
			}
		} else if (logger.isLoggable(JeusMessage_Launcher._36_LEVEL)) {
			logger.log(JeusMessage_Launcher._36_LEVEL, JeusMessage_Launcher._36, serverName);
		}
		startDoneSignal.countDown(null, -1);
	}

	private void pump(InputStream in, PrintStream echo) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (verbose) {
					echo.println(line);
				}
			}
		} catch (IOException e) {
			// the process ended
		}
	}
}
