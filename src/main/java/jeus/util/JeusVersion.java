package jeus.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The JEUS version, from the resource jeus/util/version.properties (key "version").
 */
public final class JeusVersion {
	private static final String RESOURCE = "version.properties";
	private static volatile String version;

	private JeusVersion() {
	}

	public static String getVersion() {
		String v = version;
		if (v == null) {
			v = load();
			version = v;
		}
		return v;
	}

	private static String load() {
		try (InputStream in = JeusVersion.class.getResourceAsStream(RESOURCE)) {
			if (in == null) {
				throw new IllegalStateException("The resource jeus/util/" + RESOURCE + " is missing from the classpath.");
			}
			Properties properties = new Properties();
			properties.load(in);
			String v = properties.getProperty("version");
			if (v == null || v.trim().isEmpty()) {
				throw new IllegalStateException("jeus/util/" + RESOURCE + " has no version.");
			}
			return v.trim();
		} catch (IOException e) {
			throw new IllegalStateException("Reading jeus/util/" + RESOURCE + " failed.", e);
		}
	}
}
