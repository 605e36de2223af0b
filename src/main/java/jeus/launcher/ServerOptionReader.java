package jeus.launcher;

import java.util.List;

/**
 * What {@link ServerProcessCommandBuilder} reads about the server it builds a command for.
 */
public interface ServerOptionReader {

	String getServerName();

	boolean isProductionMode();

	/**
	 * @return the server's JVM options; a mutable list that the builder may change
	 */
	List<String> getJvmOptionList();

	/**
	 * @return class path appended to the bootstrap class path, or null
	 */
	String getBootClassloaderAppendClassPath();

	/**
	 * @return class path appended to the JEUS class loader, or null
	 */
	String getJeusClassloaderAppendClassPath();

	/**
	 * @return directories appended to the JEUS class loader, or null
	 */
	String getJeusClassloaderAppendDirs();

	/**
	 * @return JVM options of a profiler, or null
	 */
	String getProfileClassOptionName();

	/**
	 * @return the log home of the server, or null when not configured
	 */
	String getServerLogHome();

	/**
	 * @return the log home of the domain, or null when not configured
	 */
	String getDomainLogHome();

	/**
	 * @return the log directory used when neither the server nor the domain configures one
	 */
	String getDefaultLogHome();
}
