package jeus.server.classloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jeus.util.properties.JeusBootstrapProperties;

/** RootClassLoaderHelper. */
class RootClassLoaderHelperTest {

	@TempDir
	Path home;

	private final String savedHome = JeusBootstrapProperties.JEUS_HOME;

	@AfterEach
	void restore() throws Exception {
		JeusBootstrapProperties.JEUS_HOME = savedHome;
		RootClassLoaderHelper.inServer = false;
		RootClassLoaderHelper.loader = RootClassLoaderHelper.class.getClassLoader();
		resetCachedClassPaths();
	}

	/** getRootClassPaths keeps its first answer; each case here starts without it. */
	private static void resetCachedClassPaths() throws Exception {
		Field f = RootClassLoaderHelper.class.getDeclaredField("classpaths");
		f.setAccessible(true);
		f.set(null, null);
	}

	@Test
	void domainApplicationLibsAreListedAndLoadable() throws Exception {
		JeusBootstrapProperties.JEUS_HOME = home.toString();
		Path app = home.resolve("domains/domain1/lib/application");
		Path deep = Files.createDirectories(app.resolve("sub/deep"));
		Path src = Files.createDirectories(home.resolve("src/demo"));
		Files.writeString(src.resolve("Hello.java"), "package demo; public class Hello {}");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, src.resolve("Hello.java").toString()));
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(deep.resolve("hello.jar")))) {
			jar.putNextEntry(new JarEntry("demo/Hello.class"));
			jar.write(Files.readAllBytes(src.resolve("Hello.class")));
		}
		Files.createFile(app.resolve("a.zip"));
		Files.createFile(app.resolve("sub/b.jar"));
		Files.createFile(app.resolve("notes.txt"));

		List<URL> urls = RootClassLoaderHelper.getAppLibPaths("domain1");
		assertEquals(app.toFile().toURI().toURL(), urls.get(0));
		assertEquals(List.of("a.zip", "b.jar", "hello.jar"),
				urls.subList(1, urls.size()).stream().map(u -> new File(u.getPath()).getName()).sorted().toList());
		assertEquals(1, RootClassLoaderHelper.getAppLibPaths("nodomain").size());

		try (RootClassLoader root = new RootClassLoader(new URL[0], getClass().getClassLoader())) {
			assertThrows(ClassNotFoundException.class, () -> root.loadClass("demo.Hello"));
			RootClassLoaderHelper.addDomainApplicationLibsToRootCL("domain1", root);
			assertEquals(root, root.loadClass("demo.Hello").getClassLoader());
		}
	}

	@Test
	void rootClassPathsOutsideAndInsideAServer() throws Exception {
		resetCachedClassPaths();
		assertEquals(System.getProperty("java.class.path"), RootClassLoaderHelper.getRootClassPaths());

		resetCachedClassPaths();
		File jar = new File("/opt/jeus/lib/system/bootstrap.jar");
		File dir = new File("/opt/jeus/lib/x");
		File ejb = new File("/opt/jeus/lib/ejb");
		try (RootClassLoader root = new RootClassLoader(new URL[] { jar.toURI().toURL(), dir.toURI().toURL() },
				new URL[] { ejb.toURI().toURL() }, null)) {
			root.addClassPath(new URL[] { new File("/added.jar").toURI().toURL() });
			RootClassLoaderHelper.inServer = true;
			RootClassLoaderHelper.loader = root;
			assertEquals(String.join(File.pathSeparator, jar.getPath(), dir.getPath(), ejb.getPath()),
					RootClassLoaderHelper.getRootClassPaths());
		}
	}
}
