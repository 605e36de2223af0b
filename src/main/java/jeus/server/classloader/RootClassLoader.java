package jeus.server.classloader;

import java.net.URL;
import java.net.URLClassLoader;

import jeus.ejb.JeusRemoteClassLoader;

/**
 * The class loader of a server's JEUS classes. It remembers the URLs it was created with, takes more class
 * paths later (the domain's application libraries), and has the EJB engine container's loader as a child.
 */
public class RootClassLoader extends URLClassLoader {
	static {
		ClassLoader.registerAsParallelCapable();
	}

	private final URL[] originalURLs;
	private final JeusRemoteClassLoader engineContainerClassLoader;

	public RootClassLoader(URL[] urls, ClassLoader parent) {
		this(urls, new URL[0], parent);
	}

	/**
	 * @param engineContainerURLs the class path of the EJB engine container's loader
	 */
	public RootClassLoader(URL[] urls, URL[] engineContainerURLs, ClassLoader parent) {
		super(urls, parent);
		this.originalURLs = urls.clone();
		this.engineContainerClassLoader = new JeusRemoteClassLoader(engineContainerURLs, this);
	}

	/** @return the URLs this loader was created with (not those added later) */
	public URL[] getOriginalURLs() {
		return originalURLs.clone();
	}

	/** Adds the URLs, in order, to the class path searched after the present one. */
	public void addClassPath(URL[] urls) {
		for (URL url : urls) {
			addURL(url);
		}
	}

	public ClassLoader getEngineContainerClassLoader() {
		return engineContainerClassLoader;
	}
}
