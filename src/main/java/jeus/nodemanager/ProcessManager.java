package jeus.nodemanager;

import java.io.File;
import java.io.IOException;

import jeus.nodemanager.exception.NodeManagerException;
import jeus.util.logging.JeusLogger;

/**
 * starts, monitors and stops one configured process (see {@link ProcessConfig})
 */
public abstract class ProcessManager {
	protected static final JeusLogger logger = JeusLogger.getLogger("jeus.nodemanager");

	protected final ProcessConfig config;

	protected ProcessManager(ProcessConfig config) {
		this.config = config;
	}

	public ProcessConfig getConfig() {
		return config;
	}

	public String getDomainName() {
		return config.getDomainName();
	}

	public String getProcessName() {
		return config.getProcessName();
	}

	/**
	 * starts watching the process in the background
	 *
	 * @param startIfDown start the process first when it is not running (boot time)
	 */
	public abstract void startMonitoring(boolean startIfDown);

	public abstract void startProcess() throws NodeManagerException;

	public abstract void stopProcess() throws NodeManagerException;

	/**
	 * runs the configured command, its output (and errors) appended to the given file
	 */
	protected Process launch(File outputFile) throws NodeManagerException {
		// An empty command is rejected before any file or directory is touched.
		if (config.getCommandArray().isEmpty()) {
			throw new NodeManagerException("No command for the process [" + getProcessName() + "]");
		}
		File dir = outputFile.getParentFile();
		if (dir != null) {
			// The result of mkdirs is ignored; an output directory that still cannot be used makes
			// start() throw IOException.
			dir.mkdirs();
		}
		ProcessBuilder builder = new ProcessBuilder(config.getCommandArray());
		// stderr is merged into stdout, so both land in the one file in the order written.
		builder.redirectErrorStream(true);
		builder.redirectOutput(ProcessBuilder.Redirect.appendTo(outputFile));
		try {
			Process process = builder.start();
			// Nothing is written to the child; closing its stdin gives it end of input at once.
			process.getOutputStream().close();
			return process;
		} catch (IOException e) {
			throw new NodeManagerException("Starting the process [" + getProcessName() + "] failed: " + config.getCommand(), e);
		}
	}
}
