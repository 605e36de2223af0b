package jeus.util.file;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A configuration directory (such as domains/&lt;domain&gt;/config) and the files in it.
 */
public class ConfigFile {

	private final File configDir;
	private final boolean mustExist;

	/**
	 * @param configDirPath the configuration directory
	 * @param mustExist whether {@link #getFile(String)} refuses a file that does not exist
	 */
	public ConfigFile(String configDirPath, boolean mustExist) {
		this.configDir = new File(configDirPath);
		this.mustExist = mustExist;
	}

	public String getConfigDirPath() {
		return configDir.getPath();
	}

	/**
	 * @param name a path relative to the configuration directory
	 * @return the file
	 * @throws FileNotFoundException when the file must exist and does not
	 */
	public File getFile(String name) throws FileNotFoundException {
		File file = new File(configDir, name);
		if (mustExist && !file.isFile()) {
			throw new FileNotFoundException(file.getAbsolutePath());
		}
		return file;
	}
}
