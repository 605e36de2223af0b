package jeus.util;

import java.util.Locale;

/**
 * The operating system this JVM runs on (from os.name).
 */
public final class OS {
	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

	private OS() {
	}

	public static boolean isWindows() {
		return OS_NAME.startsWith("windows");
	}

	public static boolean isAIX() {
		return OS_NAME.startsWith("aix");
	}
}
