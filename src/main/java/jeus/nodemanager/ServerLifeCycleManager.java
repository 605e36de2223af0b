/*
 * Starts, tracks and stops one server process of a domain for the node manager. A start takes the
 * per-server lock file and fills a missing DAS URL, credential and SSL arguments from
 * server.properties. A managed server can also download its configuration from the DAS first. The
 * process is launched either from a built command array or through a generated msboot wrapper
 * script, and a latch filled by the VirtualTerminal reports the boot state and pid. Stopping calls
 * down on a J2EEServer MBean proxy and falls back to a thread dump and kill by pid. The downServer
 * flag, the pid, state, lock and address files, and process-wide system properties are the state
 * these steps share.
 */
package jeus.nodemanager;

import com.tmax.jce.provider.TmaxProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.generic.ConnectionClosedException;
import javax.naming.NamingException;

import jeus.config.ConfigurationType;
import jeus.launcher.JeusMessage_Launcher;
import jeus.launcher.ServerProcessCommandBuilder;
import jeus.launcher.VirtualTerminal;
import jeus.management.enterprise.agent.MBeanServerConnectionClientManager2;
import jeus.management.enterprise.agent.RemoteMBeanServerConnectionInvocationHandler;
import jeus.management.j2ee.J2EEServerMBean;
import jeus.management.j2ee.JeusServerState;
import jeus.nodemanager.exception.NodeManagerException;
import jeus.nodemanager.filetransfer.ConfigurationSynchronizerOnNM;
import jeus.nodemanager.util.NMEncryptionUtil;
import jeus.nodemanager.util.NMJMXUtility;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.server.admin.config.LockAlreadyHeldException;
import jeus.server.exceptions.DomainNotExistException;
import jeus.server.exceptions.ServerNotExistException;
import jeus.server.exceptions.UserNotDefinedException;
import jeus.server.filetransfer.ConfigurationSynchronizer;
import jeus.util.CUtility;
import jeus.util.HostInfo;
import jeus.util.JeusCountDownLatch;
import jeus.util.JeusLocalizedException;
import jeus.util.JeusPrintStream;
import jeus.util.JeusRuntimeException;
import jeus.util.OS;
import jeus.util.file.FileLockManager;
import jeus.util.io.IOUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_JMX;
import jeus.util.message.JeusMessage_NodeManager;
import jeus.util.message.JeusMessage_NodeManager_Exception;
import jeus.util.message.JeusMessage_Server;
import jeus.util.nodemanager.NodeManagerContext;
import jeus.util.properties.JeusBootstrapProperties;
import jeus.util.properties.JeusBootstrapPropertyValues;
import jeus.util.properties.JeusSecurityProperties;
import jeus.util.security.encrypt.DecryptionException;
import jeus.util.security.encrypt.EncryptionException;

/**
 * manages server life cycle - start/stop
 * monitors a server after boot
 */
public class ServerLifeCycleManager {
	/**
	 * Every file path taken from the node manager context is derived from this domain and server
	 * name pair.
	 */
	private String domainName;
	private String serverName;
	/**
	 * Set by the caller, or forced to true in startServer when no DAS URL can be found. It decides
	 * whether configuration is synchronized from the DAS and whether dasurl is stored.
	 */
	private boolean isAdminServer;
	/**
	 * Set by setPid or readServerPidFile and reset to -1 by clearServerInfo. stopServer kills by
	 * pid only when it is positive.
	 */
	private long pid;
	/**
	 * Pid reported by the booting server through the start latch. afterStartServer writes it to
	 * the pid file.
	 */
	private long tempPid;
	/**
	 * Last state written by updateServerState. It is volatile so monitor and request threads see
	 * the newest value without taking this object's monitor. Null means the state is unknown.
	 */
	private volatile JeusServerState serverState;
	/**
	 * Working state handed between the steps of start and stop before updateServerState publishes
	 * it.
	 */
	private JeusServerState tempServerState;
	/**
	 * Server address that readServerUrlFile reads from the address file. initializeJ2EEServerMBean
	 * and stopServerWithAuthCheck connect to this address.
	 */
	private String serverUrl;
	/**
	 * Set when the DAS download fails with an error other than a missing domain or server. It adds
	 * -independent to the command line, and clearServerInfo resets it.
	 */
	private boolean independent;
	/**
	 * Captured once at class load. setSSLOptions(forNM) writes it back into the system property,
	 * or uses security.key under the node manager home when it is null.
	 */
	private static final String KeyPath = System.getProperty("jeus.security.keypath");
	/**
	 * Created on the first checkServerRestartCount call.
	 */
	private ServerRestartcountChecker serverRestartCountChecker;
	/**
	 * Resolved by loadServerPropertiesFile. Once it is non-null, later loads return at once, so
	 * the file is read only once per manager. storeServerProperties needs it set.
	 */
	private File serverPropertiesFile;
	/**
	 * Holds username, encrypted password, dasurl and sslArguments. Calls that pass null for these
	 * values read them from here.
	 */
	private Properties serverProperties = new Properties();
	/**
	 * Shared by all instances, so every manager resolves paths through the same node manager
	 * context.
	 */
	private static NodeManagerContext nmContext;
	/**
	 * Per-server files resolved by initFileContext: the lock file that guards a start, and the
	 * pid, state and address files.
	 */
	private File lockFile;
	private File pidFile;
	private File stateFile;
	private File addressFile;
	// true, if called shutdown method already.
	private final AtomicBoolean downServer = new AtomicBoolean();
	// for configuration synchronization
	private final List<ConfigurationType> configurationTypeList = new ArrayList<>();
	/**
	 * Patch file names collected by initializePatchInfo. clearServerInfo empties it, so the next
	 * start scans again.
	 */
	private final Set<String> patchFileList = new HashSet<>();
	/**
	 * startMonitor starts the thread stored here. setMonitoringServerThread replaces it once it
	 * has ended, and clearMonitoringServerThread sets it to null.
	 */
	private AtomicReference<MonitoringServerThread> monitoringServerThread = new AtomicReference<>();
	/**
	 * Proxy for the server's J2EEServer MBean. When it is null, stopServer can only kill by pid.
	 */
	private J2EEServerMBean j2EEServerMBean;
	// not read anywhere in this class
	private boolean isMonitored = false;
	/**
	 * Written just before launch. startServer's outer finally deletes it whether the boot succeeds
	 * or fails.
	 */
	private File tempFileToSavePassword;
	
	/**
	 * Holds the DAS URL during boot. It is deleted by startServer's finally block or by
	 * readDasUrlFromTempFile after one read.
	 */
	private File tempFileToSaveDasurl;
	
	/**
	 * Shared lock manager. acquireLock on the per-server lock file returning false makes
	 * startServer and initializeServerInfo fail instead of running alongside another holder.
	 */
	private static final FileLockManager lockManager;
	
	private static JeusLogger logger;

	/**
	 * checkUseBootScript decides this on each start. When true, the generated wrapper script is
	 * run instead of a built command array.
	 */
	private boolean useBootScript = false;
	/**
	 * msBootPath is the user's script. commandPath adds ".cmd" and is handed to the wrapper
	 * through NM_CMD_PATH. actualBootPath adds ".actual.cmd" and is the wrapper itself.
	 */
	private String msBootPath;
	private String commandPath;
	private String actualBootPath;

	/**
	 * The wrapper script reads this variable to find the file named by commandPath. On Unix it
	 * runs the file's content with exec, and on Windows it CALLs the file.
	 */
	public static final String CMD_PATH_ENV = "NM_CMD_PATH";

	static {
		// JeusNodeManager is initialized before the context, lock manager and logger are taken from it
		JeusNodeManager.getInstance();
		// The context and lock manager are held statically, so every manager in the node manager
		// uses the same instances.
		nmContext = JeusNodeManager.getContext();
		lockManager = JeusNodeManager.getLockManager();
		logger = (jeus.util.logging.JeusLogger) JeusLogger.getLogger("jeus.nodemanager");
	}

	// constructor
	public ServerLifeCycleManager(String domainName, String serverName) {
		this.domainName = domainName;
		this.serverName = serverName;
		
		// The four per-server files are resolved here, so stop and file-reading methods also work
		// on a manager that never started its server.
		initFileContext();
	}

	/**
	 * start a server
	 *
	 * @param isAdminServer whether to start AdminServer
	 *
	 * @throws Exception when failure occurs during start the server
	 */
	public void startServer(boolean isAdminServer) throws Exception {
		startServer(isAdminServer, null);
	}

	/**
	 * start a server
	 *
	 * @param isAdminServer whether to start AdminServer
	 * @param bootingArguments arguments for booting
	 *
	 * @throws Exception when failure occurs during start the server
	 */
	public void startServer(boolean isAdminServer, List<String> bootingArguments)
			throws Exception {
		// A null DAS URL and null SSL arguments make the full overload read both from
		// server.properties. Credential.fillFromProperties is called on the empty credential
		// there.
		startServer(null, Credential.createEmpty(), isAdminServer, null, bootingArguments);
	}

	/**
	 * start a server with dasURL, credential, jadeusamin's startup option
	 *
	 * @param dasUrl                DAS URL
	 * @param credential            credential for jeusadmin's login
	 * @param sslArgs               sslArguments for jeusadmin's startup option
	 * @param bootingArguments arguments for booting
	 *
	 * @throws Exception when failure occurs during start the server
	 */
	public void startServer(String dasUrl, Credential credential, String sslArgs, List<String> bootingArguments)
			throws Exception {
		// Uses the admin-server flag stored on this instance, which is false unless setAdminServer
		// or an earlier start set it.
		startServer(dasUrl, credential, this.isAdminServer, sslArgs, bootingArguments);
	}

	/**
	 * Writes the URL as the only line of .dasurl.temp in the server directory. A write error is
	 * only logged and the boot continues.
	 */
	private void writeDasurlToTempFile(String dasurl) {
		tempFileToSaveDasurl = new File(nmContext.getServerNameDir(domainName, serverName) +
				File.separator + ".dasurl.temp");

		try (FileWriter fw = new FileWriter(tempFileToSaveDasurl);
				BufferedWriter bw = new BufferedWriter(fw)) {
			bw.write(dasurl);
		} catch (IOException io) {
			logger.log("Failed to write the das url to temp file.");
		}
	}
	
	/**
	 * Returns the first line of the server's .dasurl.temp, or null when the file is missing or
	 * unreadable. The finally block deletes the file after any read attempt, so each URL can be
	 * read only once.
	 */
	public static String readDasUrlFromTempFile(String domainName, String serverName) {
		File tempFileToSaveDasUrl = new File(nmContext.getServerNameDir(domainName, serverName) +
				File.separator + ".dasurl.temp");
		
		if(tempFileToSaveDasUrl.exists()) {
			try (FileReader fr = new FileReader(tempFileToSaveDasUrl);
					BufferedReader br = new BufferedReader(fr)) {
				return br.readLine();
			} catch (Exception e) {
				return null;
			} finally {
				if (tempFileToSaveDasUrl.exists())
					tempFileToSaveDasUrl.delete();
			}
		}
		
		return null;
	}
	
	/**
	 * Parses the domain configuration for this server. A managed server first synchronizes files
	 * from the DAS under the domain's booting lock, so servers of one domain do not download and
	 * parse at the same time. It then checks that every domain and security file in the sync list
	 * exists. An admin server parses the local file without synchronizing.
	 */
	private DocumentData initBootInfos(String dasUrl, Credential credential) throws Exception {
		String configFileName = nmContext.getConfigFilePath(domainName);
		File configFile = new File(configFileName);

		// An admin server has no DAS to download from, so a missing local configuration fails
		// here. A managed server may still receive the file from the DAS.
		if(isAdminServer && !configFile.exists()) {
			throw new FileNotFoundException(JeusMessageBundles.getMessage(JeusMessage_Launcher._15,
					new Object[]{domainName}));
		}

		DocumentData documentData;
		if (!isAdminServer) {
			DomainManager domainManager = JeusNodeManager.getDomainManager(domainName);
			synchronized (domainManager.getBootingLock()) {
				updateConfig(dasUrl, credential);

				// Checked only after updateConfig, because the download can create the
				// configuration file.
				if(configFile.exists()) {
					documentData = xmlInit(configFileName, serverName);
				} else {
					throw new FileNotFoundException(JeusMessageBundles.getMessage(JeusMessage_Launcher._15,
							new Object[]{domainName}));
				}

				// Security domains found in the parsed configuration are added to the sync list
				// before the file check, so their files must exist too.
				List<String> configFilePathList = resetSecurityDomainNames(documentData);
				verifyConfigFileList(configFilePathList);
			}
		} else {
			documentData = xmlInit(configFileName, serverName);
		}

		// xmlInit turns parse errors into null rather than throwing, so that case is reported
		// here.
		if (documentData == null) {
			throw new NodeManagerException(JeusMessageBundles.getMessage(JeusMessage_Launcher._17,
					new Object[]{domainName}));
		}

		// Patch names are collected for each boot. clearServerInfo empties the set when the server
		// stops.
		initializePatchInfo();
		return documentData;
	}

	/**
	 * Runs the boot under this object's monitor and the per-server lock file. The finally block
	 * deletes the temp files, restores system properties and releases the lock in every outcome.
	 * After the process reports a state, the credentials are stored and pid, state and address are
	 * recorded. A process that is still running then gets an MBean proxy and a monitor thread. A
	 * process that has already exited leads to cleanup and a NodeManagerException.
	 */
	public void startServer(String dasUrl, Credential credential, boolean isAdminServer, String sslArgs,
				List<String> bootingArguments) throws Exception {
		synchronized (this) {
			File lockFile = nmContext.getLockFile(domainName, serverName);

			// A lock held by another start or initialization of the same server makes this call
			// fail before any state changes.
			if (!lockManager.acquireLock(lockFile)) {
				throw new LockAlreadyHeldException(JeusMessage_Server._81, new String[]{lockFile.getAbsolutePath()});
			}

			// Re-arms the once-only stop flag, so stopServer and clearServerManager can act again
			// for this start.
			downServer.compareAndSet(true, false);
			loadServerPropertiesFile();

			if (!isAdminServer && dasUrl == null){
				dasUrl = getDasUrlFromProperties(serverProperties);
				if (dasUrl == null || dasUrl.isEmpty())
					/* no DAS URL is known, so the server is started as a standalone server */
					isAdminServer = true;
			}

			credential.fillFromProperties(serverProperties);

			if (sslArgs == null)
				sslArgs = getSslArgsFromProperties(serverProperties);

			if (bootingArguments == null)
				bootingArguments = new ArrayList<>();

			if (dasUrl != null) {
				// the DAS URL is kept in a temp file while the server is booting
				writeDasurlToTempFile(dasUrl);
			}

			// -bootNM is added only when the credential reports that the password was not entered
			// by the user.
			if (!credential.isUserInputPassword())
				bootingArguments.add("-bootNM");

			// The SSL tokens stay applied as system properties for the whole boot. The outer
			// finally restores them.
			Map<String, String> sslArguments = setSSLOptions(sslArgs);

			// Stored only after the DAS fallback above, so later calls see the final admin-server
			// decision.
			this.isAdminServer = isAdminServer;

			try {
				// Synchronization and config parsing may throw. The outer finally still removes
				// the temp files and releases the lock.
				DocumentData documentData = initBootInfos(dasUrl, credential);

				// initialize NMEncryptionUtil
				NMEncryptionUtil.init(nmContext.getNodeManagerHome(), new TmaxProvider());

				// start the server
				Process serverProcess;
				
				/* To communicated to server with username and password, password is written here temporarily. */
				writePasswordsToTempFile(credential.password);
				
				// STARTING is written to the state file before launch, so readers of that file see
				// the boot in progress.
				try {
					tempServerState = JeusServerState.STARTING;
					updateServerState(tempServerState);
					serverProcess = startServerProcess(domainName, serverName, credential.username, isAdminServer, bootingArguments, documentData);
				} catch(Exception e) {
					// clear all objects constructed when starting a server, except serverProperties
					clearServerManager();
					throw e;
				} finally {
					// The generated wrapper and command files are deleted whether the launch
					// succeeded or failed.
					clearTempBootScript();
				}

				// startServerProcess returns null when no state was reported, when launching
				// threw, or when writing the wrapper failed with an IOException.
				if(serverProcess == null) {
					throw new NodeManagerException(JeusMessageBundles.getMessage(JeusMessage_NodeManager_Exception._101,
							new Object[]{serverName}));
				}

				try {
					// Credentials are saved only after the process has reported a state. If saving
					// fails, the same exit check as below runs. A process that is still alive is
					// monitored, and then the saving error is rethrown.
					storeServerProperties(credential.username, credential.password, dasUrl, sslArgs);
				} catch (Throwable t) {
					afterStartServer(tempServerState, tempPid);

					try {
						// exitValue throws IllegalThreadStateException while the process is
						// running. That exception marks the normal still-running path.
						int exitValue = serverProcess.exitValue();

						// Exit code 0 counts as a normal stop, which also deletes the pid, lock
						// and state files. Any other code keeps them on disk.
						if (exitValue == 0) {
							if (logger.isLoggable(JeusMessage_NodeManager._141_LEVEL)) {
								logger.log(JeusMessage_NodeManager._141_LEVEL, JeusMessage_NodeManager._141, serverName);
							}

							clearServerManager(true);
						} else {
							if (logger.isLoggable(JeusMessage_NodeManager._139_LEVEL)) {
								logger.log(JeusMessage_NodeManager._139_LEVEL, JeusMessage_NodeManager._139, serverName);
							}

							clearServerManager(false);
						}

						throw new NodeManagerException(JeusMessageBundles.getMessage(JeusMessage_NodeManager_Exception._101,
								new Object[]{serverName}));
					} catch (IllegalThreadStateException ite) {
						initializeJ2EEServerMBean(credential.username, credential.password, sslArgs);

						setMonitoringServerThread(dasUrl, domainName, serverName, credential.username, credential.password, serverProcess, false);
						startMonitor();

						throw t;
					}
				}

				// Writes the pid and the reported state, then reads the server address that the
				// new process wrote to the address file.
				afterStartServer(tempServerState, tempPid);

				try {
					// A process that already ended is cleaned up and reported as a failed start,
					// even though it had reported a state.
					int exitValue = serverProcess.exitValue();

					if (exitValue == 0) {
						if (logger.isLoggable(JeusMessage_NodeManager._141_LEVEL)) {
							logger.log(JeusMessage_NodeManager._141_LEVEL, JeusMessage_NodeManager._141, serverName);
						}

						clearServerManager(true);
					} else {
						if (logger.isLoggable(JeusMessage_NodeManager._139_LEVEL)) {
							logger.log(JeusMessage_NodeManager._139_LEVEL, JeusMessage_NodeManager._139, serverName);
						}

						clearServerManager(false);
					}

					throw new NodeManagerException(JeusMessageBundles.getMessage(JeusMessage_NodeManager_Exception._101,
							new Object[]{serverName}));
				} catch (IllegalThreadStateException ite) {
					initializeJ2EEServerMBean(credential.username, credential.password, sslArgs);

					setMonitoringServerThread(dasUrl, domainName, serverName, credential.username, credential.password, serverProcess, false);
					startMonitor();
				}
			} finally {
				// The password and DAS URL temp files are removed here on every path out of the
				// boot.
				if (tempFileToSavePassword != null && tempFileToSavePassword.exists())
					tempFileToSavePassword.delete();

				if (tempFileToSaveDasurl != null && tempFileToSaveDasurl.exists())
					tempFileToSaveDasurl.delete();

				// Restores or clears each system property changed by setSSLOptions at the start of
				// this call.
				unsetSSLOptions(sslArguments);

				// release the lock for the server
				lockManager.releaseLock(lockFile);
			}
		}
	}

	/**
	 * Writes "user_password:" plus the password as the first line of the server's password file.
	 * When encryption is protected, a "master_password:" line follows with the secret-key
	 * password. A null master password property leads to inputMasterPassword on the node manager's
	 * console streams. A property that passes validation is set directly. I/O errors propagate to
	 * startServer, whose finally deletes the file.
	 */
	private void writePasswordsToTempFile(String password) throws JeusRuntimeException, IOException {
		tempFileToSavePassword = new File(nmContext.getPasswordFilePath(domainName, serverName));
		
		/* For security reason, master password is not stored on the server.properties. */
		FileWriter fw = null;
		BufferedWriter bw = null;
		
		try {
			fw = new FileWriter(tempFileToSavePassword);
			bw = new BufferedWriter(fw);
			
			// The line ends with the platform line separator. The master_password line after it
			// has no trailing separator.
			bw.write("user_password:" + password + System.getProperty("line.separator"));
			
			if (NMEncryptionUtil.isProtected()) {

				String master = JeusSecurityProperties.MASTER_PASSWORD;

				if (master == null)
					NMEncryptionUtil.inputMasterPassword(JeusPrintStream.out, JeusPrintStream.err);
				else if (NMEncryptionUtil.masterPasswordValidation(master))
					NMEncryptionUtil.setMasterPassword(master);

				bw.write("master_password:" + NMEncryptionUtil.getPasswordForSecretKey());
			}
		} finally {
			if (bw != null)
				bw.close();
			if (fw != null)
				fw.close();
		}
	}

	/**
	 * Requires loadServerPropertiesFile to have set serverPropertiesFile. Current file contents
	 * are merged into serverProperties, and a missing file is created empty. Then username, the
	 * AES-256 encrypted password, dasurl and sslArguments are overwritten, and the whole set is
	 * written back. If encryption throws, the given password is stored as it is.
	 */
	private void storeServerProperties(String username, String password, String dasUrl, String sslArgs) throws IOException {
		// create serverproperties
		try (FileInputStream fin = new FileInputStream(serverPropertiesFile)) {
			serverProperties.load(fin);
		} catch (FileNotFoundException fe) {
			serverPropertiesFile.createNewFile();
		}
		serverProperties.setProperty("username", username);

		String encodedPassword;

		try {
			encodedPassword = NMEncryptionUtil.encryptPassword("aes:256", password);
		} catch (EncryptionException e) {
			e.printStackTrace();				
			encodedPassword = password;
		}
	
		serverProperties.setProperty("password", encodedPassword);

		// Properties rejects null values, so a managed server must reach this with a non-null
		// dasUrl.
		if (!isAdminServer)
			serverProperties.setProperty("dasurl", dasUrl);
		if (sslArgs != null)
			serverProperties.setProperty("sslArguments", sslArgs);

		try (FileOutputStream fout = new FileOutputStream(serverPropertiesFile)) {
			serverProperties.store(fout, null);
		}
	}

	/**
	 * Only a non-empty DAS URL triggers a download. A missing domain or server on the DAS aborts
	 * the boot. Any other failure is logged and sets independent, and the boot goes on with the
	 * local files.
	 */
	private void updateConfig(String dasUrl, Credential credential)
			throws IOException, DomainNotExistException, ServerNotExistException, UserNotDefinedException {
		// With no DAS URL, configurationTypeList stays as it was, and the later existence check
		// covers only the security domains found in the parsed configuration.
		if(dasUrl != null && dasUrl.length() > 0) {
			try {
				initConfigFileList();

				// synchronization
				receiveConfigurationFromDas(HostInfo.fromServerAddressToHostInfo(dasUrl),
						Subject.makeSubjectWithoutDecode(credential.username, credential.password));
			}  catch(DomainNotExistException e) {
				throw e;
			} catch(ServerNotExistException e) {
				throw e;
			} catch (Exception e) {
				if (logger.isLoggable(JeusMessage_Launcher._52_LEVEL)) {
					logger.log(JeusMessage_Launcher._52_LEVEL, JeusMessage_Launcher._52, e);
				}
				independent = true;
			}
		}

		if (logger.isLoggable(JeusMessage_Launcher._54_LEVEL)) {
			logger.log(JeusMessage_Launcher._54_LEVEL, JeusMessage_Launcher._54);
		}
	}

	/**
	 * Appends the fixed domain, web, security-key, policy, accounts, policies, jarscan and nodes
	 * types to the list. It then scans each security domain directory other than SYSTEM_DOMAIN and
	 * adds a per-domain entry for each accounts or policies XML file found there.
	 */
	private void initConfigFileList() {
		configurationTypeList.add(ConfigurationType.DOMAIN_TYPE);
		configurationTypeList.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.webXml));
		configurationTypeList.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.webCommonXml));
		configurationTypeList.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.securityKey));
		configurationTypeList.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.policy));
		configurationTypeList.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.accounts));
		configurationTypeList.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.policies));
		configurationTypeList.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.jarscan));
		configurationTypeList.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.nodes));

		File securityConfigDirectory = new File(nmContext.getSecurityDirPath(domainName));
		if(securityConfigDirectory.exists()) {
			for(File securityDomain : securityConfigDirectory.listFiles()) {
				if(securityDomain.isDirectory()) {
					String securityDomainName = securityDomain.getName();

					// SYSTEM_DOMAIN directories get no per-domain entries. A directory that cannot
					// be listed is skipped.
					if(securityDomain.list() != null && !securityDomainName.equals("SYSTEM_DOMAIN")) {
						for(String xmlFileName : securityDomain.list()) {
							if(xmlFileName.equals(ConfigurationType.ROOT_TYPE.accounts.xmlName)) {
								configurationTypeList.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.accounts, securityDomainName));
							} else if(xmlFileName.equals(ConfigurationType.ROOT_TYPE.policies.xmlName)) {
								configurationTypeList.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.policies, securityDomainName));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Downloads the listed configuration files from the DAS and returns the types that changed; an
	 * empty list means nothing changed. The setters are applied to whatever instance getInstance
	 * returns, so it carries this request's server name, subject and list.
	 */
	private List<ConfigurationType> receiveConfigurationFromDas(HostInfo dasHostInfo, Subject subject) throws Exception {
		// No extra SSL tokens are applied; only the key path is switched to the node manager's
		// own. The finally block restores it.
		Map<String, String> sslArguments = setSSLOptions(null, true);
		
		try{
			ConfigurationSynchronizer configSync = ConfigurationSynchronizerOnNM.getInstance(dasHostInfo, domainName, serverName, subject, configurationTypeList);
			
			((ConfigurationSynchronizerOnNM) configSync).setServerName(serverName);
			((ConfigurationSynchronizerOnNM) configSync).setSubject(subject);
			((ConfigurationSynchronizerOnNM) configSync).setConfigSyncMap(configurationTypeList);

			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "ConfigurationSynchronizer Instance = " + configSync);
			}
			
			// The returned list drives only the log message below. The files themselves are
			// written by the synchronizer.
			List<ConfigurationType> modifiedList = configSync.downloadConfigFileFromDAS();


			if(modifiedList.isEmpty()) {
				if (logger.isLoggable(JeusMessage_Launcher._58_LEVEL))
					logger.log(JeusMessage_Launcher._58_LEVEL, JeusMessage_Launcher._58);
			} else if (logger.isLoggable(JeusMessage_Launcher._56_LEVEL)) {
				logger.log(JeusMessage_Launcher._56_LEVEL, JeusMessage_Launcher._56, modifiedList, dasHostInfo);
			}

			return modifiedList;
		} finally {
			unsetSSLOptions(sslArguments);			
		}
	}
	
	/**
	 * Adds accounts and policies types for every security domain the parsed configuration lists,
	 * except SYSTEM_DOMAIN. It then returns the config-directory path of every domain-type or
	 * security-type entry. The list can contain the same type twice, which only makes
	 * verifyConfigFileList check a path twice.
	 */
	private List<String> resetSecurityDomainNames (DocumentData documentData) {
		List<String> configFilePathList = new ArrayList<>();

		List<String> accounts = documentData.getAccountsUseXml();
		
		for (String account : accounts) {
			if (!account.equals("SYSTEM_DOMAIN")) {
				configurationTypeList.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.accounts, account));
			}
		}
		
		List<String> policies = documentData.getPoliciesUseXml();
		
		for (String policy : policies) {
			if (!policy.equals("SYSTEM_DOMAIN")) {
				configurationTypeList.add(new ConfigurationType(ConfigurationType.ROOT_TYPE.policies, policy));
			}
		}
		
		for (ConfigurationType type : configurationTypeList) {
			if (type.isDomainType() || type.getRootType().isSecurityType()) {
				configFilePathList.add(nmContext.getConfigDirPath(domainName) + File.separator + type.getXMLPath());
			}
		}
		
		return configFilePathList;
	}

	/**
	 * Fails the boot on the first listed file that does not exist, naming its absolute path. An
	 * empty list passes.
	 */
	private void verifyConfigFileList (List<String> configFilePathList) throws FileNotFoundException {
		for (String configFilePath : configFilePathList) {
			File configFile = new File(configFilePath);

			if (!configFile.exists()) {
				throw new FileNotFoundException(ErrorMsgManager.getErrorStringMessage(JeusMessage_Launcher._64, configFile.getAbsolutePath()));
			}
		}
	}

	/**
	 * Any parse exception is logged and turned into null, which initBootInfos reports as a
	 * NodeManagerException.
	 */
	private DocumentData xmlInit(String configFileName, String serverName)
			throws FileNotFoundException {
		try {
			return new DocumentData(configFileName, domainName, serverName);
		} catch (Exception e) {
			if (logger.isLoggable(JeusMessage_NodeManager._124_LEVEL)) {
				logger.log(JeusMessage_NodeManager._124_LEVEL, JeusMessage_NodeManager._124, e);
			}
			return null;
		}
	}

	/**
	 * Enabled only by the jeus.nodemanager.use.msboot system property. It looks in
	 * JEUS_HOME/msboot/<domain>/<server>. For example, with files b.sh and a.sh, a.sh is chosen,
	 * commandPath becomes a.sh.cmd and actualBootPath becomes a.sh.actual.cmd, all as canonical
	 * paths. A missing or empty directory, or an IOException, leaves the flag false.
	 */
	private void checkUseBootScript() {
		/* msBootPath initialization */
		if(JeusBootstrapPropertyValues.getBooleanSystemProperty("jeus.nodemanager.use.msboot", false)) {
			try {
				String msBootDirPath = JeusBootstrapProperties.JEUS_HOME + File.separator + "msboot" + File.separator
						+ domainName + File.separator + serverName;
				File msBootDir = new File(msBootDirPath);

				if (msBootDir.exists() && msBootDir.isDirectory()) {
					File[] files = msBootDir.listFiles();
					if (files != null && files.length > 0) {
						Arrays.sort(files); // picks the first file by name if there are multiple boot scripts
						msBootPath = files[0].getCanonicalPath();
						commandPath = msBootPath + ".cmd";
						actualBootPath = msBootPath + ".actual.cmd";
						useBootScript = true;
						logger.log("NodeManager found a boot script(" + msBootPath + ").");
						return;
					}
				}
				
				logger.log("NodeManager could not find a boot script at " + msBootDirPath);
			} catch (IOException e) {
				logger.log("Error occurred during initializing msboot file path", e);
			}
		}
		
		// Reached on every path that does not return above, so a true left over from an earlier
		// start is reset.
		useBootScript = false;
	}

	/**
	 * Generates a POSIX shell wrapper. It sources the user's script, exits with that script's code
	 * when it is non-zero, and otherwise exec's the command line read from the file named by
	 * NM_CMD_PATH. With exec, the server replaces the shell, so the spawned process becomes the
	 * server itself.
	 */
	private void writeActualBootScriptForLinux(String filePath) throws IOException {
		File file = new File(filePath);
		try (FileWriter fw = new FileWriter(file); PrintWriter bw = new PrintWriter(fw);) {

			bw.println("#!/bin/sh");
			// Sourcing with "." runs the user's script in this shell, so the variables it exports
			// are still set for the exec below.
			bw.println(". \"" + msBootPath + "\"");
			bw.println("exitcode=\"${?}\"");
			bw.println("if [ ${exitcode} != 0 ]");
			bw.println("then");
			bw.println("\techo \"Starting server has been failed. Check JeusLauncher.log for details.\"");
			bw.println("\texit ${exitcode}");
			bw.println("fi");
			// cat reads the whole command file into one string, and the unquoted expansion in exec
			// splits it on whitespace into words.
			bw.println("svrcmdline=$(cat \"${" + CMD_PATH_ENV + "}\")");
			bw.println("exec ${svrcmdline}");
		}
		file.setExecutable(true);
	}

	/**
	 * Generates a batch wrapper. It CALLs the user's script, exits with its ERRORLEVEL when that
	 * is non-zero, then CALLs the file named by NM_CMD_PATH and exits with that ERRORLEVEL.
	 * SETLOCAL keeps environment changes inside this wrapper.
	 */
	private void writeActualBootScriptForWindows(String filePath) throws IOException {
		File file = new File(filePath);
		try (FileWriter fw = new FileWriter(file); PrintWriter bw = new PrintWriter(fw);) {

			bw.println("@echo off");
			bw.println("SETLOCAL");
			bw.println("CALL \"" + msBootPath + "\"");
			bw.println("IF NOT %ERRORLEVEL% == 0 (");
			bw.println("\tECHO Starting server has been failed. Check JeusLauncher.log for details");
			bw.println("\tEXIT /B %ERRORLEVEL%");
			bw.println(")");
			bw.println("@echo on");
			bw.println("CALL \"%" + CMD_PATH_ENV + "%\"");
			bw.println("EXIT /B %ERRORLEVEL%");
			bw.println("ENDLOCAL");
		}
		file.setExecutable(true);
	}

	/**
	 * Deletes the two generated files only in boot-script mode. The paths stay set, but a later
	 * start recomputes them in checkUseBootScript.
	 */
	private void clearTempBootScript() {
		if (useBootScript) {
			if (actualBootPath != null && new File(actualBootPath).exists()) {
				new File(actualBootPath).delete();
			}

			if (commandPath != null && new File(commandPath).exists()) {
				new File(commandPath).delete();
			}
		}
	}

	/**
	 * Builds the command, or writes the wrapper script, and launches it. It then blocks on a
	 * one-count latch until the VirtualTerminal reports the server's state string and pid. An
	 * empty state means the boot failed: the method waits for the process to end and returns null.
	 * Otherwise the state goes to tempServerState and tempPid holds the pid.
	 */
	private Process startServerProcess(String domainName, String serverName, String username, boolean isAdminServer, List<String> bootingArguments, DocumentData documentData)
			throws Exception {

		checkUseBootScript();

		Process serverProcess = null;
		
		String[] commandArray = null;
		try {

			if (!useBootScript) {
				List<String> serverArg = new ArrayList<String>();
				// Each option and its value share one element, such as "-domain d1" or "-u admin".
				serverArg.add("-domain " + domainName);
				serverArg.add("-server " + serverName);
				serverArg.add("-u " + username);
				if(independent)
					serverArg.add("-independent");

				if(bootingArguments != null && !bootingArguments.isEmpty())
					serverArg.addAll(bootingArguments);

				ServerProcessCommandBuilder commandBuilder = new ServerProcessCommandBuilder(domainName, isAdminServer);
				// The server options are appended to the list from build, after the launch command
				// built from the parsed configuration.
				commandBuilder.build(documentData, true, JeusBootstrapProperties.JEUS_HOME).addAll(serverArg);
				commandArray = commandBuilder.getCommandArray();
			} else {
				// In script mode commandArray stays null, and innerStartServerProcess runs the
				// wrapper instead.
				if (OS.isWindows()) {
					writeActualBootScriptForWindows(actualBootPath);
				} else {
					writeActualBootScriptForLinux(actualBootPath);
				}
			}

			// to wait until server start
			JeusCountDownLatch<String> startDoneSignal = new JeusCountDownLatch<>(1);
			serverProcess = innerStartServerProcess(serverName, commandArray, startDoneSignal);
			// Returns once the VirtualTerminal counts down, or once innerStartServerProcess counts
			// down on failure with a null state and pid -1.
			startDoneSignal.await();
			String serverStateString = startDoneSignal.getServerState();
			tempPid = startDoneSignal.getServerPid();

			// check server state
			if (serverStateString == null || serverStateString.length() == 0) {
				// Logged through the node manager's own logger rather than this class's.
				JeusNodeManager.logger.log(JeusMessage_Launcher._30_LEVEL, JeusMessage_Launcher._30);

				if (serverProcess != null) {
					// The node manager waits here for the failed process to end before returning
					// null.
					serverProcess.waitFor();
					serverProcess.exitValue();
				}
				return null;
			}

			// valueOf throws for a name that is not a JeusServerState. That propagates to
			// startServer, which clears the manager and rethrows.
			tempServerState = JeusServerState.valueOf(serverStateString);

			if (tempServerState == JeusServerState.RUNNING)
				logger.log(JeusMessage_Launcher._40_LEVEL, JeusMessage_Launcher._40, serverName);
			else if (tempServerState == JeusServerState.STANDBY)
				logger.log(JeusMessage_Launcher._42_LEVEL, JeusMessage_Launcher._42, serverName);
			else
				logger.log(JeusMessage_Launcher._44_LEVEL, JeusMessage_Launcher._44, tempServerState, serverName);
		} catch (IOException e) {
			if (logger.isLoggable(Level.CONFIG)) {
				logger.log(Level.CONFIG, e.getMessage(), e);
			}
			return null;
		}
		return serverProcess;
	}

	/**
	 * Spawns the process. When a secret-key password exists, it sends that password through the
	 * child's standard input, framed as a fixed 4-byte marker, a 4-byte length and the password
	 * bytes. The VirtualTerminal then reads the child's output and signals the latch. Any
	 * throwable destroys the process, counts the latch down with no state so the waiting thread
	 * wakes, and returns null.
	 */
	private Process innerStartServerProcess(String serverName,
			String[] commandArray, JeusCountDownLatch<String> startDoneSignal) {

		Process serverProcess = null;
		OutputStream containerOS = null;

		try {

			if (useBootScript) {
				// The wrapper script is the executable. NM_CMD_PATH in its environment tells it
				// where the server command file is.
				ProcessBuilder processBuilder = new ProcessBuilder(actualBootPath);
				
				Map<String, String> env = processBuilder.environment();
				
				env.put(CMD_PATH_ENV, commandPath);

				// LIBPATH on AIX, or LD_LIBRARY_PATH on other Unix systems, is removed only from
				// the child's environment before the boot script runs.
				if (!OS.isWindows()) {
					if (OS.isAIX()) {
						env.remove("LIBPATH");
					} else {
						env.remove("LD_LIBRARY_PATH");
					}
				}

				serverProcess = processBuilder.start();
			} else {
				// The logged command leaves out -Djeus.classloader arguments, but the executed
				// array still contains them.
				if (logger.isLoggable(JeusMessage_Launcher._12_LEVEL)) {
					String command = "";
					for (String cmd : commandArray) {
						if (!cmd.startsWith("-Djeus.classloader"))
							command += cmd + " ";
					}
					logger.log(JeusMessage_Launcher._12_LEVEL, JeusMessage_Launcher._12, serverName, command);
				}

				Runtime runtime = Runtime.getRuntime();

				serverProcess = runtime.exec(commandArray);
			}

			String passwordForSecretKey = NMEncryptionUtil.getPasswordForSecretKey();

			if (passwordForSecretKey != null) {
				containerOS = serverProcess.getOutputStream();
				byte[] magicBytes = new byte[4];
				// The fixed integer marker comes first, then the length, so the child can
				// recognize the frame before reading the password.
				IOUtil.writeInt(magicBytes, 0, 537395984);
				containerOS.write(magicBytes);

				byte[] lengthBytes = new byte[4];
				IOUtil.writeInt(lengthBytes, 0, passwordForSecretKey.length());
				containerOS.write(lengthBytes);
				containerOS.write(passwordForSecretKey.getBytes());
				containerOS.flush();
			}

			// The terminal gets the latch so it can report the state and pid that
			// startServerProcess waits for.
			VirtualTerminal virtualTerminal = new VirtualTerminal(serverName, serverProcess, startDoneSignal, true);

			virtualTerminal.start();

			logger.log(JeusMessage_Launcher._14_LEVEL, JeusMessage_Launcher._14, serverName);
		} catch (Throwable th) {
			Thread.interrupted(); // clear the interrupt flag
			if (serverProcess != null) {
				if (containerOS != null) {
					try {
						containerOS.close();
					} catch (IOException e1) {
					}
				}
				serverProcess.destroy();
			}
			logger.log(JeusMessage_Launcher._32_LEVEL, JeusMessage_Launcher._32, th);
			// A null state with pid -1 makes startServerProcess treat the boot as failed instead
			// of waiting forever.
			startDoneSignal.countDown(null, -1);

			return null;
		}

		return serverProcess;
	}

	/**
	 * Starts the monitor thread
	 */
	public void startMonitor() {
	    // Requires setMonitoringServerThread to have stored a thread. A thread that is already
	    // alive is left running.
	    if(!monitoringServerThread.get().isAlive()) {
		monitoringServerThread.get().start();
	    }
	}

	/**
	 * Returns 0 when no monitor exists. Otherwise it blocks inside the monitor thread's own wait.
	 */
	public int waitUntilProcessExit() {
		return (monitoringServerThread.get() == null) ? 0 :
				monitoringServerThread.get().waitUntilProcessExit();
	}

	/**
	 * Connects over JMXMP with the given user, so wrong credentials or an unreachable server fail
	 * before anything is stopped. It then runs the normal stop through that temporary proxy, and
	 * the previous proxy is restored after a successful stop. Any failure, including one from
	 * stopServer, is reported as a connect failure.
	 */
	public void stopServerWithAuthCheck(String username, String password, long shutdownTimeout)
			throws NodeManagerException {
		J2EEServerMBean prevMBean = j2EEServerMBean;

		JMXConnector connector = null;
		try {
			HostInfo hostInfo = HostInfo.fromServerAddressToHostInfo(getServerUrl());
			Hashtable<String, Object> env = new Hashtable<>();
			env.put("jeus.subject", Subject.makeSubject(username, password));
			env.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "jeus.management.remote.protocol");
			JMXServiceURL url = new JMXServiceURL("service:jmx:jmxmp://" + hostInfo.composeServerAddress() + "/" + "JeusMBeanServer");

			connector = JMXConnectorFactory.connect(url, env);
			MBeanServerConnection mbsc = connector.getMBeanServerConnection();
			// For server s1 in domain d1 this gives
			// JEUS:name=s1,isTargetable=true,j2eeType=J2EEServer,JMXManager=s1,J2EEDomain=d1.
			ObjectName objName = new ObjectName("JEUS:name=" + serverName
					+ ",isTargetable=true,j2eeType=J2EEServer,JMXManager=" + serverName + ",J2EEDomain=" + domainName);
			j2EEServerMBean = MBeanServerInvocationHandler.newProxyInstance(mbsc, objName, J2EEServerMBean.class, false);

			// Passes nmDown=false, so the state file is deleted after a normal stop.
			stopServer(false, shutdownTimeout);
		} catch(Exception e) {
			e.printStackTrace();
			if (serverState == null) // a manager made for this request only: the node manager does not know the server
				JeusNodeManager.getDomainManager(domainName).getServerManagerMap().remove(serverName, this);
			throw new NodeManagerException("Failed to connect to server [" + serverName + "]. Check username, password or server state.");
		} finally {
			if (connector != null) {
				try {
					connector.close();
				} catch (IOException e) {
				}
			}
		}

		j2EEServerMBean = prevMBean;
	}

	public void stopServer()
			throws NodeManagerException {
		// A timeout of -1 is handed unchanged to the server's down operation.
		stopServer(false, -1);
	}

	/**
	 * shut down server
	 */
	public void stopServer(boolean nmDown, long timeout)
			throws NodeManagerException {
		// Each start allows one stop. The flag is set before any remote call, so a second
		// concurrent or later stop fails with "already stopped".
		synchronized (this) {
			// already stopped. throw exception
			if (!downServer.compareAndSet(false, true)) {
				throw new NodeManagerException("Could not stop the server[" + serverName + "]. This server is already stopped.");
			}

			if (logger.isLoggable(Level.CONFIG)) {
				logger.log("try to stop server[" + serverName + "]");
			}

			// SHUTDOWN_NEED_TO_RESTART marks a stop caused by the node manager going down.
			// afterStopServer keeps the state file in that case.
			if (nmDown)
				tempServerState = JeusServerState.SHUTDOWN_NEED_TO_RESTART;
			else
				tempServerState = JeusServerState.SHUTTING_DOWN;

			updateServerState(tempServerState);

			// Retry mode of the remote invocation handler is off only around the down call. The
			// finally block turns it back on.
			try {
				// check MBeanServerConnection
				if (j2EEServerMBean != null) {
					// send shutdown command
					RemoteMBeanServerConnectionInvocationHandler.changeRetryMode(false);

					// A false result from down counts as a failed remote stop: the process is
					// killed by pid when one is known, and otherwise only logged.
					boolean result = j2EEServerMBean.down(timeout);
					if (result) {
						if (logger.isLoggable(JeusMessage_NodeManager._156_LEVEL)) {
							logger.log(JeusMessage_NodeManager._156_LEVEL, JeusMessage_NodeManager._156, serverName);
						}
					} else if (pid > 0) {
						dumpAndKillProcess(nmDown);
					} else if (logger.isLoggable(JeusMessage_NodeManager._125_LEVEL)) {
						logger.log(JeusMessage_NodeManager._125_LEVEL, JeusMessage_NodeManager._125, serverName,
								"Confirm the server log");
					}
				} else if (pid > 0) {
					// j2EEServerMBean is not initialized: kill with pid
					dumpAndKillProcess(nmDown);
				}
			} catch (Throwable t) {
				// A closed connection, a closed client, or a missing MBean after down was sent are
				// counted as a successful stop, since the server went away during the call. Every
				// other error falls back to dump-and-kill when a pid is known.
				boolean result = false;
				String message = t.getMessage();

				if (t instanceof JeusLocalizedException) {
					if (logger.isLoggable(JeusMessage_NodeManager._125_LEVEL)) {
						logger.log(JeusMessage_NodeManager._125_LEVEL, JeusMessage_NodeManager._125, serverName,
								"Wait to shutdown server timeout", t);
					}

					JeusLocalizedException e = (JeusLocalizedException) t;

					if (e.getMessageNumber() == JeusMessage_JMX.JMX_06) {
						Throwable nested = e.getCause();

						if (nested instanceof NamingException && logger.isLoggable(JeusMessage_NodeManager._125_LEVEL)) {
							logger.log(JeusMessage_NodeManager._125_LEVEL, JeusMessage_NodeManager._125,
									serverName, "Failed to connect to server", t);
						}
					}
				} else if (t instanceof UndeclaredThrowableException) {
					// For proxy exceptions, the wrapped exception's message is used both for the
					// "client closed" match and for the log.
					message = ((UndeclaredThrowableException) t).getUndeclaredThrowable().getMessage();

					if (t.getCause() instanceof ConnectionClosedException) {
						result = true;
					} else if ((t.getCause() instanceof IOException) &&
							message != null &&
							message.equals("The client has been closed.")) {
						result = true;
					} else if (t.getCause() instanceof InstanceNotFoundException) {
						result = true;
					}
				}

				// The log branch depends on the error kind: authentication, communication or
				// unknown. After logging, the kill by pid runs in all three cases.
				if (!result) {
					// failed remote stop. check pid to dump & kill
					if (t instanceof JeusRuntimeException) {
						// auth failed
						if (logger.isLoggable(JeusMessage_NodeManager._125_LEVEL)) {
							logger.log(JeusMessage_NodeManager._125_LEVEL, JeusMessage_NodeManager._125, serverName,
									"Failed to authorize", t);
						}
					} else if (t instanceof IOException) {
						// remote invocation failed
						if (logger.isLoggable(JeusMessage_NodeManager._125_LEVEL)) {
							logger.log(JeusMessage_NodeManager._125_LEVEL, JeusMessage_NodeManager._125, serverName,
									"Failed to communicate with Server", t);
						}
					} else if (logger.isLoggable(JeusMessage_NodeManager._125_LEVEL)) {
						logger.log(JeusMessage_NodeManager._125_LEVEL, JeusMessage_NodeManager._125, serverName,
									"Unknown error : " + message +
											". For the detail information, please see the server log message", t);
					}

					if (pid > 0) {
						dumpAndKillProcess(nmDown);
					}
				} else {
					if (logger.isLoggable(Level.FINEST)) {
						logger.log(JeusMessage_NodeManager._156_LEVEL, JeusMessage_NodeManager._156, serverName, t);
					} else if (logger.isLoggable(JeusMessage_NodeManager._156_LEVEL)) {
						logger.log(JeusMessage_NodeManager._156_LEVEL, JeusMessage_NodeManager._156, serverName);
					}
				}
			} finally {
				// Runs in all outcomes. The manager is removed from the domain, pid and URL are
				// cleared, the final state is written, and the lock and files are released.
				RemoteMBeanServerConnectionInvocationHandler.changeRetryMode(true);

				// remove ownManager from DomainManager
				DomainManager domainManager = JeusNodeManager.getDomainManager(domainName);
				try {
					// An IllegalStateException from the removal is only logged, so the cleanup
					// below still runs.
					domainManager.removeServerManager(serverName);
				} catch (IllegalStateException e) {
					logger.log(JeusMessage_NodeManager._183_LEVEL, JeusMessage_NodeManager._183);
				}

				if (nmDown)
					tempServerState = JeusServerState.SHUTDOWN_NEED_TO_RESTART;
				else
					tempServerState = JeusServerState.SHUTDOWN;
	
				// Cleared before the final state is written, so readers of the SHUTDOWN state see
				// no pid or URL.
				clearServerInfo();

				updateServerState(tempServerState);

				// downNormally is true, so the pid and lock files are deleted, and the state file
				// too unless nmDown.
				afterStopServer(nmDown, true);
			}
		}
	}

	/**
	 * dump and kill the server process
	 *
	 */
	public void dumpAndKillProcess(boolean nmDown) {
		// Asks for a thread dump of the pid, waits 10 seconds, then kills the process. A negative
		// kill result is logged as a failure. The finally block writes the final state and
		// releases the lock and files even if the dump or kill throws.
		if (pid < 0)
			return;

		if (logger.isLoggable(JeusMessage_NodeManager._164_LEVEL)) {
			logger.log(JeusMessage_NodeManager._164_LEVEL, JeusMessage_NodeManager._164, serverName);
		}

		try {
			CUtility.dumpThreadStack(pid);

			try {
				// The 10000 ms pause separates the dump request from the kill. An interrupt only
				// shortens the wait.
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			int resultForkillProcess = CUtility.killProcess(pid);

			if (resultForkillProcess >= 0) {
				if (logger.isLoggable(JeusMessage_NodeManager._157_LEVEL)) {
					logger.log(JeusMessage_NodeManager._157_LEVEL, JeusMessage_NodeManager._157, serverName, pid);
				}
			} else if (logger.isLoggable(JeusMessage_NodeManager._161_LEVEL)) {
				logger.log(JeusMessage_NodeManager._161_LEVEL, JeusMessage_NodeManager._161, serverName, pid);
			}
		} finally {
			// Without nmDown, the state already in tempServerState is written, which
			// updateServerState skips when it is unchanged.
			if (nmDown)
				tempServerState = JeusServerState.SHUTDOWN_NEED_TO_RESTART;

			updateServerState(tempServerState);

			afterStopServer(nmDown, true);
		}
	}

	/**
	 * Read-only view, so later changes from initializePatchInfo or clearServerInfo show through
	 * it.
	 */
	public Set<String> getPatchFileSet() {
		return Collections.unmodifiableSet(patchFileList);
	}

	/**
	 * save server information in NodeManager
	 * @param pid
	 * @param username
	 * @param password
	 * @param dasUrl
	 * @param serverUrl
	 * @throws NodeManagerException
	 */
	public void initializeServerInfo(String dasUrl, long pid, String state, String username, String password, boolean isAdminServer, String serverUrl)
			throws NodeManagerException {
		// Adopts an already running server. It takes the lock, sets the state, URL and role from
		// the arguments, and fills null credentials from server.properties. It then saves them,
		// builds the MBean proxy, writes the pid and state, and starts a monitor without a Process
		// handle. The lock stays held while the server runs, and afterStopServer releases it.
		synchronized (this) {
			// acquire the lock for the server
			File lockFile = nmContext.getLockFile(domainName, serverName);
			if (!lockManager.acquireLock(lockFile)) {
				throw new NodeManagerException(JeusMessage_Server._81, lockFile.getAbsolutePath());
			}

			tempServerState = JeusServerState.valueOf(state);
			setServerUrl(serverUrl);
			setAdminServer(isAdminServer);
			downServer.compareAndSet(true, false);
			initializePatchInfo();
			loadServerPropertiesFile();

			// Only null arguments fall back to the stored values. An empty string is kept and then
			// rejected below.
			username = (username == null) ? getUserNameFromProperties(serverProperties) : username;
			password = (password == null) ? getPasswordFromProperties(serverProperties) : password;

			// Without both credentials no MBean proxy can be built, so the lock is released before
			// failing.
			if(username == null || password == null || username.isEmpty() || password.isEmpty()) {
				lockManager.releaseLock(lockFile);
				throw new NodeManagerException("Successfully killed the server[{0}], pid={1}.");
			}

			// initialize NMEncryptionUtil
			NMEncryptionUtil.init(nmContext.getNodeManagerHome(), new TmaxProvider());

			// save serverProperties
			try {
				// Write errors are ignored. The values already sit in serverProperties for the
				// rest of this run.
				storeServerProperties(username, password, dasUrl, null);
			} catch (IOException e) {
			}

			// check serverProperties
			String sslArgs = getSslArgsFromProperties(serverProperties);

			// A failed connection is printed but does not stop the adoption. The manager then
			// keeps going with a null proxy.
			try {
				initializeJ2EEServerMBean(username, password, sslArgs);
			} catch (NodeManagerException ne) {
				ne.printStackTrace();
			}

			// Also reads the address file, so serverUrl is replaced by that file's content when
			// the file can be read.
			afterStartServer(tempServerState, pid);

			// start monitoring thread
			setMonitoringServerThread(dasUrl, domainName, serverName, username, password, null, false);
			startMonitor();
		}
	}

	/**
	 * Collects the names of files accepted by patchFileFilter from every existing patch directory.
	 * Only names are kept, so equal names in different directories count once.
	 */
	public void initializePatchInfo() {
		for (String patchDirPath : nmContext.getAllPatchDirPath()) {
			File patchDir = new File(patchDirPath);

			if (patchDir.exists()) {
				// listFiles applies the filter itself, so only matching jar or zip files in the
				// jext, jlext or jnext layout are added.
				File[] patchFiles = patchDir.listFiles(patchFileFilter);

				for (File patchFile : patchFiles) {
					patchFileList.add(patchFile.getName());
				}
			}
		}
	}

	/**
	 * Treats the stop as normal, so the pid, lock and state files are deleted.
	 */
	public void clearServerManager() {
		clearServerManager(true);
	}

	/**
	 * clear server information at the time of unexpected shutdown
	 * (in case of monitoring fail)
	 */
	public void clearServerManager(boolean downNormally) {
		// Runs at most once per start. A stopServer call after this fails with "already stopped".
		if (downServer.compareAndSet(false, true)) {
			// With downNormally false, only the in-memory lock is released. The pid, lock and
			// state files stay on disk.
			afterStopServer(false, downNormally);
			
			setServerState(null);
		
			clearServerInfo();
		}
	}

	/**
	 * Resets per-run data: pid -1, no URL, not independent, no patch names. The state, credentials
	 * and MBean proxy are left as they are.
	 */
	void clearServerInfo() {
		setPid(-1);

		setServerUrl(null);

		independent = false;
		patchFileList.clear();
	}


	/**
	 * Only the -D tokens are applied; the key path is left alone.
	 */
	private Map<String, String> setSSLOptions(String sslArgs) {
		return setSSLOptions(sslArgs, false);
	}

	/**
	 * set system properties for creating connection to domain admin server or server monitor
	 * @param sslArgs SSL argument
	 * @param forNM whether the caller is NodeManager.
	 * @return map for keeping existing system properties
	 */
	private Map<String, String> setSSLOptions(String sslArgs, boolean forNM) {
		// Applies each -Dkey=value token of the space-separated sslArgs as a system property and
		// records the previous value, or null, for unsetSSLOptions. For example, "-Da=1 -Db=2"
		// sets a=1 and b=2 and returns their earlier values. System properties are process-wide,
		// so the change is visible to every thread until restored.
		Map<String, String> sslArguments = new HashMap<String, String>();

		// Tokens without the -D prefix are skipped. A -D token without "=" makes indexOf return
		// -1, and substring then throws.
		if (sslArgs != null) {
			StringTokenizer tokenizer = new StringTokenizer(sslArgs, " ");

			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();

				if (token.startsWith("-D")) {
					String key = token.substring(2, token.indexOf("="));
					String value = token.substring(token.indexOf("=") + 1);

					sslArguments.put(key, System.getProperty(key));
					System.setProperty(key, value);
				}
			}
		}

		if (forNM) {
			// putIfAbsent keeps the value saved from an sslArgs token that already set the key
			// path, so restoring returns the value from before this call.
			sslArguments.putIfAbsent("jeus.security.keypath", System.getProperty("jeus.security.keypath"));
			if (KeyPath != null)
				System.setProperty("jeus.security.keypath", KeyPath);
			else
				System.setProperty("jeus.security.keypath",
						nmContext.getNodeManagerHome() + File.separator
						+ "security.key");
		}

		return sslArguments;
	}

	/**
	 * unset system properties used for creating connection to domain admin server or server monitor
	 *
	 * @param sslArguments map for keeping SSL parameters
	 */
	private void unsetSSLOptions(Map<String, String> sslArguments) {
		// A null original value is cleared rather than set, because System.setProperty does not
		// accept null values.
		if (sslArguments == null) {
			return;
		}

		for (Map.Entry<String, String> entry : sslArguments.entrySet()) {
			if (entry.getValue() != null) {
				System.setProperty(entry.getKey(), entry.getValue());
			} else {
				System.clearProperty(entry.getKey());
			}
		}
	}

	/**
	 * create J2EEServerMBean
	 */
	public void initializeJ2EEServerMBean(String username, String password, String sslArgs)
			throws NodeManagerException {
		// Connects through the shared client manager with the node manager's key path and the
		// given SSL tokens. It looks up this server's J2EEServer object name and stores a proxy in
		// j2EEServerMBean. Failures are logged and wrapped. In every case the properties are
		// restored and the security context is logged out.
		Map<String, String> sslArguments = setSSLOptions(sslArgs, true);

		// serverUrl must already be set, from the address file or from initializeServerInfo.
		HostInfo hostInfo = HostInfo.fromServerAddressToHostInfo(serverUrl);

		try {
			// create JMXConnector and actually connecting to the server.
			MBeanServerConnection serverConn = MBeanServerConnectionClientManager2.getInstance().get(hostInfo, Subject.makeSubjectWithoutDecode(username, password));

			/*
			 * FIXME
			 * Normally a client should handle ObjectName list of J2EEServer MBeans. Please look up this part. 
			 */
			ObjectName j2eeServerObjectName = NMJMXUtility.queryJ2EEServer(serverConn, serverName);
			j2EEServerMBean = MBeanServerInvocationHandler.newProxyInstance(serverConn, j2eeServerObjectName,
					J2EEServerMBean.class, false);
		} catch (Exception e) {
			if (logger.isLoggable(JeusMessage_NodeManager._126_LEVEL)) {
				logger.log(JeusMessage_NodeManager._126_LEVEL, JeusMessage_NodeManager._126, serverName, e);
			}
			throw new NodeManagerException(e);
		} finally {
			unsetSSLOptions(sslArguments);
			
			try {
				// Logout errors are ignored, so they cannot replace the result or the exception
				// above.
				SecurityCommonService.logout();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Uses the stored username, decrypted password and SSL arguments. The properties file is read
	 * only once per manager.
	 */
	public JeusServerState getServerStateForRequest() throws NodeManagerException {
		loadServerPropertiesFile();

		return getServerStateForRequest(getUserNameFromProperties(serverProperties),
				getPasswordFromProperties(serverProperties),
				getSslArgsFromProperties(serverProperties));
	}

	/**
	 * get server state for 'status' command
	 */
	public JeusServerState getServerStateForRequest(String userName, String password, String sslArgs) throws NodeManagerException {
		// Builds the proxy on first use, asks the server for its current state, and writes that
		// state to the state file only when it changed. Failures always reach the caller as
		// NodeManagerException. Those that already are one are rethrown unchanged.
		try {
			if (j2EEServerMBean == null) {
				initializeJ2EEServerMBean(userName, password, sslArgs);
			}

			tempServerState = j2EEServerMBean.getCurrentStatus();
			updateServerState(tempServerState);
			return tempServerState;
		} catch (Throwable t) {
			if (t instanceof NodeManagerException) {
				throw (NodeManagerException) t;
			}
			throw new NodeManagerException(t);
		}
	}

	public long getPid() {
		return pid;
	}

	public void setPid(long pid) {
		this.pid = pid;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public JeusServerState getServerState() {
		return serverState;
	}
	
	public boolean getDownServer() {
		return downServer.get();
	}

	public void setServerState(JeusServerState serverState) {
		this.serverState = serverState;
	}

	/**
	 * Runs its body at most once per manager, because serverPropertiesFile is set before reading.
	 * A missing file leaves serverProperties empty. A read error is logged and sets the state to
	 * unknown (null).
	 */
	private void loadServerPropertiesFile() {
		if(serverPropertiesFile != null)
			return;

		serverPropertiesFile = nmContext.getServerPropertiesFile(domainName, serverName);

		if (serverPropertiesFile.exists()) {
			FileInputStream fin = null;
			try {
				fin = new FileInputStream(serverPropertiesFile);
				serverProperties.load(fin);
			} catch (IOException e) {
				// set serverState to null
				if (logger.isLoggable(JeusMessage_NodeManager._116_LEVEL)) {
					logger.log(JeusMessage_NodeManager._116_LEVEL, JeusMessage_NodeManager._116, serverName, e);
				}
				setServerState(null);
			} finally {
				if (fin != null) {
					try {
						fin.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	private static String getDasUrlFromProperties(Properties serverProperties) {
		if(serverProperties != null)
			return serverProperties.getProperty("dasurl");
		return null;
	}

	static String getUserNameFromProperties(Properties serverProperties) {
		if (serverProperties == null)
			return null;

		return serverProperties.getProperty("username");
	}

	/**
	 * Decrypts the stored password with the "aes" setting. A missing value or a decryption failure
	 * gives null, which initializeServerInfo treats as missing credentials.
	 */
	static String getPasswordFromProperties(Properties serverProperties) {
		if (serverProperties == null)
			return null;

		String encodedPassword = serverProperties.getProperty("password");

		if (encodedPassword == null)
			return null;
		
		try {
			NMEncryptionUtil.init(new TmaxProvider());

			return NMEncryptionUtil.decryptPassword("aes", encodedPassword);
		} catch (DecryptionException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String getSslArgsFromProperties(Properties serverProperties) {
		if(serverProperties != null)
			return serverProperties.getProperty("sslArguments");
		return null;

	}

	/**
	 * Returns whether one more restart is allowed in the current window, counting this call as a
	 * restart.
	 */
	public boolean checkServerRestartCount() {
		if (serverRestartCountChecker == null)
			serverRestartCountChecker = new ServerRestartcountChecker();

		return serverRestartCountChecker.checkServerRefork();
	}

	public void clearServerRestartCount() {
		serverRestartCountChecker.clear();
	}

	public String getDomainName() {
		return domainName;
	}

	public String getServerName() {
		return serverName;
	}

	public boolean isAdminServer() {
		return isAdminServer;
	}

	public void setAdminServer(boolean adminServer) {
		isAdminServer = adminServer;
	}

	/**
	 * Creates a new monitor when none exists or the old one has ended. For a live monitor, only a
	 * non-null Process is swapped in and the other arguments are ignored. The shared reference
	 * itself is returned.
	 */
	public AtomicReference<MonitoringServerThread> setMonitoringServerThread(String dasUrl, String domainName, String serverName,
			String username, String password, Process serverProcess, boolean bootTime) {
		if(monitoringServerThread.get() == null) {
			monitoringServerThread.set(new MonitoringServerThread(dasUrl, domainName, serverName, username, password, serverProcess, bootTime));
		} else if (!monitoringServerThread.get().isAlive()) {
			monitoringServerThread.set(new MonitoringServerThread(dasUrl, domainName, serverName, username, password, serverProcess, bootTime));
		} else if (serverProcess != null) {
			monitoringServerThread.get().setServerProcess(serverProcess);
		}

		return monitoringServerThread;
	}

	public void clearMonitoringServerThread() {
		monitoringServerThread.set(null);
	}

	/**
	 * check for the server re-fork count within the configured restart duration.
	 */
	public static class ServerRestartcountChecker {
		/**
		 * Start time in milliseconds of the current counting window, or -1 before the first check.
		 */
		private long restartCheckDuration;
		/**
		 * Restarts counted inside the current window.
		 */
		private int restartCheckCount;

		/**
		 * Window length in milliseconds and the restart limit, both read once from the node
		 * manager configuration.
		 */
		private final long serverRestartDurationTime;
		private final int serverRestartTryCount;

		public ServerRestartcountChecker() {
			NodeManagerConfig config = JeusNodeManager.getInstance().getConfig();

			serverRestartDurationTime = config.getServerRestartDurationTime();
			serverRestartTryCount = config.getServerRestartTryCount();

			clear();
		}

		public void clear() {
			restartCheckDuration = -1;
			restartCheckCount = 0;
		}

		/**
		 * Each call counts one restart. A call within the window length of the window start raises
		 * the count. A later call opens a new window with count 1. For example, with a limit of 3
		 * and three calls inside one window, the counts are 1, 2 and 3 and the results true, true
		 * and false.
		 */
		public boolean checkServerRefork() {
			long currentTime = System.currentTimeMillis();

			if (restartCheckDuration == -1) {
				restartCheckDuration = currentTime;
			}

			// The boundary is inclusive: a call exactly the window length after the start still
			// counts in the old window.
			if ((currentTime - restartCheckDuration) <= serverRestartDurationTime) {
				restartCheckCount++;
			} else {
				restartCheckCount = 1;
				restartCheckDuration = currentTime;
			}

			logger.log(Level.FINEST, "####### restart check count=" + restartCheckCount + ", restart check duration=" + (currentTime - restartCheckDuration));
			return restartCheckCount < serverRestartTryCount;
		}
		
	}
	
	/**
	 * Resolves the lock, pid, state and address files of this domain and server from the node
	 * manager context.
	 */
	public void initFileContext() {
		JeusNodeManager.getInstance();
		NodeManagerContext context = JeusNodeManager.getContext();

		lockFile = context.getLockFile(domainName, serverName);
		pidFile = context.getPidFile(domainName, serverName);
		stateFile = context.getStateFile(domainName, serverName);
		/* for afterStartServer() */
		addressFile = context.getAddressFile(domainName, serverName);
	}
	
	/**
	 * Writes the pid and state, then reads the server URL from the address file. Any other
	 * IllegalStateException propagates to the caller.
	 */
	public void afterStartServer(JeusServerState state, long pid) {
		updateServerPid(pid);
		updateServerState(state);
		try {
			readServerUrlFile();
		} catch(IllegalStateException e) {
			// Only the first 10 characters, "Unable to ", are compared with the exception message.
			// A message with that prefix is logged as a monitoring problem instead of failing the
			// start.
			if(e.getMessage().startsWith("Unable to monitor this server[{0}].".substring(0, 10))) {
				if (logger.isLoggable(JeusMessage_NodeManager._131_LEVEL)) {
					logger.log(JeusMessage_NodeManager._131_LEVEL, JeusMessage_NodeManager._131, serverName, e);
				}
			} else {
				throw e;
			}
		}
	}
	
	/**
	 * Overwrites the pid file with the pid and a CRLF, for example "1234\r\n". It is skipped when
	 * the pid equals the field, and the field itself is not changed here. I/O errors are only
	 * logged.
	 */
	public void updateServerPid(long pid) {
		
		if (pid == this.pid)
			return;
		
		FileOutputStream pidFout = null;
		try {
			pidFout = new FileOutputStream(pidFile);
			pidFout.write((pid + "\r\n").getBytes(JeusBootstrapPropertyValues.FILE_ENCODING));
		} catch (IOException ioe) {
			if (logger.isLoggable(JeusMessage_NodeManager._133_LEVEL)) {
				logger.log(JeusMessage_NodeManager._133_LEVEL, JeusMessage_NodeManager._133, serverName, ioe);
			}
		} finally {
			if (pidFout != null) {
				try {
					pidFout.close();
				} catch (IOException ioe) {
					if (logger.isLoggable(JeusMessage_NodeManager._134_LEVEL)) {
						logger.log(JeusMessage_NodeManager._134_LEVEL, JeusMessage_NodeManager._134, serverName, ioe);
					}
				}
			}
		}
		
	}

	/**
	 * Skips null and unchanged states, so the file is rewritten only on a transition.
	 */
	public void updateServerState(JeusServerState state) {

		if (state == null || state.equals(serverState))
			return;

		// The field is set before the write, so a failed write still changes the in-memory state.
		serverState = state;

		FileOutputStream stateFout = null;

		try {
			stateFout = new FileOutputStream(stateFile);
			stateFout.write((state + "\r\n").getBytes(JeusBootstrapPropertyValues.FILE_ENCODING));
		} catch (IOException ioe) {
			if (logger.isLoggable(JeusMessage_NodeManager._130_LEVEL)) {
				logger.log(JeusMessage_NodeManager._130_LEVEL, JeusMessage_NodeManager._130, serverName, ioe);
			}
		} finally {
			if (stateFout != null) {
				try {
					stateFout.close();
				} catch (IOException ioe) {
					if (logger.isLoggable(JeusMessage_NodeManager._121_LEVEL)) {
						logger.log(JeusMessage_NodeManager._121_LEVEL, JeusMessage_NodeManager._121, serverName, ioe);
					}
				}
			}
		}
	}
	
	/**
	 * Always releases the in-memory lock. On a normal stop it also deletes the pid and lock files.
	 * Unless the node manager is going down, it deletes the state file too, so
	 * SHUTDOWN_NEED_TO_RESTART stays on disk after an nmDown stop.
	 */
	public void afterStopServer(boolean nmDown, boolean downNormally) {
		lockManager.releaseLock(lockFile);

		if (downNormally) {
			pidFile.delete();

			lockFile.delete();		

			if (!nmDown) {
				stateFile.delete();
			}
		}
	}
	
	/**
	 * Joins all lines and parses them as one int. readLine drops the CRLF written by
	 * updateServerPid, so "1234\r\n" gives 1234, and the field is set to it. Non-numeric content
	 * throws NumberFormatException without wrapping.
	 */
	int readServerPidFile() throws NodeManagerException {
		
		BufferedReader pidReader = null;
		try {
			pidReader = new BufferedReader(new InputStreamReader(new FileInputStream(pidFile)));
			
			StringBuilder buffer = new StringBuilder();
			String line = null;
			
			while ((line = pidReader.readLine()) != null) {
				buffer.append(line);
			}
			
			int pid = Integer.parseInt(buffer.toString());
			setPid(pid);
			
			return pid;
		} catch (IOException e) {
			String msg =  JeusMessageBundles.getMessage(JeusMessage_NodeManager_Exception._106, new Object[]{serverName});
			throw new NodeManagerException(msg, e);
		} finally {
			if(pidReader != null) {
				try {
					pidReader.close();
				} catch (IOException e) {
				}
			}
		}
		
	}
	
	/**
	 * Reads the first line as a state name. A missing file, an I/O error, an empty line or an
	 * unknown name all give null. Only the missing file and I/O errors are logged.
	 */
	JeusServerState readServerStateFile() {
		
		BufferedReader reader = null;
		JeusServerState resultState = null;
		
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(stateFile)));
			String stateStr = reader.readLine();
			
			if (stateStr == null || stateStr.isEmpty())
				return null;
	
			try {
				resultState = JeusServerState.valueOf(stateStr);
			} catch (IllegalArgumentException e) {
				
			}
		} catch (FileNotFoundException fe) {
			if (logger.isLoggable(JeusMessage_NodeManager._166_LEVEL)) {
				logger.log(JeusMessage_NodeManager._166_LEVEL, JeusMessage_NodeManager._166, stateFile.getName());
			}
		} catch (IOException ioe) {
			if (logger.isLoggable(JeusMessage_NodeManager._120_LEVEL)) {
				logger.log(JeusMessage_NodeManager._120_LEVEL, JeusMessage_NodeManager._120, serverName);
			}
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ioe) {
					if (logger.isLoggable(JeusMessage_NodeManager._121_LEVEL)) {
						logger.log(JeusMessage_NodeManager._121_LEVEL, JeusMessage_NodeManager._121, serverName);
					}
				}
			}
		}
		return resultState;
	}
	
	/**
	 * Joins all lines of the address file into serverUrl. Read errors become
	 * IllegalStateException, which afterStartServer checks by message prefix.
	 */
	void readServerUrlFile() {
		BufferedReader serverUrlReader = null;
		
		try {
			serverUrlReader = new BufferedReader(new InputStreamReader(new FileInputStream(addressFile)));
			
			StringBuilder buffer = new StringBuilder();
			String line = null;
			
			while ((line = serverUrlReader.readLine()) != null) {
				buffer.append(line);
			}
			
			setServerUrl(buffer.toString());
		} catch (IOException e) {
			String msg	=  JeusMessageBundles.getMessage(JeusMessage_NodeManager_Exception._106, new Object[]{serverName});
			throw new IllegalStateException(msg);
		} finally {
			if(serverUrlReader != null) {
				try {
					serverUrlReader.close();
				} catch (IOException e) {
					if (logger.isLoggable(JeusMessage_NodeManager._132_LEVEL)) {
						logger.log(JeusMessage_NodeManager._132_LEVEL, JeusMessage_NodeManager._132, serverName, e);
					}
				}
			}
		}
	}

	/**
	 * accepts jar/zip patch files (except patch.zip) placed in the matching jext, jlext or jnext directory
	 */
	public static FileFilter patchFileFilter = new FileFilter() {

		@Override
		public boolean accept(File pathname) {
			// The parent directory comes from the canonical path, so a file reached through a link
			// counts under its real directory. ".jar" or ".zip" may appear anywhere after the
			// first character, not only at the end. For example, jext_fix.jar inside a jext
			// directory passes, while the same file inside jlext fails, and so does patch.zip.
			boolean isRightFile = false;
			boolean isRightDirectory = false;

			try {
				String filename = pathname.getName();
				File parentDir = new File(pathname.getCanonicalPath()).getParentFile();

				isRightFile = pathname.isFile()
						&& !filename.equals("patch.zip")
						&& (filename.lastIndexOf(".jar") > 0 ||
							filename.lastIndexOf(".zip") > 0);

				if(filename.startsWith("jext") &&
						parentDir.getName().equals("jext")) {
					isRightDirectory = true;
				} else if(filename.startsWith("jlext") &&
						parentDir.getName().equals("jlext")) {
					isRightDirectory = true;
				} else if(filename.startsWith("jnext") &&
						parentDir.getName().equals("jnext")) {
					isRightDirectory = true;
				}
			} catch(IOException ioe) {
				return false;
			}

			return isRightDirectory && isRightFile;
		}
	};
}
