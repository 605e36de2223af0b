package jeus.ejb;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader of the EJB engine container (remote interfaces and stubs), a child of the server's root loader.
 */
public class JeusRemoteClassLoader extends URLClassLoader {
	static {
		ClassLoader.registerAsParallelCapable();
	}

	public JeusRemoteClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	/** @return the file paths of this loader's URLs joined with the path separator; "" when it has none */
	public String getClassPath() {
		StringBuilder classPath = new StringBuilder();
		for (URL url : getURLs()) {
			if (classPath.length() > 0) {
				classPath.append(File.pathSeparator);
			}
			classPath.append(toPath(url));
		}
		return classPath.toString();
	}

	private static String toPath(URL url) {
		try {
			return new File(url.toURI()).getPath();
		} catch (URISyntaxException | IllegalArgumentException e) {
			return url.getPath();
		}
	}
}
