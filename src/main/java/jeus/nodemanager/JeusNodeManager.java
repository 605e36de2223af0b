/*
 * Boots a node manager process: it parses the command-line options, checks the license, loads
 * configuration and logging, and brings up a listener socket. main runs init,
 * monitoringOnBootTime, startProcessOnBootTime, startListener and startProcess in that order, then
 * blocks on a one-shot latch until stopNodeManager releases it. Static maps keyed by domain name
 * hold the server lifecycle managers and the configured process managers; boot fills them, and
 * later stop and lookup calls read them. In standby mode the instance first holds a heartbeat link
 * to an active instance over a local port, using prefixed text lines, and carries on booting only
 * once that link ends. It can also report the contents sections of patch jars found in the patch
 * directories.
 */
package jeus.nodemanager;

import com.tmax.jce.provider.TmaxProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import jeus.management.j2ee.JeusServerState;
import jeus.nodemanager.RQS.RQSConfig;
import jeus.nodemanager.RQS.RQSDomainManager;
import jeus.nodemanager.RQS.RQSManager;
import jeus.nodemanager.exception.NodeManagerException;
import jeus.nodemanager.listener.Listener;
import jeus.nodemanager.listener.PlainListener;
import jeus.nodemanager.listener.SSLListener;
import jeus.nodemanager.util.NMEncryptionUtil;
import jeus.util.CUtility;
import jeus.util.JeusPrintStream;
import jeus.util.LicenseUtil;
import jeus.util.console.NodeManagerOptionParser;
import jeus.util.file.FileLockManager;
import jeus.util.logging.JeusLogRecord;
import jeus.util.logging.JeusLogger;
import jeus.util.security.encrypt.DecryptionException;
import jeus.util.server.JeusEnvironment;

import static jeus.util.message.JeusMessage_NodeManager.*;

public class JeusNodeManager {
	/**
	 * Written into JeusLogRecord.JVM_ID in initConfiguration, before the file logger is created,
	 * so log records carry this id.
	 */
	private static final String NODEMANAGER_JVMID = "nodemanager";

	protected static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.nodemanager");

	/**
	 * Eager singleton; the constructor is private, so getInstance returns this one object for the
	 * whole process.
	 */
	private static JeusNodeManager nodeManager = new JeusNodeManager();

	/**
	 * Static context that every method here asks for paths: domains and servers directories,
	 * per-server lock, pid, state, address and properties files, the config file and the patch
	 * directories.
	 */
	private static NodeManagerContextImpl context = new NodeManagerContextImpl();

	/**
	 * Assigned in initConfiguration; initializeListener, doStandby and checkActiveNodeManager read
	 * it, so they must run after that call.
	 */
	private NodeManagerConfig config;

	private Listener listener;

	/**
	 * Created only in doStandby; stays null when no positive standby port is configured, which is
	 * why downStandby checks it.
	 */
	private static NodeManagerStandbyListener standbyListener = null;

	private static NodeManagerStandbyRunner standbyProcess = null;

	/**
	 * Set in doStandby from CUtility.thisProcessPID; stays -1 when standby is not configured.
	 */
	public static int currentPid = -1;

	/**
	 * Pid sent by the active instance in reply to CONNECT in checkActiveNodeManager; it stays -1
	 * if no reply was parsed.
	 */
	public static int parentPid = -1;

	// related with managing domains
	private static final ConcurrentHashMap<String, DomainManager> domainManagerMap = new ConcurrentHashMap<String, DomainManager>();

	// related with managing processes such as RQS.
	private static final ConcurrentHashMap<String, ProcessDomainManager> processDomainManagerMap = new ConcurrentHashMap<String, ProcessDomainManager>();

	/**
	 * Count of one: main waits on it, and the first countDown in stopNodeManager lets main finish;
	 * later countDown calls have no further effect.
	 */
	private static final CountDownLatch stopSignal = new CountDownLatch(1);

	private static final FileLockManager lockManager = FileLockManager.getNIOFileLockManager(0L);

	private JeusNodeManager() {
	}

	public static JeusNodeManager getInstance() {
		return nodeManager;
	}

	public static JeusLogger getLogger() {
		return logger;
	}

	public static void main(String[] args) {
		NodeManagerOptionParser nodeManagerOptionParser = new NodeManagerOptionParser();
		// When the option parser rejects the arguments, main returns before the license check, so
		// nothing is started.
		if (!nodeManagerOptionParser.checkArgumentsAndSetValues(args)) {
			return;
		}

		checkLicense();

		// From here on the order matters: boot-time monitoring registers managers that startDAS
		// and restartServerProcess then reuse, and the listener starts accepting only after
		// boot-time starts have been triggered.
		JeusNodeManager nodeManager = JeusNodeManager.getInstance();

		// initialization
		nodeManager.init(args, nodeManagerOptionParser.isStandby());

		// Start monitoring
		// restart dead Servers
		nodeManager.monitoringOnBootTime();
		nodeManager.startProcessOnBootTime(nodeManagerOptionParser);
		nodeManager.startListener();
		nodeManager.startProcess();

		// standbyProcess is non-null only when doStandby got as far as creating the runner.
		if (standbyProcess != null) {
			standbyProcess.redirectOutput();
		}

		try {
			logger.flush();
			// The main thread parks here for the life of the node manager; all further work runs
			// on listener, monitor and worker threads.
			stopSignal.await();
		} catch (InterruptedException e) {
			if (logger.isLoggable(_122_LEVEL)) {
				logger.log(_122_LEVEL, _122, e);
			}
		} finally {
			// Runs whether the wait ends normally or by interruption, so standby parts are torn
			// down before exit.
			nodeManager.downStandby();
		}
		if (logger.isLoggable(_119_LEVEL)) {
			logger.log(_119_LEVEL, _119);
		}

		if (logger != null) {
			logger.flush();
		}
		// The explicit exit triggers the shutdown hook registered in the static block.
		System.exit(0);
	}

	private void startListener() {
		listener.start();
	}

	static {
		// Shutdown hook that logs the stop message and flushes the logger; it runs on System.exit
		// and on normal JVM termination alike.
		Thread t = new Thread(() -> {
			if (logger.isLoggable(_31_LEVEL)) {
				logger.log(_31_LEVEL, _31);
			}
			logger.flush();
		});
		t.setName("JEUS_NODEMANAGER_SHUTDOWN_THREAD");
		Runtime.getRuntime().addShutdownHook(t);
	}

	private static void checkLicense() {
		LicenseUtil.checkLicense(true);
	}

	/**
	 * Configuration must be loaded before the standby check and the listener, since both read
	 * ports and host from config.
	 */
	private void init(String[] args, boolean isStandby) {
		// Initialize Environment Information
		JeusEnvironment.init(context, JeusEnvironment.ContextType.NodeManagerContext);
		// Initialize encryption util
		NMEncryptionUtil.init(new TmaxProvider());

		// Initialize config.
		initConfiguration(isStandby);

		// check standby NodeManager
		if (config.getStandbyPort() != null && config.getStandbyPort() > 0) {
			// In standby mode doStandby blocks in checkActiveNodeManager until the active
			// instance's link fails, so the main listener socket is bound only after that.
			doStandby(args, isStandby);
		}

		// Start listener
		initializeListener();
	}

	/**
	 * Loads the config; a missing file is noted separately from other failures, and the logger is
	 * set up before any of these outcomes is reported.
	 */
	private void initConfiguration(boolean isStandby) {
		boolean fileExist = true;
		Exception exception = null;
		try {
			// first, create a nodemanager config object and load the config file.
			config = NodeManagerConfig.getInstance();
			config.init();

			// check the config file
			config.loadConfigfile(context.getNodeManagerConfigFilePath());

		} catch (IOException e) {
			// Only an IOException with exactly this message counts as a missing file; any other
			// IOException or exception is treated as a load failure.
			if (e.getMessage() != null && e.getMessage().equals("Config file doesn't exist.")) {
				fileExist = false;
			}
			exception = e;
		} catch (Exception e) {
			exception = e;
		}

		// System.out/err == LogOutputStream
		JeusPrintStream.setJeusStream();

		// Must precede logger creation so the file logger's records carry the node manager id.
		JeusLogRecord.JVM_ID = NODEMANAGER_JVMID;

		// Put logger to define the logging.
		JeusLogger.createDefaultFileNodeManagerLogger(logger, config.getLogFileName(), isStandby);
		// The startup message differs for an active and a standby instance.
		if (logger.isLoggable(_101_LEVEL)) {
			if (!isStandby) {
				logger.log(_101_LEVEL, _101);
			} else {
				logger.log(_201_LEVEL, _201);
			}
		}
		if (logger.isLoggable(_102_LEVEL)) {
			logger.log(_102_LEVEL, _102);
		}

		if (exception != null && fileExist) { // a missing file is no failure: it is written with the defaults below
			if (logger.isLoggable(_105_LEVEL)) {
				logger.log(_105_LEVEL, _105, exception.getCause());
			}
			if (fileExist) {
				// Reached only when the config file exists but could not be loaded: the process
				// stops with status 1.
				System.exit(1);
			}
		}
		// For a missing file, the config as prepared by init() is saved; a save failure is only
		// logged and startup continues.
		if (!fileExist) {
			try {
				if (logger.isLoggable(_103_LEVEL)) {
					logger.log(_103_LEVEL, _103);
				}
				config.saveConfigFile();
			} catch (Exception e) {
				if (logger.isLoggable(_104_LEVEL)) {
					logger.log(_104_LEVEL, _104, e.getCause());
				}
			}
		}

		// Checked after any load or save, so a config that disables the node manager ends the
		// process with status 1.
		if (!config.isUseNodeManager()) {
			if (logger.isLoggable(_106_LEVEL)) {
				logger.log(_106_LEVEL, _106);
			}
			System.exit(1);
		}
	}

	/**
	 * Resolves the configured host and port, picks SSL or plain from config, and binds the server
	 * socket; accepting starts later in startListener.
	 */
	private void initializeListener() {
		try {
			InetAddress inetAddress = InetAddress.getByName(config.getHost());
			SocketAddress socketAddress = new InetSocketAddress(inetAddress, config.getPort());
			if (config.isUseSSLListener()) {
				this.listener = new SSLListener(socketAddress);
			} else {
				this.listener = new PlainListener(socketAddress);
			}
			listener.initialize();
			listener.createServerSocket();
		} catch (Exception e) {
			// Any bind or setup failure escapes init and main as an unchecked exception, ending
			// startup.
			throw new RuntimeException(e);
		}
	}

	private void monitoringOnBootTime() {
		// 1. set process manager to be monitored.
		initProcessManagerToBeMonitored();

		// 2. starts monitoring a servers that needed to monitoring.
		startMonitoring();
	}

	/**
	 * Builds one DomainManager per domain directory and registers servers whose files show they
	 * are live or should be restarted.
	 */
	private void initProcessManagerToBeMonitored() {
		File domainsDir = new File(context.getDomainsDir());
		File[] domains = domainsDir.listFiles(new DirectoryFileFilter());
		// A missing or empty domains directory registers nothing, so later monitoring and restart
		// loops do nothing.
		if (domains == null || domains.length <= 0) {
			return;
		}

		for (File domainHome : domains) {
			List<File> servers = new ArrayList<File>();

			String domainName = domainHome.getName();
			DomainManager domainManager = new DomainManager(domainName);

			// Moves serversRoot.
			File serversRoot = new File(domainHome, context.getServersDir());
			File[] servers_ = serversRoot.listFiles(new DirectoryFileFilter());
			// A domain with no server directories is skipped and never put into domainManagerMap.
			if (servers_ == null || servers_.length == 0) {
				continue;
			}
			for (File serverHome : servers_) {
				servers.add(serverHome);
			}

			for (File serverHome : servers) {
				// Checking fact servers state.
				String serverName = serverHome.getName();

				// File object for checking server states
				File lockFile = context.getLockFile(domainName, serverName);
				File pidFile = context.getPidFile(domainName, serverName);
				File stateFile = context.getStateFile(domainName, serverName);
				File addressFile = context.getAddressFile(domainName, serverName);

				JeusServerState state = null;

				// The state file's lines are joined without separators and parsed as an enum
				// constant name; unknown text leaves state null.
				if (stateFile.exists()) {
					BufferedReader serverStateReader = null;
					try {
						serverStateReader = new BufferedReader(new InputStreamReader(new FileInputStream(stateFile)));

						StringBuilder stateBuffer = new StringBuilder();
						String stateLine = null;
						while ((stateLine = serverStateReader.readLine()) != null) {
							stateBuffer.append(stateLine);
						}
						// create with relative jeus server state. If it has unknown value, state will be null.
						try {
							state = JeusServerState.valueOf(stateBuffer.toString());
						} catch (IllegalArgumentException ignore) {
						}

						// The server is shutdown
						// The server was going to shutdown
						if (state != null && (state.isShutdown() || state.isShuttingDown())) {
							// Skips a server that is shut down or shutting down; the finally block
							// still closes the reader.
							continue;
						}
					} catch (IOException e) {
						logger.log(_120_LEVEL, _120, serverName, e);
					} finally {
						if (serverStateReader != null) {
							try {
								serverStateReader.close();
							} catch (IOException e) {
								logger.log(_121_LEVEL, _121, serverName, e);
							}
						}
					}
				}

				// With lock, address and pid files all present, the server is registered whatever
				// its state. Otherwise it is registered only if its state says it needs a restart;
				// e.g. a state file alone with a restart-needing state registers it for
				// restartServerProcess.
				if (lockFile.exists() && addressFile.exists() && pidFile.exists()) {
					ServerLifeCycleManager manager = domainManager.addServerManager(serverName);
					if (state != null) {
						manager.setServerState(state);
					}
				} else {
					if (state != null && state.needToRestart()) {
						ServerLifeCycleManager manager = domainManager.addServerManager(serverName);
						manager.setServerState(state);
					}
				}
			}
			// The domain is stored even when none of its servers qualified, as long as it had
			// server directories.
			domainManagerMap.put(domainName, domainManager);
		}
	}

	/**
	 * Starts monitor threads for registered servers that do not need a restart; those that do are
	 * left to restartServerProcess.
	 */
	private void startMonitoring() {
		// start monitor thread of existing managers.
		for (String domainName : domainManagerMap.keySet()) {
			DomainManager domainManager = domainManagerMap.get(domainName);
			Set<String> serverInDomain = domainManager.getServerManagerMap().keySet();
			for (String serverName : serverInDomain) {
				// get the serverLifeCycleManager.
				if (logger.isLoggable(_115_LEVEL)) {
					logger.log(_115_LEVEL, _115, domainName, serverName);
				}
				ServerLifeCycleManager serverLifeCycleManager = domainManager.getServerManager(serverName);

				JeusServerState serverState = serverLifeCycleManager.getServerState();

				if (serverState == null || !serverState.needToRestart()) {
					// Connection details for the monitor come from the per-server properties file.
					File serverPropsFile = context.getServerPropertiesFile(domainName, serverName);
					if (serverPropsFile.exists()) {
						Properties serverProps = new Properties();
						try (FileInputStream serverPropsIn = new FileInputStream(serverPropsFile)) {
							serverProps.load(serverPropsIn);
						} catch (IOException e) {
							if (logger.isLoggable(_116_LEVEL)) {
								logger.log(_116_LEVEL, _116, serverName, e);
							}
							// On a read failure, the state is cleared and this server is skipped,
							// so it is neither monitored nor restarted.
							serverLifeCycleManager.setServerState(null);
							continue;
						}

						// if this process is started finally, it must be used by Administrator server.
						// this is recognized as it does not have any arguments about das
						String dasurl = serverProps.getProperty("dasurl");
						String username = serverProps.getProperty("username");
						String password = serverProps.getProperty("password");
						// The stored password is decrypted with the "aes:256" scheme; if
						// decryption throws, the stack trace is printed and the stored value is
						// passed on unchanged.
						if (password != null) {
							try {
								NMEncryptionUtil.init(new TmaxProvider());
								password = NMEncryptionUtil.decryptPassword("aes:256", password);
							} catch (DecryptionException e) {
								e.printStackTrace();
							}
						}
						String sslArguments = serverProps.getProperty("sslArguments");

						boolean adminServer = false;
						if (dasurl == null || dasurl.length() == 0) {
							adminServer = true;
						}
						// Registers the monitor thread; the returned reference lets the SSL
						// arguments be set before startMonitor runs it.
						AtomicReference<MonitoringServerThread> monitoringServerThread = serverLifeCycleManager.setMonitoringServerThread(dasurl, domainName, serverName, username, password, null, true);
						if (sslArguments != null) {
							monitoringServerThread.get().setSSLArguments(sslArguments);
						}

						// start monitoring thread.
						serverLifeCycleManager.startMonitor();
					} else {
						// if it does not exist, it fails because this setting file is made in starting time.
						if (logger.isLoggable(_117_LEVEL)) {
							logger.log(_117_LEVEL, _117, serverName);
						}
						serverLifeCycleManager.setServerState(null);
					}
				}
			}
		}
	}

	/**
	 * The option-requested server starts first, then servers marked for restart.
	 */
	private void startProcessOnBootTime(NodeManagerOptionParser nodeManagerOptionParser) {
		startDAS(nodeManagerOptionParser);
		restartServerProcess();
	}

	private void startDAS(NodeManagerOptionParser nodeManagerOptionParser) {
		String domainName = nodeManagerOptionParser.getDomainName();
		String serverName = nodeManagerOptionParser.getServerName();
		// The server is started only when both domain and server names came from the command line.
		if (domainName == null || serverName == null) {
			return;
		}

		if (logger.isLoggable(_163_LEVEL)) {
			logger.log(_163_LEVEL, _163, domainName, serverName);
		}
		// addDomainManager returns the manager boot-time scanning may already have created, so an
		// existing server manager and its state are reused.
		DomainManager domainManager = addDomainManager(domainName);
		ServerLifeCycleManager dasProcessManager = domainManager.addServerManager(serverName);
		JeusServerState serverState = dasProcessManager.getServerState();
		// Starts only when the state is unknown or shut down; a server already running or awaiting
		// restart is left alone.
		if ((serverState == null || serverState.isShutdown()) == false) {
			return;
		}

		List<String> bootingArguments = new ArrayList<String>();
		if (nodeManagerOptionParser.isStartForcibly()) {
			bootingArguments.add("-force");
		}
		if (nodeManagerOptionParser.isStandby()) {
			bootingArguments.add("-standby");
		}
		// Credential comes from the command-line options and is flagged as not typed in by a user.
		Credential credential = Credential.create(nodeManagerOptionParser.getUsername(), nodeManagerOptionParser.getPassword());
        credential.setUserInputPassword(false);

		if (logger.isLoggable(_163_LEVEL)) {
			logger.log(_163_LEVEL, _163, domainName, serverName);
		}
		try {
			// A start failure is logged and boot carries on.
			dasProcessManager.startServer(null, credential, true, null, bootingArguments);
		} catch (Exception e) {
			if (logger.isLoggable(_162_LEVEL)) {
				logger.log(_162_LEVEL, _162, serverName, e);
			}
		}
	}

	/**
	 * Each restart runs on its own daemon thread, so one slow or failing start does not hold up
	 * the others or the main thread.
	 */
	private void restartServerProcess() {
		// start servers that need to be restarted, although these may fail starting.
		for (Map.Entry<String, DomainManager> entry : domainManagerMap.entrySet()) {
			DomainManager domainManager = entry.getValue();
			for (Map.Entry<String, ServerLifeCycleManager> serverEntry : domainManager.getServerManagerMap().entrySet()) {
				ServerLifeCycleManager serverLifeCycleManager = serverEntry.getValue();

				JeusServerState serverState = serverLifeCycleManager.getServerState();

				if (serverState != null && serverState.needToRestart()) {
					StartServerThread startServerThread = new StartServerThread(serverLifeCycleManager);
					startServerThread.start();
				}
			}
		}
	}

	/**
	 * Daemon thread so a pending start does not keep the JVM alive after main exits.
	 */
	private static class StartServerThread extends Thread {
		private ServerLifeCycleManager serverLifeCycleManager;

		private StartServerThread(ServerLifeCycleManager serverLifeCycleManager) {
			super("StartServerThread[domain=" + serverLifeCycleManager.getDomainName() + ", server=" + serverLifeCycleManager.getServerName() + "]");
			super.setDaemon(true);
			this.serverLifeCycleManager = serverLifeCycleManager;
		}

		public void run() {
			try {
				serverLifeCycleManager.startServer(serverLifeCycleManager.isAdminServer());
			} catch (Exception e) {
				if (logger.isLoggable(_123_LEVEL)) {
					logger.log(_123_LEVEL, _123, serverLifeCycleManager.getServerName(), e);
				}
			}
		}
	}

	private void startProcess() {
		initProcess();
		startMonitoringProcess();
	}

	/**
	 * Only RQSConfig entries are acted on; other process configs are ignored.
	 */
	private void initProcess() {
		// creates process DomainManager and ProcessManager from the config
		for (ProcessConfig pconf : config.getProcessList()) {
			if (pconf instanceof RQSConfig) {
				RQSConfig conf = (RQSConfig) pconf;
				RQSManager manager = new RQSManager(conf);

				try {
					// A config that fails checkConfig is logged and the process is never
					// registered, so it is never monitored.
					manager.checkConfig();

					// The first domain manager registered for a domain wins; a later process in
					// the same domain joins it, and the RQSDomainManager created here is then
					// discarded.
					ProcessDomainManager domainManager = addProcessDomainManager(conf.getDomainName(), new RQSDomainManager(conf.getDomainName()));
					domainManager.addProcessManager(conf.getProcessName(), manager);
				} catch (NodeManagerException e) {
					// Process Manager start failed.
					if (logger.isLoggable(_90_LEVEL)) {
						logger.log(_90_LEVEL, _90, conf.getProcessName(), e);
					}
				}
			}
		}
	}

	/**
	 * Starts monitoring for every process that passed initProcess.
	 */
	private void startMonitoringProcess() {
		for (ProcessDomainManager<RQSManager> domainManager : processDomainManagerMap.values()) {
			for (ProcessManager processManager : domainManager.getProcessManagerMap().values()) {
				processManager.startMonitoring(true);
			}
		}
	}

	private static class DirectoryFileFilter implements FileFilter {
		public boolean accept(File dir) {
			return dir.isDirectory();
		}
	}

	/**
	 * Pairs this instance with another over the standby port: a standby first waits out the active
	 * one, then this instance opens its own standby listener and runner.
	 */
	private void doStandby(String[] args, boolean isStandby) {
		if (isStandby) {
			// check active node manager
			checkActiveNodeManager();

			// redefine logger
			logger.flush();
			// After the active link ends, the logger is reopened in non-standby mode, so later
			// records are written as the active instance.
			logger.close();
			JeusLogger.createDefaultFileNodeManagerLogger(logger, config.getLogFileName(), false);
		}
		try {
			if (isStandby) {
				if (logger.isLoggable(_202_LEVEL)) {
					logger.log(_202_LEVEL, _202);
				}
			}
			// The standby listener binds to localhost only, on the configured standby port.
			InetAddress inetAddress = InetAddress.getByName("localhost");
			SocketAddress socketAddress = new InetSocketAddress(inetAddress, config.getStandbyPort());

			currentPid = (int) CUtility.thisProcessPID;

			if (logger.isLoggable(_98_LEVEL)) {
				logger.log(_98_LEVEL, _98, currentPid);
			}

			standbyListener = new NodeManagerStandbyListener(socketAddress, currentPid);
			standbyListener.initialize();
			standbyListener.createServerSocket();
			standbyListener.start();

			// The runner gets the original arguments and the standby flag.
			standbyProcess = new NodeManagerStandbyRunner(args, isStandby, logger);
			standbyProcess.startProcess();

		} catch (Exception e) {
			if (logger.isLoggable(_209_LEVEL)) {
				logger.log(_209_LEVEL, _209, e);
			}
			// On any failure, whatever standby parts exist are torn down and boot continues
			// without standby.
			downStandby();
		}
	}

	/**
	 * Blocks while the active instance answers heartbeats; it returns only after the link fails,
	 * having killed the reported pid.
	 */
	private void checkActiveNodeManager() {
		Socket socket = null;
		int retryCount = config.getServerRestartTryCount();

		BufferedReader input = null;
		BufferedWriter output = null;

		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress("localhost", config.getStandbyPort()));

			// request CONNECT
			socket.setSoTimeout(1000);
			input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			output = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			if (logger.isLoggable(_210_LEVEL)) {
				logger.log(_210_LEVEL, _210, "CONNECT");
			}
			sendMessage(output, "CONNECT");

			// checking process id
			String pidMessage = input.readLine();
			// The reply to CONNECT carries the active instance's pid; a malformed reply lands in
			// the generic catch, and the process exits with -1.
			parentPid = Integer.parseInt(parseMessage(pidMessage));
			if (logger.isLoggable(_211_LEVEL)) {
				logger.log(_211_LEVEL, _211, parentPid);
			}

			// One heartbeat per second; the loop ends only by exit on TERMINATE or when retries
			// run out.
			while (true) {
				try {
					// request HEARTBEAT
					if (logger.isLoggable(_212_LEVEL)) {
						logger.log(_212_LEVEL, _212, "HEARTBEAT");
					}
					sendMessage(output, "HEARTBEAT");
					String msg = input.readLine();
					if (msg == null) {
						throw new IOException("Socket might be closed");
					}
					msg = parseMessage(msg);
					// A successful OK restores the full retry budget. E.g. with a count of 3, two
					// timeouts bring it to 1 and an OK sets it back to 3.
					if (msg.equals("OK")) {
						if (logger.isLoggable(_213_LEVEL)) {
							logger.log(_213_LEVEL, _213, "OK");
						}
						// reset the retry count after a successful heartbeat.
						if (retryCount != config.getServerRestartTryCount()) {
							retryCount = config.getServerRestartTryCount();
						}
					} else if (msg.equals("TERMINATE")) {
						if (logger.isLoggable(_211_LEVEL)) {
							logger.log(_211_LEVEL, _211, "TERMINATE");
						}
						// this process will be stopped
						if (logger.isLoggable(_214_LEVEL)) {
							logger.log(_214_LEVEL, _214);
						}
						System.exit(0);
					}
					Thread.sleep(1000);
				} catch (IOException e) {
					// Pre-decrement: with a count of 3, the third failure in a row reaches 0 and
					// ends the loop; with 1, the first failure does.
					if (--retryCount <= 0) {
						throw new IOException(e);
					}
				}
			}
		} catch (IOException ioe) {
			// A lost link means the active instance is gone; after logging, the finally block runs
			// and init goes on as the active instance.
			if (logger.isLoggable(_215_LEVEL)) {
				logger.log(_215_LEVEL, _215, ioe);
			}
			// Goto Finally
		} catch (Exception e) {
			// unexpected error
			if (logger.isLoggable(_216_LEVEL)) {
				logger.log(_216_LEVEL, _216, e);
			}
			System.exit(-1);
		} finally {
			logger.flush();
			// Kills the process whose pid the active instance reported, before the sockets are
			// closed.
			CUtility.killProcess(parentPid);

			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ig) {
				}
			}

			if (input != null) {
				try {
					input.close();
				} catch (IOException ig) {
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException ig) {
				}
			}
		}
	}

	/**
	 * Strips the fixed prefix; the message must start with it and have at least one more
	 * character. E.g. prefix plus "OK" gives "OK", while the prefix alone or text without it
	 * throws NodeManagerException.
	 */
	public static String parseMessage(String message) throws NodeManagerException {
		String command = new String();

		int magicCodeIdx = message.indexOf(String.valueOf("_NM973630NM_"));
		if (magicCodeIdx == 0 && message.length() > "_NM973630NM_".length()) {
			command = message.substring(magicCodeIdx + "_NM973630NM_".length());
		} else {
			throw new NodeManagerException("Invalid message from Active NodeManager");
		}
		return command;
	}

	/**
	 * Frames a message as prefix, text and CRLF, and flushes so the peer's readLine returns at
	 * once.
	 */
	public static void sendMessage(BufferedWriter output, String message) throws IOException {
		output.write("_NM973630NM_");
		output.write(message);
		output.write("\r\n");
		output.flush();
	}

	/**
	 * Accepts only regular files whose names start with one of the three prefixes and end in
	 * ".jar".
	 */
	private static class JextJarFilenameFilter implements FilenameFilter {

		public boolean accept(File dir, String name) {
			return dir != null
					&& name != null
					&& (name.startsWith("jext") || name.startsWith("jnext") || name.startsWith("jlext"))
					&& name.endsWith(".jar")
					&& new File(dir, name).isFile();
		}
	}


	public static NodeManagerContextImpl getContext() {
		return context;
	}

	public NodeManagerConfig getConfig() {
		return config;
	}

	public static FileLockManager getLockManager() {
		return lockManager;
	}

	/**
	 * Does nothing for standby parts that were never created.
	 */
	public void downStandby() {
		if (standbyListener != null) {
			standbyListener.down();
		}
		if (standbyProcess != null) {
			standbyProcess.down();
		}
	}

	/**
	 * Stops only the node manager; local servers are left running and the timeout is -1.
	 */
	public void stopNodeManager() {
		stopNodeManager(false, -1);
	}

	/**
	 * When stopServer is set, all local servers are stopped first, and this call blocks until
	 * every stop thread finishes; only then is main released.
	 */
	public void stopNodeManager(boolean stopServer, long shutdownTimeout) {
		if (stopServer) {
			stopServerInLocalMachine(shutdownTimeout);
		}

		logger.flush();
		stopSignal.countDown();
	}

	/**
	 * Gathers every registered server manager, stops them in parallel, and kills any still running
	 * afterwards.
	 */
	private void stopServerInLocalMachine(long shutdownTimeout) {
		Set<ServerLifeCycleManager> serverLifeCycleManagers = new HashSet<ServerLifeCycleManager>();
		for (Map.Entry<String,DomainManager> entry : domainManagerMap.entrySet()) {
			DomainManager domainManager = entry.getValue();
			Map<String,ServerLifeCycleManager> serverLifeCycleManagerMap = domainManager.getServerManagerMap();
			for (Map.Entry<String,ServerLifeCycleManager> serverEntry : serverLifeCycleManagerMap.entrySet()) {
				ServerLifeCycleManager serverLifeCycleManager = serverEntry.getValue();
				serverLifeCycleManagers.add(serverLifeCycleManager);
			}
		}

		// The latch is sized to the number of managers; with none, await returns at once.
		CountDownLatch stopServerSignal = new CountDownLatch(serverLifeCycleManagers.size());
		for (ServerLifeCycleManager serverLifeCycleManager : serverLifeCycleManagers) {
			StopServerThread stopServerThread = new StopServerThread(serverLifeCycleManager, stopServerSignal, shutdownTimeout);
			stopServerThread.start();
		}

		try {
			stopServerSignal.await();
		} catch (InterruptedException e) {
			// ignore
		}

		// After every stop attempt, a server neither shut down nor marked for restart is dumped
		// and killed.
		for (ServerLifeCycleManager serverLifeCycleManager : serverLifeCycleManagers) {
			JeusServerState serverState = serverLifeCycleManager.getServerState();
			if (serverState != null && !serverState.isShutdown() && !serverState.needToRestart()) {
				serverLifeCycleManager.dumpAndKillProcess(true);
			}
		}
	}

	/**
	 * Daemon thread that stops one server and always counts down the shared latch.
	 */
	private static class StopServerThread extends Thread {
		private ServerLifeCycleManager serverLifeCycleManager;
		private CountDownLatch stopServerSignal;
		private long shutdownTimeout;

		private StopServerThread(ServerLifeCycleManager serverLifeCycleManager, CountDownLatch stopServerSignal, long shutdownTimeout) {
			super("StopServerThread[domain=" + serverLifeCycleManager.getDomainName() + ", server=" + serverLifeCycleManager.getServerName() + "]");
			super.setDaemon(true);
			this.serverLifeCycleManager = serverLifeCycleManager;
			this.stopServerSignal = stopServerSignal;
			this.shutdownTimeout = shutdownTimeout;
		}

		public void run() {
			try {
				serverLifeCycleManager.stopServer(true, shutdownTimeout);
			} catch (NodeManagerException e) {
				// ignore
			} finally {
				// Counting down in finally keeps the latch from staying above zero when stopServer
				// throws.
				stopServerSignal.countDown();
			}
		}
	}

	public static Map<String, DomainManager> getDomainManagerMap() {
		return domainManagerMap;
	}

	public static Map<String, ProcessDomainManager> getProcessDomainManagerMap() {
		return processDomainManagerMap;
	}

	public synchronized static DomainManager getDomainManager(String domainName) {
		return domainManagerMap.get(domainName);
	}

	/**
	 * Returns the existing manager for the domain, or creates and stores one; a second call with
	 * the same name returns the same object.
	 */
	public synchronized DomainManager addDomainManager(String domainName) {
		DomainManager prevManager = domainManagerMap.get(domainName);
		if (prevManager == null) {
			domainManagerMap.put(domainName, new DomainManager(domainName));
		}

		return domainManagerMap.get(domainName);
	}

	/**
	 * The returned manager may not be the argument: when the domain already has one, the argument
	 * is not stored.
	 */
	public synchronized ProcessDomainManager addProcessDomainManager(String domainName, ProcessDomainManager manager) {
		ProcessDomainManager prevManager = processDomainManagerMap.get(domainName);
		if (prevManager == null) {
			processDomainManagerMap.put(domainName, manager);
		}

		return processDomainManagerMap.get(domainName);
	}

	/**
	 * Maps each patch jar's file name to its contents text, or to null when the jar has no
	 * patch-contents entry; a jar that throws IOException is left out.
	 */
	public Map<String, String> getPatchInfo() {
		Map<String, String> patchInfoMap = new HashMap<String, String>();

        ArrayList<String> patchDirList = new ArrayList<String>();
        for (String dir : context.getAllPatchDirPath()) {
            patchDirList.add(dir);
        }
        for (String dirPath : patchDirList) {
            final File patchDir = new File(dirPath);
            // A path that is not a directory yields an empty array, so that path is passed over.
            File[] patchFiles = new File[0];
            if (patchDir.isDirectory()) {
                patchFiles = patchDir.listFiles(new JextJarFilenameFilter());
            }
            // If patchDir doesn't have any file, it will pass to next patch dir.
            for (File patchFile : patchFiles) {
                // 기본적으로 패치 JAR 파일은 읽기전용. 확실히 하기 위한 코드
                patchFile.setReadOnly();

                JarFile patchJarFile = null;
                ZipEntry patchContentsFile = null;
                FileInputStream fin = null;
                try {
                    patchJarFile = new JarFile(patchFile.getPath());
                    patchContentsFile = patchJarFile.getEntry("META-INF/patch-contents.txt");

                    // In case, patch-contents.txt file does not exist.
                    if (patchContentsFile == null) {
                        patchInfoMap.put(patchFile.getName(), null);
                        continue;
                    }

                    // In case, reading text in patch-contents.txt...
                    InputStream in = patchJarFile.getInputStream(patchContentsFile);
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));

                    List<String> contentsList = new ArrayList<String>();
                    boolean isContents = false;
                    String buffer;
                    // The section starts at a "# Contents:" line and stops before the next line
                    // ending in ":". E.g. "# Contents:", "# a.class", "# Bugs:" collects the
                    // header and "# a.class".
                    while ((buffer = bufferedReader.readLine()) != null) {
                        if (isContents && buffer.endsWith(":")) {
                        	isContents = false;
                        }
                        if (isContents || buffer.equals("# Contents:")) {
                        	isContents = true;
                        }
                        if (isContents) {
                            contentsList.add(buffer);
                        }
                    }

                    // Drops the header, strips one leading "# " per line, and ends each line with
                    // "#NL#"; the example above gives "a.class#NL#".
                    StringBuilder contentsBuffer = new StringBuilder();
                    for (String contents : contentsList) {
                        if (!contents.equals("# Contents:")) {
                            contentsBuffer.append(contents.replaceFirst("^# ", "")).append("#NL#");
                        }
                    }

                    // putting reading files.
                    patchInfoMap.put(patchFile.getName(), contentsBuffer.toString());
                } catch (IOException ignore) {
                } finally {
                    if (fin != null) {
                        try {
                            fin.close();
                        } catch (IOException ignore) {
                        }
                    }
                    // Closing the jar also closes the entry stream opened from it.
                    if (patchJarFile != null) {
                        try {
                            patchJarFile.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
            }
        }

        return patchInfoMap;
	}

}
