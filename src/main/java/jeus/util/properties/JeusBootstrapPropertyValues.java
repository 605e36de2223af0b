package jeus.util.properties;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

public class JeusBootstrapPropertyValues {
	/** the charset of the small text files JEUS writes and reads back (pid and state files) */
	public static String FILE_ENCODING = Charset.defaultCharset().name();

	/**
	 * @param path a file path; one that ends with a separator, or names an existing directory, gives a directory
	 *            URL (ending with "/"), as URLClassLoader needs
	 */
	public static URL makeUrlFromPath(String path) throws MalformedURLException {
		String url = new File(path).getAbsoluteFile().toURI().toString();
		if ((path.endsWith(File.separator) || path.endsWith("/")) && !url.endsWith("/")) {
			url += "/";
		}
		return new URL(url);
	}

	/** @return the system property as a boolean ("true" in any case), or defaultValue when it is not set */
	public static boolean getBooleanSystemProperty(String key, boolean defaultValue) {
		String value = System.getProperty(key);
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		return Boolean.parseBoolean(value.trim());
	}
}
