/*
 * Stand-in for the JEUS server (managed server). It is not the JEUS server: it only takes the arguments the
 * launchers and the node manager pass, binds its listen address and port of domain.xml (taken: it does not start),
 * serves the J2EEServer MBean over JMXMP to the user and password it was booted with (SASL CRAM-MD5), writes its
 * address file, prints the start report and stops on down(timeout). No applications, no security server.
 * DomainAdminServerBootstrapper extends it as the DAS stand-in.
 */
package jeus.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.AuthorizeCallback;

import jeus.launcher.VirtualTerminal;
import jeus.management.j2ee.J2EEServerMBean;
import jeus.management.j2ee.JeusServerState;
import jeus.management.remote.protocol.jmxmp.ClientProvider;
import jeus.nodemanager.NodeManagerContextImpl;
import jeus.service.descriptor.JEUSDomainDescriptorFile;
import jeus.util.file.ConfigFile;
import jeus.util.properties.JeusBootstrapProperties;
import jeus.util.server.DomainContext;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.ServerType;

public class ServerBootstrapper {
	protected static final int DEFAULT_LISTEN_PORT = 9736;
	/** JMXMP's server logger, quieted in boot(): the node manager's plain-socket probes of the JMX port are no failures */
	private static final Logger JMXMP_LOGGER = Logger.getLogger("javax.management.remote.generic");

	protected String jeusHome;
	protected String domainName;
	protected String serverName;
	protected String username;
	protected String password;
	protected String launcherPid;
	protected boolean standby;
	protected boolean independent;
	protected boolean bootNM;
	protected boolean force;
	protected boolean rolling;

	protected String listenAddress;
	protected int listenPort;
	/** the listen address and port, bound for as long as the server runs */
	protected ServerSocket listener;

	protected final NodeManagerContextImpl context = new NodeManagerContextImpl();
	private File addressFile;
	private JMXConnectorServer connectorServer;
	private volatile JeusServerState state = JeusServerState.STARTING;
	private final CountDownLatch stopped = new CountDownLatch(1);
	private final AtomicBoolean goingDown = new AtomicBoolean();

	public static void main(String[] args) {
		new ServerBootstrapper().boot(args);
	}

	protected void boot(String[] args) {
		JMXMP_LOGGER.setLevel(Level.SEVERE);
		try {
			parseArguments(args);
			System.out.println("[JEUS-SERVER] JVM arguments: " + ManagementFactory.getRuntimeMXBean().getInputArguments());
			readServerConfig();
			readPassword();
			listener = new ServerSocket();
			listener.setReuseAddress(true);
			try {
				listener.bind(new InetSocketAddress(listenAddress, listenPort));
			} catch (IOException e) {
				throw new IOException("the listen address " + listenAddress + ":" + listenPort + " is in use", e);
			}
			startServices();
			startJMX();
			writeAddressFile();
			state = standby ? JeusServerState.STANDBY : JeusServerState.RUNNING;
			System.out.println("[JEUS-SERVER] " + (isAdminServer() ? "DAS " : "server ") + serverName + " of domain "
					+ domainName + " is " + state + ", JMX at " + readableAddress());
			System.out.println(VirtualTerminal.START_REPORT_PREFIX + " " + state.name() + " " + ProcessHandle.current().pid());
			System.out.flush();
		} catch (Throwable t) {
			System.err.println("[JEUS-SERVER] starting the server failed: " + t);
			t.printStackTrace();
			System.err.flush();
			System.exit(1);
		}

		try {
			stopped.await();
		} catch (InterruptedException ignore) {
		}
	}

	protected boolean isAdminServer() {
		return false;
	}

	/**
	 * -domain d -server s -u user [-standby] [-independent] [-bootNM] [-force] [-rolling] [-lcpid n]; an argument may
	 * also come as one string "-name value". Unknown options are skipped with their value.
	 */
	protected void parseArguments(String[] args) {
		List<String> tokens = new ArrayList<String>();
		for (String arg : args) {
			if (arg.startsWith("-") && arg.trim().indexOf(' ') > 0) {
				for (String token : arg.trim().split("\\s+")) {
					tokens.add(token);
				}
			} else {
				tokens.add(arg);
			}
		}

		for (int i = 0; i < tokens.size(); i++) {
			String option = tokens.get(i);
			String value = (i + 1 < tokens.size() && !tokens.get(i + 1).startsWith("-")) ? tokens.get(i + 1) : null;
			switch (option) {
				case "-domain":
					domainName = value;
					break;
				case "-server":
					serverName = value;
					break;
				case "-u":
					username = value;
					break;
				case "-lcpid":
					launcherPid = value;
					break;
				case "-standby":
					standby = true;
					continue;
				case "-independent":
					independent = true;
					continue;
				case "-bootNM":
					bootNM = true;
					continue;
				case "-force":
					force = true;
					continue;
				case "-rolling":
					rolling = true;
					continue;
				default:
					break;
			}
			if (value != null) {
				i++;
			}
		}

		if (domainName == null || serverName == null) {
			throw new IllegalArgumentException("-domain and -server are required");
		}
		jeusHome = JeusBootstrapProperties.JEUS_HOME;
		if (jeusHome == null) {
			throw new IllegalStateException("the system property jeus.home is not set");
		}
	}

	/**
	 * the listen address and port of this server in domain.xml
	 */
	protected void readServerConfig() throws Exception {
		JEUSDomainDescriptorFile descriptorFile = new JEUSDomainDescriptorFile(new ConfigFile(context.getConfigDirPath(domainName), true));
		Object descriptor = descriptorFile.getConfigDescriptor(null);
		if (!(descriptor instanceof DomainType)) {
			throw new IllegalStateException("domain.xml of " + domainName + " holds no domain");
		}
		DomainType domain = (DomainType) descriptor;
		ServerType server = null;
		if (domain.getServers() != null) {
			for (ServerType candidate : domain.getServers().getServer()) {
				if (serverName.equals(candidate.getName())) {
					server = candidate;
					break;
				}
			}
		}
		if (server == null) {
			throw new IllegalStateException("the server " + serverName + " is not in domain.xml of " + domainName);
		}
		listenAddress = server.getListenAddress() == null || server.getListenAddress().trim().isEmpty()
				? "localhost" : server.getListenAddress().trim();
		listenPort = server.getListenPort() == null ? DEFAULT_LISTEN_PORT : server.getListenPort();
	}

	/**
	 * the password from the password temp file written before the start ("user_password:<pw>" line)
	 */
	protected void readPassword() {
		String path = launcherPid != null
				? new DomainContext(jeusHome, domainName).getPasswordFilePath(serverName, launcherPid)
				: context.getPasswordFilePath(domainName, serverName);
		File file = new File(path);
		if (!file.exists()) {
			System.err.println("[JEUS-SERVER] no password file " + path);
			return;
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("user_password:")) {
					password = line.substring("user_password:".length());
				}
			}
		} catch (IOException e) {
			System.err.println("[JEUS-SERVER] reading the password file " + path + " failed: " + e);
		}
	}

	/**
	 * what the server serves on its listen port; the plain server serves nothing there and closes each connection
	 */
	protected void startServices() throws Exception {
		Thread acceptor = new Thread(() -> {
			while (!listener.isClosed()) {
				try {
					listener.accept().close();
				} catch (IOException ignore) {
				}
			}
		}, "JEUS-SERVER-LISTENER");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void startJMX() throws Exception {
		MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("JEUS:name=" + serverName + ",isTargetable=true,j2eeType=J2EEServer,JMXManager="
				+ serverName + ",J2EEDomain=" + domainName);
		mbeanServer.registerMBean(new StandardMBean(new J2EEServer(), J2EEServerMBean.class), name);

		Map<String, Object> env = new HashMap<String, Object>();
		env.put("jmx.remote.profiles", ClientProvider.PROFILE);
		env.put("jmx.remote.sasl.callback.handler", (CallbackHandler) this::login);
		connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(
				new JMXServiceURL("service:jmx:jmxmp://" + listenAddress + ":0"), env, mbeanServer);
		connectorServer.start();
	}

	/**
	 * the SASL login of a JMX client: the user this server was booted with gets its password, any other none
	 */
	private void login(Callback[] callbacks) throws UnsupportedCallbackException {
		String name = null;
		for (Callback callback : callbacks) {
			if (callback instanceof NameCallback) {
				name = ((NameCallback) callback).getDefaultName();
			} else if (callback instanceof PasswordCallback) {
				if (password != null && name != null && name.equals(username)) {
					((PasswordCallback) callback).setPassword(password.toCharArray());
				}
			} else if (callback instanceof AuthorizeCallback) {
				AuthorizeCallback authorize = (AuthorizeCallback) callback;
				authorize.setAuthorized(authorize.getAuthenticationID().equals(authorize.getAuthorizationID()));
			} else {
				throw new UnsupportedCallbackException(callback);
			}
		}
	}

	private String readableAddress() {
		JMXServiceURL url = connectorServer.getAddress();
		return listenAddress + ":" + url.getPort();
	}

	private void writeAddressFile() throws IOException {
		addressFile = context.getAddressFile(domainName, serverName);
		File parent = addressFile.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try (Writer writer = new FileWriter(addressFile)) {
			writer.write(readableAddress());
		}
	}

	/**
	 * stops the server: address file removed and listen port freed at once, exit 0 a moment later so that the JMX
	 * answer gets out
	 */
	private boolean shutdown(long timeout) {
		if (!goingDown.compareAndSet(false, true)) {
			return true;
		}
		state = JeusServerState.SHUTTING_DOWN;
		System.out.println("[JEUS-SERVER] " + serverName + " is going down (timeout " + timeout + ")");
		System.out.flush();
		if (addressFile != null && addressFile.exists()) {
			addressFile.delete();
		}
		try {
			listener.close();
		} catch (IOException ignore) {
		}
		Thread exit = new Thread(() -> {
			try {
				Thread.sleep(500L);
			} catch (InterruptedException ignore) {
			}
			try {
				connectorServer.stop();
			} catch (IOException ignore) {
			}
			state = JeusServerState.SHUTDOWN;
			System.out.println("[JEUS-SERVER] " + serverName + " is " + state);
			System.out.flush();
			stopped.countDown();
			System.exit(0);
		}, "JEUS-SERVER-DOWN");
		exit.start();
		return true;
	}

	private class J2EEServer implements J2EEServerMBean {
		public JeusServerState getCurrentStatus() {
			return state;
		}

		public boolean down(long timeout) {
			return shutdown(timeout);
		}
	}
}
