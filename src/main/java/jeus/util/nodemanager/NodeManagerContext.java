package jeus.util.nodemanager;

import java.io.File;

/**
 * Where the node manager finds things under JEUS_HOME.
 */
public interface NodeManagerContext {
	String getJeusHome();

	String getNodeManagerHome();

	String getLibDirPath();

	/** the patch directories: lib/jext, lib/jlext, lib/jnext */
	String[] getAllPatchDirPath();

	/** @return the patch sub-directory name (jext, jlext, jnext) for the file name, or null */
	String getPatchDirForFileName(String fileName);

	String getServerNameDir(String domainName, String serverName);

	String getConfigDirPath(String domainName);

	/** the domain.xml path */
	String getConfigFilePath(String domainName);

	String getSecurityDirPath(String domainName);

	File getLockFile(String domainName, String serverName);

	File getPidFile(String domainName, String serverName);

	File getStateFile(String domainName, String serverName);

	File getAddressFile(String domainName, String serverName);

	File getServerPropertiesFile(String domainName, String serverName);

	String getPasswordFilePath(String domainName, String serverName);
}
