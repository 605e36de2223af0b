package jeus.util.server;

import java.io.File;

import jeus.nodemanager.NodeManagerContextImpl;

/**
 * Where a domain's files are under JEUS_HOME.
 */
public class DomainContext {
	private static final String fs = File.separator;
	private static final String[] PATCH_DIR_NAMES = {"jext", "jlext", "jnext"};

	private final String jeusHome;
	private final String name;

	public DomainContext(String jeusHome, String domainName) {
		this.jeusHome = jeusHome;
		this.name = domainName;
	}

	public String getName() {
		return name;
	}

	public String getJeusHome() {
		return jeusHome;
	}

	/** JEUS_HOME/domains/[domain] */
	public String getDomainHome() {
		return jeusHome + fs + "domains" + fs + name;
	}

	/** JEUS_HOME/domains/[domain]/config */
	public String getConfigDirPath() {
		return getDomainHome() + fs + "config";
	}

	/** JEUS_HOME/lib */
	public String getLibDirPath() {
		return jeusHome + fs + "lib";
	}

	/** JEUS_HOME/lib/jext, lib/jlext and lib/jnext */
	public String[] getAllPatchLibDirPath() {
		String[] paths = new String[PATCH_DIR_NAMES.length];
		for (int i = 0; i < paths.length; i++) {
			paths[i] = getLibDirPath() + fs + PATCH_DIR_NAMES[i];
		}
		return paths;
	}

	/**
	 * @return the full path of the patch directory for a patch file, chosen by the name's prefix
	 *         (JEUS_HOME/lib/jlext, lib/jnext or lib/jext), or null when the name fits none
	 */
	public String getPatchDirForFileName(String fileName) {
		if (fileName == null) {
			return null;
		}
		for (String dirName : new String[] {"jlext", "jnext", "jext"}) {
			if (fileName.startsWith(dirName)) {
				return getLibDirPath() + fs + dirName;
			}
		}
		return null;
	}

	/** the directory of the server's own files: JEUS_HOME/domains/[domain]/servers/[server] */
	public String getServerDirPath(String serverName) {
		return getDomainHome() + fs + NodeManagerContextImpl.SERVERS_DIR_NAME + fs + serverName;
	}

	/** the password temp file that a launcher or node manager writes before the server starts */
	public String getPasswordFilePath(String serverName) {
		return getServerDirPath(serverName) + fs + NodeManagerContextImpl.PASSWORD_FILE_NAME;
	}

	/** the password temp file named after the launcher's pid: .password.[lcpid].temp */
	public String getPasswordFilePath(String serverName, String launcherPid) {
		return getServerDirPath(serverName) + fs + ".password." + launcherPid + ".temp";
	}

	@Override
	public String toString() {
		return "DomainContext[" + name + " in " + jeusHome + "]";
	}
}
