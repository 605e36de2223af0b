package jeus.util;

import java.io.File;

import jeus.util.properties.JeusBootstrapProperties;

/**
 * Paths of this runtime under JEUS_HOME, fixed when the class is first used.
 */
public final class RuntimeContext {
	/** JEUS_HOME/domains (null when JEUS_HOME is not set) */
	public static String domainsDirPath = JeusBootstrapProperties.JEUS_HOME == null ? null
			: JeusBootstrapProperties.JEUS_HOME + File.separator + "domains";

	private RuntimeContext() {
	}
}
