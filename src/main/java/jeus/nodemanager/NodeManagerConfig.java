package jeus.nodemanager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import jeus.nodemanager.RQS.RQSConfig;

/**
 * The node manager's settings, kept in JEUS_HOME/nodemanager/jeusnm.properties. init() sets the defaults,
 * loadConfigfile(path) reads the file over them, saveConfigFile() writes the current values back to that path.
 * The key store password in the file is the one NMEncryptionUtil encrypted (SSLListener decrypts it).
 */
public class NodeManagerConfig {
	public static final String HOST = "NodeManager.Host";
	public static final String PORT = "NodeManager.Port";
	public static final String USE_SSL = "NodeManager.UseSSL";
	public static final String USE_NODE_MANAGER = "NodeManager.UseNodeManager";
	public static final String LOG_FILE = "NodeManager.LogFile";
	public static final String STANDBY_PORT = "NodeManager.StandbyPort";
	public static final String SERVER_AUTO_RESTART = "NodeManager.ServerAutoRestart";
	public static final String SERVER_RETRY_RESTART = "NodeManager.ServerRetryRestart";
	public static final String SERVER_RESTART_TRY_COUNT = "NodeManager.ServerRestartTryCount";
	public static final String SERVER_RESTART_DURATION_TIME = "NodeManager.ServerRestartDurationTime";
	public static final String SERVER_MONITORING_PERIOD = "NodeManager.ServerMonitoringPeriod";
	public static final String KEYSTORE = "NodeManager.SSL.KeyStore";
	public static final String KEYSTORE_PASSWORD = "NodeManager.SSL.KeyStorePassword";
	public static final String KEYSTORE_TYPE = "NodeManager.SSL.KeyStoreType";
	public static final String TRUSTSTORE = "NodeManager.SSL.TrustStore";
	public static final String TRUSTSTORE_PASSWORD = "NodeManager.SSL.TrustStorePassword";

	public static final String DEFAULT_HOST = "localhost";
	public static final int DEFAULT_PORT = 7730;
	public static final int DEFAULT_SERVER_RESTART_TRY_COUNT = 3;
	public static final long DEFAULT_SERVER_RESTART_DURATION_TIME = 3600000L;
	public static final long DEFAULT_SERVER_MONITORING_PERIOD = 5000L;

	private static final String CONFIG_FILE_NOT_EXIST = "Config file doesn't exist.";

	private static final NodeManagerConfig instance = new NodeManagerConfig();

	private String configFilePath;

	/** everything read from the file, the keys of other parts (RQS processes) included */
	private Properties properties = new Properties();

	private String host;
	private int port;
	private boolean useSSL;
	private boolean useNodeManager;
	private String logFileName;
	private Integer standbyPort;
	private boolean serverAutoRestart;
	private boolean serverRetryRestart;
	private int serverRestartTryCount;
	private long serverRestartDurationTime;
	private long serverMonitoringPeriod;
	private String keyStorePath;
	private String keyStorePassword;
	private String keyStoreType;
	private String trustStorePath;
	private String trustStorePassword;

	private NodeManagerConfig() {
		init();
	}

	public static NodeManagerConfig getInstance() {
		return instance;
	}

	/**
	 * Sets every value to its default.
	 */
	public synchronized void init() {
		NodeManagerContextImpl context = new NodeManagerContextImpl();
		configFilePath = null;
		properties = new Properties();
		host = DEFAULT_HOST;
		port = DEFAULT_PORT;
		useSSL = false;
		useNodeManager = true;
		logFileName = context.getNodeManagerHome() + File.separator + "logs" + File.separator + "JeusNodeManager.log";
		standbyPort = null;
		serverAutoRestart = true;
		serverRetryRestart = false;
		serverRestartTryCount = DEFAULT_SERVER_RESTART_TRY_COUNT;
		serverRestartDurationTime = DEFAULT_SERVER_RESTART_DURATION_TIME;
		serverMonitoringPeriod = DEFAULT_SERVER_MONITORING_PERIOD;
		keyStorePath = context.getNodeManagerHome() + File.separator + "keystore";
		keyStorePassword = null;
		keyStoreType = KeyStore.getDefaultType();
		trustStorePath = null;
		trustStorePassword = null;
	}

	/**
	 * Reads the file over the current values. The path is kept for saveConfigFile(), also when the file is missing.
	 *
	 * @throws IOException "Config file doesn't exist." when the file is missing; otherwise when it cannot be read
	 *                     or holds a bad value (the cause tells which)
	 */
	public synchronized void loadConfigfile(String path) throws IOException {
		configFilePath = path;
		File file = new File(path);
		if (!file.isFile()) {
			throw new IOException(CONFIG_FILE_NOT_EXIST);
		}

		Properties read = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			read.load(in);
		}

		try {
			host = string(read, HOST, host);
			port = (int) number(read, PORT, port, 0, 65535);
			useSSL = bool(read, USE_SSL, useSSL);
			useNodeManager = bool(read, USE_NODE_MANAGER, useNodeManager);
			logFileName = path(read, LOG_FILE, logFileName);
			String standby = string(read, STANDBY_PORT, null);
			standbyPort = standby == null ? null : (int) number(read, STANDBY_PORT, 0, 0, 65535);
			serverAutoRestart = bool(read, SERVER_AUTO_RESTART, serverAutoRestart);
			serverRetryRestart = bool(read, SERVER_RETRY_RESTART, serverRetryRestart);
			serverRestartTryCount = (int) number(read, SERVER_RESTART_TRY_COUNT, serverRestartTryCount, 0,
					Integer.MAX_VALUE);
			serverRestartDurationTime = number(read, SERVER_RESTART_DURATION_TIME, serverRestartDurationTime, 0,
					Long.MAX_VALUE);
			serverMonitoringPeriod = number(read, SERVER_MONITORING_PERIOD, serverMonitoringPeriod, 1, Long.MAX_VALUE);
			keyStorePath = path(read, KEYSTORE, keyStorePath);
			keyStorePassword = string(read, KEYSTORE_PASSWORD, keyStorePassword);
			keyStoreType = string(read, KEYSTORE_TYPE, keyStoreType);
			trustStorePath = path(read, TRUSTSTORE, trustStorePath);
			trustStorePassword = string(read, TRUSTSTORE_PASSWORD, trustStorePassword);
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid value in " + path + ": " + e.getMessage(), e);
		}
		properties = read;
	}

	/**
	 * Writes the current values to the config file path (creating its directory). Keys of other parts that were
	 * read from the file are written back after them.
	 */
	public synchronized void saveConfigFile() throws IOException {
		String path = configFilePath != null ? configFilePath : new NodeManagerContextImpl().getNodeManagerConfigFilePath();
		File file = new File(path);
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Unable to create the directory " + dir);
		}

		Map<String, String> values = new LinkedHashMap<>();
		values.put(HOST, host);
		values.put(PORT, String.valueOf(port));
		values.put(USE_SSL, String.valueOf(useSSL));
		values.put(USE_NODE_MANAGER, String.valueOf(useNodeManager));
		values.put(LOG_FILE, logFileName);
		values.put(STANDBY_PORT, standbyPort == null ? null : String.valueOf(standbyPort));
		values.put(SERVER_AUTO_RESTART, String.valueOf(serverAutoRestart));
		values.put(SERVER_RETRY_RESTART, String.valueOf(serverRetryRestart));
		values.put(SERVER_RESTART_TRY_COUNT, String.valueOf(serverRestartTryCount));
		values.put(SERVER_RESTART_DURATION_TIME, String.valueOf(serverRestartDurationTime));
		values.put(SERVER_MONITORING_PERIOD, String.valueOf(serverMonitoringPeriod));
		values.put(KEYSTORE, keyStorePath);
		values.put(KEYSTORE_PASSWORD, keyStorePassword);
		values.put(KEYSTORE_TYPE, keyStoreType);
		values.put(TRUSTSTORE, trustStorePath);
		values.put(TRUSTSTORE_PASSWORD, trustStorePassword);

		try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.ISO_8859_1))) {
			out.write("# JEUS node manager configuration" + System.lineSeparator());
			out.write("# " + new Date() + System.lineSeparator());
			out.write("# Times are in milliseconds. NodeManager.StandbyPort set: a standby node manager is run."
					+ System.lineSeparator());
			out.write("# NodeManager.SSL.KeyStorePassword: the password encrypted by the node manager's key."
					+ System.lineSeparator());
			for (Map.Entry<String, String> entry : values.entrySet()) {
				if (entry.getValue() == null) {
					out.write("#" + entry.getKey() + "=" + System.lineSeparator());
				} else {
					out.write(entry.getKey() + "=" + escape(entry.getValue()) + System.lineSeparator());
				}
			}
			for (String key : new TreeSet<>(properties.stringPropertyNames())) {
				if (!values.containsKey(key)) {
					out.write(escapeKey(key) + "="
							+ escape(properties.getProperty(key)) + System.lineSeparator());
				}
			}
		}
	}

	public String getConfigFilePath() {
		return configFilePath;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public boolean isUseSSLListener() {
		return useSSL;
	}

	public boolean isUseNodeManager() {
		return useNodeManager;
	}

	public String getLogFileName() {
		return logFileName;
	}

	/** null when no standby node manager is configured */
	public Integer getStandbyPort() {
		return standbyPort;
	}

	public boolean isServerAutoRestart() {
		return serverAutoRestart;
	}

	public boolean isServerRetryRestart() {
		return serverRetryRestart;
	}

	public int getServerRestartTryCount() {
		return serverRestartTryCount;
	}

	/** ms */
	public long getServerRestartDurationTime() {
		return serverRestartDurationTime;
	}

	/** ms */
	public long getServerMonitoringPeriod() {
		return serverMonitoringPeriod;
	}

	public String getKeyStorePath() {
		return keyStorePath;
	}

	/** as written in the file: encrypted with NMEncryptionUtil */
	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public String getKeyStoreType() {
		return keyStoreType;
	}

	/** null: the JDK's default trust store */
	public String getTrustStorePath() {
		return trustStorePath;
	}

	/** as written in the file: encrypted with NMEncryptionUtil */
	public String getTrustStorePassword() {
		return trustStorePassword;
	}

	/** the processes (RQS) the node manager starts and monitors, as configured in the file */
	public synchronized List<ProcessConfig> getProcessList() {
		return new ArrayList<ProcessConfig>(RQSConfig.readAll(properties));
	}

	private static String string(Properties props, String key, String defaultValue) {
		String value = props.getProperty(key);
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		return value.trim();
	}

	/** a relative path is taken from the node manager home */
	private static String path(Properties props, String key, String defaultValue) {
		String value = string(props, key, null);
		if (value == null) {
			return defaultValue;
		}
		File file = new File(value);
		if (!file.isAbsolute()) {
			file = new File(new NodeManagerContextImpl().getNodeManagerHome(), value);
		}
		return file.getPath();
	}

	private static boolean bool(Properties props, String key, boolean defaultValue) {
		String value = string(props, key, null);
		if (value == null) {
			return defaultValue;
		}
		if (value.equalsIgnoreCase("true")) {
			return true;
		}
		if (value.equalsIgnoreCase("false")) {
			return false;
		}
		throw new IllegalArgumentException(key + "=" + value + " (true or false expected)");
	}

	private static long number(Properties props, String key, long defaultValue, long min, long max) {
		String value = string(props, key, null);
		if (value == null) {
			return defaultValue;
		}
		long result;
		try {
			result = Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(key + "=" + value + " (a number expected)", e);
		}
		if (result < min || result > max) {
			throw new IllegalArgumentException(key + "=" + value + " (out of range " + min + ".." + max + ")");
		}
		return result;
	}

	private static String escapeKey(String key) {
		return escape(key, true);
	}

	private static String escape(String value) {
		return escape(value, false);
	}

	/** the escapes of the properties format */
	private static String escape(String text, boolean isKey) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\') {
				builder.append("\\\\");
			} else if (c == '\n') {
				builder.append("\\n");
			} else if (c == '\r') {
				builder.append("\\r");
			} else if (c == '\t') {
				builder.append("\\t");
			} else if (c == ' ' && (isKey || i == 0)) {
				builder.append("\\ ");
			} else if ((c == '=' || c == ':') && isKey || (c == '#' || c == '!') && isKey && i == 0) {
				builder.append('\\').append(c);
			} else if (c < 0x20 || c > 0xff) {
				builder.append(String.format("\\u%04x", (int) c));
			} else {
				builder.append(c);
			}
		}
		return builder.toString();
	}
}
