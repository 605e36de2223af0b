package jeus.nodemanager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jeus.util.logging.JeusLogger;

import static jeus.util.message.JeusMessage_NodeManager.*;

/**
 * runs the standby node manager: the same command as this node manager (java, this JVM's arguments, class path,
 * main class, arguments) with -standby added. Its output goes to NODEMANAGER_HOME/nodemanager_standby.out once
 * {@link #redirectOutput()} is called; {@link #down()} ends it.
 */
public class NodeManagerStandbyRunner {
	public static final String OUTPUT_FILE_NAME = "nodemanager_standby.out";
	/** how long the standby may take to end on its own after TERMINATE */
	private static final long END_WAIT = 2000L;
	private static final long DESTROY_WAIT = 5000L;

	private final String[] args;
	private final boolean isStandby;
	private final JeusLogger logger;
	private Process process;
	private Thread outputCopier;

	public NodeManagerStandbyRunner(String[] args, boolean isStandby, JeusLogger logger) {
		this.args = args == null ? new String[0] : args.clone();
		this.isStandby = isStandby;
		this.logger = logger;
	}

	/**
	 * the command of the standby node manager
	 */
	public List<String> buildCommand() {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			// a debugger agent would clash on its port
			if (!argument.startsWith("-agentlib:jdwp") && !argument.startsWith("-Xrunjdwp")) {
				command.add(argument);
			}
		}
		command.add("-classpath");
		command.add(System.getProperty("java.class.path"));
		command.add(JeusNodeManager.class.getName());
		boolean hasStandby = false;
		for (String arg : args) {
			command.add(arg);
			if (arg.equals("-standby")) {
				hasStandby = true;
			}
		}
		if (!hasStandby) {
			command.add("-standby");
		}
		return command;
	}

	public synchronized void startProcess() throws IOException {
		List<String> command = buildCommand();
		if (logger.isLoggable(_203_LEVEL)) {
			logger.log(_203_LEVEL, _203);
		}
		if (logger.isLoggable(_204_LEVEL)) {
			logger.log(_204_LEVEL, _204, String.join(" ", command));
		}
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.redirectErrorStream(true);
		try {
			process = builder.start();
			process.getOutputStream().close();
		} catch (IOException e) {
			if (logger.isLoggable(_205_LEVEL)) {
				logger.log(_205_LEVEL, _205, e);
			}
			throw e;
		}
	}

	/**
	 * from now on copies the standby's output (what it wrote so far included) to
	 * NODEMANAGER_HOME/nodemanager_standby.out
	 */
	public synchronized void redirectOutput() {
		if (process == null || outputCopier != null) {
			return;
		}
		final File outputFile = new File(JeusNodeManager.getContext().getNodeManagerHome(), OUTPUT_FILE_NAME);
		final InputStream in = process.getInputStream();
		outputCopier = new Thread(() -> {
			try (OutputStream out = new FileOutputStream(outputFile, true)) {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) >= 0) {
					out.write(buffer, 0, n);
					out.flush();
				}
			} catch (IOException e) {
				// the standby ended or the file cannot be written
			}
		}, "NodeManagerStandbyOutput");
		outputCopier.setDaemon(true);
		outputCopier.start();
	}

	/**
	 * ends the standby node manager (it normally ends on its own after TERMINATE)
	 */
	public synchronized void down() {
		if (process == null) {
			return;
		}
		try {
			if (!process.waitFor(END_WAIT, TimeUnit.MILLISECONDS)) {
				process.destroy();
				if (!process.waitFor(DESTROY_WAIT, TimeUnit.MILLISECONDS)) {
					process.destroyForcibly();
				}
			}
		} catch (InterruptedException e) {
			if (logger.isLoggable(_217_LEVEL)) {
				logger.log(_217_LEVEL, _217, e);
			}
			process.destroyForcibly();
		}
	}

	public boolean isStandby() {
		return isStandby;
	}
}
