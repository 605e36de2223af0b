package jeus.nodemanager;

import java.io.File;

import jeus.util.nodemanager.NodeManagerContext;
import jeus.util.properties.JeusBootstrapProperties;

/**
 * Where the node manager finds things under JEUS_HOME (JeusBootstrapProperties.JEUS_HOME, read at each call).
 * The per-server files live in the server's own directory, JEUS_HOME/domains/[domain]/servers/[server], which is
 * created when one of its files is asked for.
 */
public class NodeManagerContextImpl implements NodeManagerContext {
	public static final String LOCK_FILE_NAME = "server.lck";
	public static final String PID_FILE_NAME = "server.pid";
	public static final String STATE_FILE_NAME = "server.state";
	public static final String ADDRESS_FILE_NAME = "server.address";
	public static final String SERVER_PROPERTIES_FILE_NAME = "server.properties";
	public static final String PASSWORD_FILE_NAME = ".password.temp";

	public static final String NODEMANAGER_DIR_NAME = "nodemanager";
	public static final String CONFIG_FILE_NAME = "jeusnm.properties";
	public static final String DOMAINS_DIR_NAME = "domains";
	public static final String SERVERS_DIR_NAME = "servers";

	private static final String[] PATCH_DIR_NAMES = {"jext", "jlext", "jnext"};

	public NodeManagerContextImpl() {
	}

	public String getJeusHome() {
		return JeusBootstrapProperties.JEUS_HOME;
	}

	public String getNodeManagerHome() {
		return getJeusHome() + File.separator + NODEMANAGER_DIR_NAME;
	}

	public String getNodeManagerConfigFilePath() {
		return getNodeManagerHome() + File.separator + CONFIG_FILE_NAME;
	}

	public String getDomainsDir() {
		return getJeusHome() + File.separator + DOMAINS_DIR_NAME;
	}

	/** relative to a domain's directory */
	public String getServersDir() {
		return SERVERS_DIR_NAME;
	}

	public String getServerNameDir(String domainName, String serverName) {
		return getDomainsDir() + File.separator + domainName + File.separator + SERVERS_DIR_NAME + File.separator
				+ serverName;
	}

	public String getConfigDirPath(String domainName) {
		return getDomainsDir() + File.separator + domainName + File.separator + "config";
	}

	public String getConfigFilePath(String domainName) {
		return getConfigDirPath(domainName) + File.separator + "domain.xml";
	}

	public String getSecurityDirPath(String domainName) {
		return getConfigDirPath(domainName) + File.separator + "security";
	}

	public String getLibDirPath() {
		return getJeusHome() + File.separator + "lib";
	}

	public String[] getAllPatchDirPath() {
		String[] paths = new String[PATCH_DIR_NAMES.length];
		for (int i = 0; i < paths.length; i++) {
			paths[i] = getLibDirPath() + File.separator + PATCH_DIR_NAMES[i];
		}
		return paths;
	}

	/** jext, jlext or jnext after the prefix of the file name, or null */
	public String getPatchDirForFileName(String fileName) {
		if (fileName == null) {
			return null;
		}
		if (fileName.startsWith("jlext")) {
			return "jlext";
		}
		if (fileName.startsWith("jnext")) {
			return "jnext";
		}
		if (fileName.startsWith("jext")) {
			return "jext";
		}
		return null;
	}

	public String getBackupDirPath() {
		return getJeusHome() + File.separator + "backup";
	}

	public File getLockFile(String domainName, String serverName) {
		return serverFile(domainName, serverName, LOCK_FILE_NAME);
	}

	public File getPidFile(String domainName, String serverName) {
		return serverFile(domainName, serverName, PID_FILE_NAME);
	}

	public File getStateFile(String domainName, String serverName) {
		return serverFile(domainName, serverName, STATE_FILE_NAME);
	}

	public File getAddressFile(String domainName, String serverName) {
		return serverFile(domainName, serverName, ADDRESS_FILE_NAME);
	}

	public File getServerPropertiesFile(String domainName, String serverName) {
		return serverFile(domainName, serverName, SERVER_PROPERTIES_FILE_NAME);
	}

	public String getPasswordFilePath(String domainName, String serverName) {
		return serverFile(domainName, serverName, PASSWORD_FILE_NAME).getPath();
	}

	private File serverFile(String domainName, String serverName, String fileName) {
		File serverDir = new File(getServerNameDir(domainName, serverName));
		// a request without a server name (rolling patch, backup) asks too: make no directory for it
		if (domainName != null && serverName != null && !serverDir.isDirectory()) {
			serverDir.mkdirs();
		}
		return new File(serverDir, fileName);
	}
}
