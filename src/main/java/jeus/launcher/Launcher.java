/*
 * Starts a server process for a domain from the command line. main calls init, which parses the
 * arguments, resolves credentials from the environment or the options, and sets up the launcher
 * context, domain context and logger. It then calls start, which needs a subclass's initDescriptor
 * to load the descriptor and builds the server command line. With NM_CMD_PATH set, start writes
 * that command to the named file and exits; otherwise it spawns the process and blocks on a latch
 * until a VirtualTerminal reports the server state. Instance fields such as serverName,
 * domainName, the credentials and des are filled by earlier steps and read by later ones, so init
 * must run before start.
 */
package jeus.launcher;

import com.tmax.jce.provider.TmaxProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Handler;
import java.util.logging.Level;

import javax.xml.bind.JAXBException;

import jeus.management.j2ee.JeusServerState;
import jeus.security.util.LoginCacheFile;
import jeus.security.util.UsernameAndPassword;
import jeus.server.exceptions.UserNotDefinedException;
import jeus.service.descriptor.JEUSDomainDescriptorFile;
import jeus.util.CUtility;
import jeus.util.JeusCountDownLatch;
import jeus.util.JeusPrintStream;
import jeus.util.LicenseUtil;
import jeus.util.OS;
import jeus.util.file.ConfigFile;
import jeus.util.io.IOUtil;
import jeus.util.launcher.LauncherContext;
import jeus.util.logging.FileHandler;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.JeusLoggerUtil;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_Security;
import jeus.util.message.JeusMessage_Server1;
import jeus.util.properties.JeusSecurityProperties;
import jeus.util.properties.JeusServerProperties;
import jeus.util.security.encrypt.EncryptionUtil;
import jeus.util.server.DomainContext;
import jeus.util.server.JeusEnvironment;
import jeus.xml.binding.jeusDD.DomainType;

public class Launcher {
	/**
	 * Starts as the shared "jeus" logger and is replaced in init by a per-server file logger
	 * whenever a non-empty server name is given.
	 */
	static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus");

	/**
	 * JVM id handed to the logger initializer for the launcher process itself.
	 */
	private static final String LAUNCHER_JVMID = "launcher";

	protected static final String ENV_JAVA_ARGS = "JAVA_ARGS";
	protected static final String ENV_USERNAME = "JEUS_USERNAME";
	protected static final String ENV_PASSWORD = "JEUS_PASSWORD";

	String serverName = null;
	String domainName = null;
	String username = null;
	String password = null;
	/**
	 * Stays SHUTDOWN until startServer parses the state delivered through the latch; start reads
	 * it to decide on postStartServer and the exit code.
	 */
	JeusServerState serverState = JeusServerState.SHUTDOWN;

	protected DomainContext domainContext = null;
	protected LauncherContext launcherContext = null;

	/**
	 * Null until initDescriptor in a subclass or initDomainType sets it; initDomainType builds it
	 * only when it is still null.
	 */
	LauncherDescriptor des = null;

	/**
	 * Password file chosen in processAccountInfo; start deletes it right after startServer returns
	 * and again in finally, so it does not outlive the launch.
	 */
	private File tempFileToSavePassword;

	public static void main(String[] args) {
		Launcher launcher = new Launcher();
		// A null parser means the argument check failed or initialization threw, so nothing is
		// started.
		LauncherOptionParser parser = launcher.init(args);
		if (parser == null)
			return;

		launcher.start(parser);
	}

	/**
	 * Returns the parser with the domain and credentials resolved, or null on bad arguments or any
	 * Throwable, which is logged rather than rethrown.
	 */
	public LauncherOptionParser init(String[] args) {
		try {
			LauncherOptionParser launcherOptionParser = new LauncherOptionParser();
			launcherOptionParser.setIsAdminServer(isAdminServer());

			if (!launcherOptionParser.checkArgumentsAndSetValues(args)) {
				return null;
			}
			domainName = launcherOptionParser.getDomainName();
			serverName = launcherOptionParser.getServerName();

			// Environment credentials are overridden as a pair: if either option is given, both
			// option values replace both environment values. For example, env user a with password
			// p plus only a user option b gives username b and password null.
			username = System.getenv(ENV_USERNAME);
			password = System.getenv(ENV_PASSWORD);
			if (launcherOptionParser.getUsername() != null
					|| launcherOptionParser.getPassword() != null) {
				username = launcherOptionParser.getUsername();
				password = launcherOptionParser.getPassword();
			}

			launcherContext = new LauncherContextImpl();
			// The parsed domain name may still be null here; the fallback to the current domain is
			// read only after JeusEnvironment is initialized.
			domainContext = launcherContext.createDomainContext(domainName, null);
			JeusEnvironment.init(launcherContext, JeusEnvironment.ContextType.LauncherContext);

			checkLicense();

			if (domainName == null) {
				domainName = launcherContext.currentDomain().getName();
				launcherOptionParser.setDomainName(domainName);

				// The resolved name is also forwarded as a "domain" server argument, so the child
				// process gets it even when the user gave none.
				launcherOptionParser.addServerArg("domain", domainName);
			}

			JeusLoggerUtil.initializeLogger(LAUNCHER_JVMID);
			if (serverName != null && !serverName.isEmpty()) {
				logger = JeusLogger.createDefaultFileLauncherLogger(domainName, serverName);
			}
			return launcherOptionParser;
		} catch (Throwable t) {
			if (logger != null) {
				logger.log(JeusMessage_Launcher._30_LEVEL, "Initializing options failed.", t);
				logger.flush();
			} else {
				System.out.println("Initializing options failed.");
				t.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Builds the same command as startServer, joins it with single spaces, overwrites the file at
	 * commandPath with that text and returns it.
	 */
	private String createServerProcessCommand(LauncherOptionParser parser, String commandPath)
            throws Throwable {
        ServerProcessCommandBuilder cmdBuilder = new ServerProcessCommandBuilder(domainName, isAdminServer());
        cmdBuilder.build(des, false).addAll(parser.getServerArgs());

        StringBuilder cmdBuilder2 = new StringBuilder(255);
        
        // To handle file paths in Windows containing spaces.
    	final String windowsPathPattern = "([A-Z]:\\\\([^\\\\/:*?\"<>|\r\n]+\\\\)*[^\\\\/:*?;\"<>|\r\n]*)";
        
        for (String arg : cmdBuilder.getCommandInList()) {        		
        	if (OS.isWindows()) {
        		arg = arg.replaceAll(windowsPathPattern, "\"$1\"");
        	}

        	// A trailing space is left after the last argument as well.
        	cmdBuilder2.append(arg).append(" ");
        }

        String serverProcessCommand = cmdBuilder2.toString();
        File commandFile = new File(commandPath);
        try (FileWriter fw = new FileWriter(commandFile)) {
        	fw.write(serverProcessCommand);
        	fw.flush();
        }
        return serverProcessCommand;
	}

	void start(LauncherOptionParser parser) {
		try {
			// The base class throws here, so only subclasses that override initDescriptor get past
			// this step.
			initDescriptor(parser);

			des.setServerInfo(serverName);
			launcherContext.setServerName(serverName);

			// Must follow initDescriptor because it appends to des.
			getJvmOptionFromEnv();

			if (launcherContext.isIndependentMode()) {
                parser.addServerOption("independent");
            }
			
			startServer(parser);

			// The file is removed before postStartServer runs; the finally block repeats this for
			// the case where an exception skipped it.
			if (tempFileToSavePassword != null && tempFileToSavePassword.exists()) {
                tempFileToSavePassword.delete();
            }

			if (serverState.isRunning()) {
                postStartServer(parser);
            }

			// Verbose runs return normally. Otherwise the process exits with 10 for running and 11
			// for standby; any other state returns without an explicit exit.
			if (!parser.isSetVerbose()) {
				if (serverState.isRunning()) {
                    System.exit(10);
                } else if (serverState.isStandby()) {
                	System.exit(11);
                }
			}
		} catch (Throwable t) {
			logger.log(JeusMessage_Launcher._31_LEVEL, "Starting the server failed.", t);
		} finally {
			if (tempFileToSavePassword != null && tempFileToSavePassword.exists()) {
                tempFileToSavePassword.delete();
            }
			logger.flush();
		}
	}

	/**
	 * The whole JAVA_ARGS value is added as a single JVM option entry, not split on spaces.
	 */
	protected void getJvmOptionFromEnv() {
		if (System.getenv(ENV_JAVA_ARGS) != null) {
			des.getJvmOptionList().add(System.getenv(ENV_JAVA_ARGS));
		}
	}

	protected void initDescriptor(LauncherOptionParser parser) throws Exception {
		throw new Exception("Do not use Launcher itself. Extend Launcher class.");
	}

	protected void postStartServer(LauncherOptionParser parser) {
		// nothing to do.
	}

	/**
	 * Resolves both credentials, writes the password file, refreshes the login cache when a new
	 * password was supplied, and passes the user to the server as "u". A username is required in
	 * cache-login mode. Without a password, both values are read from the cache file for this
	 * domain and user.
	 */
	void processAccountInfo(DomainContext domainContext, LauncherOptionParser launcherOptionParser)
                                                throws UserNotDefinedException, IOException {

		// In this mode the file path includes the launcher PID, and the same PID is passed as
		// "lcpid", so the server can locate the matching file.
		if (JeusServerProperties.SERVER_IDENTIFIES_BY_LAUNCHER_PID) {
            String launcherPid = String.valueOf(CUtility.thisProcessPID);
            launcherOptionParser.addServerArg("lcpid", launcherPid);

            tempFileToSavePassword = new File(domainContext.getPasswordFilePath(serverName, launcherPid));
        }
        else {
            tempFileToSavePassword = new File(domainContext.getPasswordFilePath(serverName));
        }

        if (!tempFileToSavePassword.exists()) {
            // Only the parent directories are made here; restrictToOwner creates the file itself.
            tempFileToSavePassword.getParentFile().mkdirs();
        }

        String passwordFile = launcherOptionParser.getFilename();
        // Without a file option, the cache lookup and update use the default cache path.
        if (passwordFile == null) {
            passwordFile = LoginCacheFile.DEFAULT_CACHE_FILE_PATH;
        }

        boolean isCacheLogin = launcherOptionParser.isCacheLogin();
        boolean needToUpdateCacheFile = false;

        // Encryption is set up from the bin directory under the home before any cache lookup or
        // password file write.
        EncryptionUtil.init(launcherContext.getJeusHome()+ File.separator + "bin", new TmaxProvider());
        if (isCacheLogin) {
            if (username == null) {
                throw new UserNotDefinedException(JeusMessageBundles
                        .getMessage(JeusMessage_Launcher._70));
            }

            // A password given in cache-login mode marks the cache entry for refresh after the
            // password file is written.
            if (password != null) {
                needToUpdateCacheFile = true;
            } else {
                try {
                    UsernameAndPassword userpass =
                            LoginCacheFile.get(passwordFile, domainName, username);
                    if (userpass != null) {
                        username = userpass.getUsername();
                        password = userpass.getPassword();
                    }
                    if (username == null || password == null) {
                        throw new UserNotDefinedException(JeusMessageBundles
                                .getMessage(JeusMessage_Launcher._72));
                    }
                } catch (Exception e) {
                    throw new UserNotDefinedException(e.getMessage(), e);
                }
            }
        }

        // Outside cache-login mode, both values must have come from the environment or the
        // options.
        if (username == null || password == null) {
            throw new UserNotDefinedException(
                    JeusMessageBundles.getMessage(JeusMessage_Launcher._73));
        }
        
        // Filepath 에 Password를 써 놓는다.
        writePasswordsToTempFile(domainContext, password);

        if (needToUpdateCacheFile) {
            try {
                LoginCacheFile.add(passwordFile, domainName, username, password);
                logger.log(JeusMessage_Security._79_LEVEL,
                        JeusMessage_Security._79, passwordFile);
            } catch (Throwable th) {
                // A failed cache update is only logged and does not stop the launch.
                if (logger.isLoggable(JeusMessage_Security._77_LEVEL)) {
                    logger.log(JeusMessage_Security._77_LEVEL,
                            JeusMessage_Security._77, passwordFile, th);
                }
            }
        }
        // writes username to server command immediately.
        launcherOptionParser.setUsername(username);
        launcherOptionParser.addServerArg("u", username);
    }

	/**
	 * Loads the domain descriptor from the config directory once. A missing file becomes a
	 * launcher runtime exception naming the domain, and any non-DomainType result becomes a
	 * JAXBException naming its class.
	 */
	protected void initDomainType() throws JAXBException, IOException {
		if (des == null) {
			JEUSDomainDescriptorFile domainTypeMaker = new JEUSDomainDescriptorFile(new ConfigFile(domainContext.getConfigDirPath(), true));

			Object descriptor;
			try {
				descriptor = domainTypeMaker.getConfigDescriptor(null);
			} catch (FileNotFoundException e) {
				throw new JeusLauncherRuntimeException(JeusMessageBundles.getMessage(
						JeusMessage_Launcher._15, new Object[]{domainName}), e);
			}

			if (!(descriptor instanceof DomainType)) {
				throw new JAXBException(JeusMessageBundles.getMessage(JeusMessage_Server1._807,
						new Object[]{descriptor == null ? null : descriptor.getClass().getName()}));
			}

			des = new LauncherDescriptor((DomainType) descriptor);
			// In production mode, license types 0 and 4 print a message to stdout; other types
			// print nothing.
			if (des.isProductionMode()) {
				switch (LicenseUtil.getLicenseType()) {
				case 0:
				case 4:
					System.out.println(JeusMessageBundles.getMessage(JeusMessage_Launcher._81));
					break;
				}
			}
		}
	}
	

	/**
	 * Subclasses may override this; the value feeds the option parser, the command builder and the
	 * license check.
	 */
	boolean isAdminServer() {
		return true;
	}

	/**
	 * Start a server with launcher options.
	 * @param launcherOptionParser the launcher option parser.
	 * @return always <code>false</code>.
	 * @throws Throwable Throws various exceptions upon failure.
	 */
	private boolean startServer(LauncherOptionParser launcherOptionParser) throws Throwable {
		String commandPath = System.getenv("NM_CMD_PATH");
		if (commandPath != null && !commandPath.isEmpty()) {
			try {
				String commands = createServerProcessCommand(launcherOptionParser, commandPath);
				logger.log("A booting command for the server [" + serverName + "] was successfully created.");
				
				if (logger.isLoggable(JeusMessage_Launcher._12_LEVEL)) {
					logger.log(JeusMessage_Launcher._12_LEVEL, JeusMessage_Launcher._12, serverName,
							commands);
				}
				logger.flush();
				// In this mode the launcher never spawns the server: it exits 0 after writing the
				// command or 1 on any failure. Everything below runs only when NM_CMD_PATH is
				// unset or empty.
				System.exit(0);
			} catch (Throwable t) {
				logger.log("Error occurred in launcher while creating server process command.", t);
				logger.flush();
				System.exit(1);
			}
		}

		try {
			ServerProcessCommandBuilder cmdBuilder = new ServerProcessCommandBuilder(domainName, isAdminServer());
			cmdBuilder.build(des, false).addAll(launcherOptionParser.getServerArgs());

			String[] commandArray = cmdBuilder.getCommandArray();
			// Count of one; it is released once, carrying the reported state string, either by the
			// VirtualTerminal or by the failure path in start.
			JeusCountDownLatch<String> startDoneSignal = new JeusCountDownLatch<>(1);
			start(commandArray, launcherOptionParser.isVerbose(), startDoneSignal);
			// 시작이 완료될 때까지 대기
			startDoneSignal.await();

			// A null state means the spawn failed, since that path counts down with null, or no
			// state was reported.
			String serverStateString = startDoneSignal.getServerState();
			if (serverStateString == null) {
				logger.log(JeusMessage_Launcher._30_LEVEL, JeusMessage_Launcher._30);
			} else {
				// An unrecognized state string maps to null and falls into the generic log branch.
				serverState = JeusServerState.fromString(serverStateString).orElse(null);
				if (serverState == JeusServerState.RUNNING) {
					logger
					.log(JeusMessage_Launcher._40_LEVEL, JeusMessage_Launcher._40, serverName);
				} else if (serverState == JeusServerState.STANDBY) {
					logger
					.log(JeusMessage_Launcher._42_LEVEL, JeusMessage_Launcher._42, serverName);
				} else {
					logger.log(JeusMessage_Launcher._44_LEVEL, JeusMessage_Launcher._44, serverState,
							serverName);
				}

				// Removes the file handlers from the launcher logger.
				Handler[] handlers = logger.getHandlers();
				// File handlers are detached once a state is known, so later launcher log lines
				// stop going to the log file.
				for (Handler handler : handlers) {
                    if (handler instanceof FileHandler) {
                        logger.removeHandler(handler);
                    }
                }
			}
		} catch (IOException e) {
			if (logger.isLoggable(Level.CONFIG)) {
				logger.log(Level.CONFIG, e.getMessage(), e);
			}
		}
		return false;
	}

	private void checkLicense() {
		LicenseUtil.checkLicense(isAdminServer());
	}
	
	/**
	 * Starts a Java process with the given command
	 * 
	 * @param commandArray 실행커멘드
	 * @param verbose verbose 옵션
	 * @param startDoneSignal 서버시작완료여부/완료후서버상태(STARTING,RUNNING,STANDBY...)
	 * @throws Throwable
	 */
	private void start(String[] commandArray, boolean verbose, JeusCountDownLatch<String> startDoneSignal)
			throws Throwable {
		Process serverProcess = null;
		OutputStream containerOS = null;
		try {
			// Arguments starting with -Djeus.classloader are left out of the logged command.
			if (logger.isLoggable(JeusMessage_Launcher._12_LEVEL)) {
				String command = "";
				for (String cmd : commandArray) {
					if (!cmd.startsWith("-Djeus.classloader")) {
                        command += cmd + " ";
                    }
				}
				if (logger.isLoggable(JeusMessage_Launcher._12_LEVEL)) {
					logger.log(JeusMessage_Launcher._12_LEVEL, JeusMessage_Launcher._12, serverName,
							command);
				}
			}

			Runtime runtime = Runtime.getRuntime();
			serverProcess = runtime.exec(commandArray);

			// When a secret-key password exists, it is sent on the child's stdin as a 4-byte
			// marker, a 4-byte length and then the password bytes. A 6-character ASCII password
			// sends 4+4+6=14 bytes.
			String passwordForSecretKey = EncryptionUtil.getPasswordForSecretKey();
			if (passwordForSecretKey != null) {
				containerOS = serverProcess.getOutputStream();
				byte[] magicBytes = new byte[4];
				IOUtil.writeInt(magicBytes, 0, 537395984);
				containerOS.write(magicBytes);

				byte[] lengthBytes = new byte[4];
				IOUtil.writeInt(lengthBytes, 0, passwordForSecretKey.length());
				containerOS.write(lengthBytes);
				containerOS.write(passwordForSecretKey.getBytes());

				containerOS.flush();
			}

			VirtualTerminal virtualTerminal = new VirtualTerminal(serverName, serverProcess,
					startDoneSignal, verbose);
			// The terminal holds the process and the latch, and startServer blocks on the latch
			// until it is counted down.
			virtualTerminal.start();

			logger.log(JeusMessage_Launcher._14_LEVEL, JeusMessage_Launcher._14, serverName);
		} catch (Throwable th) {
			// Clears the current thread's interrupt status, so the await in startServer does not
			// fail at once on a pending interrupt.
			Thread.interrupted();

			if (serverProcess != null) {
				if (containerOS != null) {
					try {
						containerOS.close();
					} catch (IOException e) {
						// Ignored
					}
				}
				serverProcess.destroy();
			}
			logger.log(JeusMessage_Launcher._32_LEVEL, JeusMessage_Launcher._32, th);
			// Releasing with a null state wakes startServer, which then logs the _30 failure.
			startDoneSignal.countDown(null, -1);
		}
	}

	/**
	 * password파일경로에 값 저장
	 * 
	 * @param domainContext 도메인 컨텍스트
	 * @param password password값
	 * @throws IOException 파일생성 오류
	 */
	private void writePasswordsToTempFile(DomainContext domainContext, String password)
			throws IOException {
		FileWriter fw = null;
		BufferedWriter bw = null;
		try {
			// The file is created and its permissions narrowed before any password is written to
			// it.
			restrictToOwner(tempFileToSavePassword);
			fw = new FileWriter(tempFileToSavePassword);
			bw = new BufferedWriter(fw);
			// The file holds a "user_password:<password>" line and, when encryption is protected,
			// a "master_password:<key password>" line with no trailing separator.
			bw
					.write("user_password"+":"+password+System.getProperty("line.separator"));
			if (EncryptionUtil.isProtected()){
				String master = JeusSecurityProperties.MASTER_PASSWORD;
				// With no configured master password the user is prompted on the console; a
				// configured one is applied only if it validates.
				if (master == null) {
			        EncryptionUtil.inputMasterPassword(JeusPrintStream.out, JeusPrintStream.err);
			    } else {
			        if(EncryptionUtil.masterPasswordValidation(master)){
			            EncryptionUtil.setMasterPassword(master);
			        }
			    }
				bw.write("master_password"+":"+EncryptionUtil.getPasswordForSecretKey());
			}
		} finally {
			if (bw != null) {
				bw.close();
			}
			if (fw != null) {
				fw.close();
			}
		}
	}

	/**
	 * Removes read, write and execute for everyone, then grants read and write back to the owner
	 * only; the boolean results of these calls are not checked.
	 */
	private static void restrictToOwner(File file) throws IOException {
		if (!file.exists()) {
			file.createNewFile();
		}
		file.setReadable(false, false);
		file.setReadable(true, true);
		file.setWritable(false, false);
		file.setWritable(true, true);
		file.setExecutable(false, false);
	}
}
