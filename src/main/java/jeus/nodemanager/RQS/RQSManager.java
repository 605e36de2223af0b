package jeus.nodemanager.RQS;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import jeus.nodemanager.JeusNodeManager;
import jeus.nodemanager.ProcessManager;
import jeus.nodemanager.ServerLifeCycleManager;
import jeus.nodemanager.exception.NodeManagerException;
import jeus.util.message.JeusMessageBundles;

import static jeus.util.message.JeusMessage_NodeManager.*;

/**
 * starts, monitors and stops one RQS process.
 * <p>
 * The process listens on its configured loopback port; on each connection it first writes a line with its pid and
 * keeps the connection open; the line {@code STOP} ends it. The monitor holds one such connection: when it breaks
 * and the process is gone, the process is started again (within the node manager's restart try count and
 * duration).
 */
public class RQSManager extends ProcessManager {
	/** how long a started process may take before it answers on its port */
	private static final long START_WAIT = 30000L;
	private static final long CONNECT_RETRY_INTERVAL = 500L;
	private static final int CONNECT_TIMEOUT = 2000;
	/** how long a process may take to end after STOP, and after destroy */
	private static final long STOP_WAIT = 5000L;

	private final RQSConfig rqsConfig;

	/** the process this manager started (null when it watches one it found running) */
	private volatile Process process;
	/** pid the process reported */
	private volatile long pid = -1;
	private volatile boolean stopRequested;
	private volatile Socket watchSocket;
	private Thread monitor;

	public RQSManager(RQSConfig config) {
		super(config);
		this.rqsConfig = config;
	}

	/**
	 * @throws NodeManagerException when domain, name, command or port of the entry is missing or the port is invalid
	 */
	public void checkConfig() throws NodeManagerException {
		String missing = null;
		if (isEmpty(rqsConfig.getDomainName())) {
			missing = RQSConfig.DOMAIN;
		} else if (isEmpty(rqsConfig.getProcessName())) {
			missing = RQSConfig.NAME;
		} else if (isEmpty(rqsConfig.getCommand())) {
			missing = RQSConfig.COMMAND;
		} else if (rqsConfig.getPort() <= 0 || rqsConfig.getPort() > 65535) {
			missing = RQSConfig.PORT;
		}
		if (missing != null) {
			throw new NodeManagerException(JeusMessageBundles.getMessage(_90, rqsConfig.getProcessName())
					+ " " + rqsConfig.getKey(missing) + " is missing or invalid.");
		}
	}

	public long getPid() {
		return pid;
	}

	public synchronized boolean isMonitoring() {
		return monitor != null && monitor.isAlive();
	}

	/**
	 * starts the process (unless it already answers on its port) and monitors it
	 */
	public synchronized void startProcess() throws NodeManagerException {
		checkConfig();
		if (isMonitoring()) {
			throw new NodeManagerException("The process [" + getProcessName() + "] is already started.");
		}
		stopRequested = false;
		if (!answers()) {
			start();
		}
		startMonitoring(false);
	}

	public synchronized void startMonitoring(boolean startIfDown) {
		if (isMonitoring()) {
			return;
		}
		stopRequested = false;
		monitor = new Thread(() -> monitor(startIfDown),
				"RQSMonitor[domain=" + getDomainName() + ", process=" + getProcessName() + "]");
		monitor.setDaemon(true);
		monitor.start();
	}

	/**
	 * sends STOP to the process; destroys it when it does not end in time
	 *
	 * @throws NodeManagerException when the process is not running
	 */
	public synchronized void stopProcess() throws NodeManagerException {
		stopRequested = true;
		boolean sent = sendStop();
		if (!sent && !isProcessAlive()) {
			closeWatchSocket();
			joinMonitor();
			throw new NodeManagerException("The process [" + getProcessName() + "] is not running.");
		}

		if (!waitForEnd(STOP_WAIT)) {
			destroy(false);
			if (!waitForEnd(STOP_WAIT)) {
				destroy(true);
				waitForEnd(STOP_WAIT);
			}
		}
		closeWatchSocket();
		joinMonitor();
		process = null;
		pid = -1;
	}

	private void monitor(boolean startIfDown) {
		if (logger.isLoggable(_80_LEVEL)) {
			logger.log(_80_LEVEL, _80, getProcessName());
		}
		ServerLifeCycleManager.ServerRestartcountChecker restartChecker = null;
		try {
			if (startIfDown && !answers()) {
				start();
			}
			while (!stopRequested) {
				watch();
				if (stopRequested) {
					break;
				}
				if (isProcessAlive()) {
					// connection lost, the process lives: connect again
					Thread.sleep(CONNECT_RETRY_INTERVAL);
					continue;
				}

				if (logger.isLoggable(_86_LEVEL)) {
					logger.log(_86_LEVEL, _86, getProcessName());
				}
				Process ended = process;
				if (ended != null && ended.exitValue() != 0 && logger.isLoggable(_91_LEVEL)) {
					logger.log(_91_LEVEL, _91, getProcessName());
				}

				if (restartChecker == null) {
					restartChecker = new ServerLifeCycleManager.ServerRestartcountChecker();
				}
				if (!restartChecker.checkServerRefork()) {
					if (logger.isLoggable(_88_LEVEL)) {
						logger.log(_88_LEVEL, _88, getProcessName());
					}
					break;
				}
				if (logger.isLoggable(_87_LEVEL)) {
					logger.log(_87_LEVEL, _87, getProcessName());
				}
				start();
			}
		} catch (InterruptedException e) {
			// monitoring ends
		} catch (Exception e) {
			if (logger.isLoggable(_88_LEVEL)) {
				logger.log(_88_LEVEL, _88, getProcessName(), e);
			}
		}
	}

	/**
	 * connects to the process, reads its pid and waits until the connection breaks
	 */
	private void watch() {
		Socket socket = connect();
		if (socket == null) {
			return;
		}
		watchSocket = socket;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			String line = in.readLine();
			if (line != null) {
				pid = Long.parseLong(line.trim());
				if (logger.isLoggable(_81_LEVEL)) {
					logger.log(_81_LEVEL, _81, socket.getRemoteSocketAddress(), pid);
				}
				if (logger.isLoggable(_93_LEVEL)) {
					logger.log(_93_LEVEL, _93, getProcessName());
				}
				while (!stopRequested && in.readLine() != null) {
					// the process sends nothing more; a line is ignored
				}
			}
			if (logger.isLoggable(_84_LEVEL)) {
				logger.log(_84_LEVEL, _84);
			}
		} catch (IOException | NumberFormatException e) {
			if (!stopRequested && logger.isLoggable(_83_LEVEL)) {
				logger.log(_83_LEVEL, _83, e);
			}
		} finally {
			closeWatchSocket();
		}
	}

	/**
	 * a connection to the process; waits while a just-started process comes up. null when it does not answer.
	 */
	private Socket connect() {
		long deadline = System.currentTimeMillis() + START_WAIT;
		boolean logged = false;
		while (!stopRequested) {
			Socket socket = new Socket();
			try {
				socket.connect(address(), CONNECT_TIMEOUT);
				socket.setKeepAlive(true);
				return socket;
			} catch (IOException e) {
				closeQuietly(socket);
				if (!logged) {
					if (logger.isLoggable(_82_LEVEL)) {
						logger.log(_82_LEVEL, _82, address() + " " + e.getMessage());
					}
					if (logger.isLoggable(_85_LEVEL)) {
						logger.log(_85_LEVEL, _85, getProcessName());
					}
					logged = true;
				}
				if (!isProcessAlive() || System.currentTimeMillis() > deadline) {
					return null;
				}
				try {
					Thread.sleep(CONNECT_RETRY_INTERVAL);
				} catch (InterruptedException ie) {
					return null;
				}
			}
		}
		return null;
	}

	private boolean answers() {
		try (Socket socket = new Socket()) {
			socket.connect(address(), CONNECT_TIMEOUT);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private boolean sendStop() {
		try (Socket socket = new Socket()) {
			socket.connect(address(), CONNECT_TIMEOUT);
			socket.setSoTimeout((int) STOP_WAIT);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			String pidLine = in.readLine();
			if (pidLine != null && pid <= 0) {
				try {
					pid = Long.parseLong(pidLine.trim());
				} catch (NumberFormatException ignore) {
				}
			}
			if (logger.isLoggable(_94_LEVEL)) {
				logger.log(_94_LEVEL, _94, "STOP");
			}
			OutputStream out = socket.getOutputStream();
			out.write("STOP\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			try {
				in.readLine();
			} catch (IOException ignore) {
				// the process may close without answering
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void start() throws NodeManagerException {
		pid = -1;
		process = launch(outputFile());
		if (logger.isLoggable(_92_LEVEL)) {
			logger.log(_92_LEVEL, _92, getProcessName());
		}
	}

	private boolean isProcessAlive() {
		Process p = process;
		if (p != null && p.isAlive()) {
			return true;
		}
		long id = pid;
		return id > 0 && ProcessHandle.of(id).map(ProcessHandle::isAlive).orElse(false);
	}

	private boolean waitForEnd(long millis) {
		long deadline = System.currentTimeMillis() + millis;
		while (isProcessAlive()) {
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			try {
				Process p = process;
				if (p != null && p.isAlive()) {
					p.waitFor(100L, TimeUnit.MILLISECONDS);
				} else {
					Thread.sleep(100L);
				}
			} catch (InterruptedException e) {
				return !isProcessAlive();
			}
		}
		return true;
	}

	private void destroy(boolean forcibly) {
		Process p = process;
		if (p != null && p.isAlive()) {
			if (forcibly) {
				p.destroyForcibly();
			} else {
				p.destroy();
			}
		}
		long id = pid;
		if (id > 0) {
			ProcessHandle.of(id).ifPresent(h -> {
				if (forcibly) {
					h.destroyForcibly();
				} else {
					h.destroy();
				}
			});
		}
	}

	private void joinMonitor() {
		Thread t = monitor;
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(STOP_WAIT);
			} catch (InterruptedException ignore) {
			}
		}
	}

	private void closeWatchSocket() {
		Socket socket = watchSocket;
		watchSocket = null;
		closeQuietly(socket);
	}

	private static void closeQuietly(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ignore) {
			}
		}
	}

	private InetSocketAddress address() {
		return new InetSocketAddress(InetAddress.getLoopbackAddress(), rqsConfig.getPort());
	}

	/**
	 * the process output: NODEMANAGER_HOME/RQS_&lt;domain&gt;_&lt;name&gt;.out
	 */
	private File outputFile() {
		return new File(JeusNodeManager.getContext().getNodeManagerHome(),
				"RQS_" + getDomainName() + "_" + getProcessName() + ".out");
	}

	private static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}
}
