/*
 * Assembles the argument list used to start a JEUS server JVM as a child process. build clears
 * cmds and fills it in a fixed order: the java executable, JVM options and mode flags, boot
 * classpath and module flags, a classpath with jbext patch jars placed before bootstrap.jar,
 * system properties, an optional JVM log option and profile options, and finally the bootstrapper
 * main class. Before the classpath is built, checkBootstrapPatch prints the installed patches and
 * can abort the build when two patch jars contain the same class. The query helpers
 * (containStartWith, containEquals, getStartWithPrefix) only see arguments added so far, so their
 * answers depend on the order of steps in build.
 */
package jeus.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import jeus.util.QuotedStringTokenizer;
import jeus.util.StringUtil;
import jeus.util.logging.FileRotator;
import jeus.util.logging.properties.JeusLoggerProperties;
import jeus.util.message.JeusMessageBundles;
import jeus.util.properties.JeusBootstrapProperties;
import jeus.util.properties.JeusPropertyValues;
import jeus.util.properties.JeusServerProperties;
import jeus.util.security.encrypt.EncryptionUtil;

public class ServerProcessCommandBuilder {

	private static final String fs = File.separator;
	private static final String clsp = File.pathSeparator;
	
	private final String domainName;
	private final boolean isAdminServer;

	/**
	 * Holds the command tokens in launch order; build clears it first, so an instance can be built
	 * again, but the list is not synchronized.
	 */
	private List<String> cmds = new ArrayList<String>(50);

	private boolean isNativeThread = false;
	private boolean isServerJVM = true;
	private boolean isOldJVM = false;
	private boolean isNTService = false;
	
	/**
	 * Name prefixes of launcher system properties that are copied into the server command; built
	 * from the comma-separated REPLICATE_SYSTEM_PROPERTIES setting, with { "jeus." } passed as the
	 * default array.
	 */
	static final String[] REPLICATE_PROPERTY_PREFIXS = StringUtil.makeArrayFromCommaString(JeusServerProperties.REPLICATE_SYSTEM_PROPERTIES,new String[] { "jeus." });

	private static final int APROXIMATE_THREAD_DUMP = 20*1024;
	private static final String LOG_FILE_PREFIX = "-XX:LogFile=";
	private static final String GC_LOG_FILE_PREFIX = "-Xloggc:";
	/**
	 * Passed through addAll, so the tokenizer splits it into three separate JVM arguments, the
	 * last being -XX:LogFile= followed by the path.
	 */
	private static final String THREAD_DUMP_ON_FILE_PREFIX = "-XX:+UnlockDiagnosticVMOptions -XX:+LogVMOutput -XX:LogFile=";
	/**
	 * Produces a 14-digit year-to-second stamp that JVM_VENDOR appends to GC log file names.
	 */
	private static final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * JVM_VERSION "old" sets isOldJVM so that neither -server nor -client is added; "hotspot"
	 * gives -server, and any other value gives -client.
	 */
	public ServerProcessCommandBuilder(final String domainName, boolean isAdminServer) {
		this.domainName = domainName;
		this.isAdminServer = isAdminServer;

		String jvmType = JeusServerProperties.JVM_VERSION;
		if(jvmType.equals("old")) {
			isOldJVM = true;
		}else {
			isServerJVM = jvmType.equals("hotspot");
		}
		isNativeThread = JeusServerProperties.JVM_NATIVE;
		isNTService = JeusServerProperties.JVM_NT_SERVICE;
	}

	public ServerProcessCommandBuilder build(final ServerOptionReader optionReader, final boolean isNodeManager) throws IOException {
		return this.build(optionReader, isNodeManager, JeusBootstrapProperties.JEUS_HOME);
	}
	
	/**
	 * Any IOException is rethrown wrapped in a new IOException, and any other Throwable becomes a
	 * RuntimeException with a bundled launcher message; returns this so callers can chain
	 * getCommandArray.
	 */
	public ServerProcessCommandBuilder build(final ServerOptionReader optionReader, final boolean isNodeManager, final String jeusHome) throws IOException {
		try {
			// The JAVA_HOME environment variable wins; otherwise the java.home of the JVM running
			// this builder is used.
			final String javaHome = System.getenv("JAVA_HOME") != null ? System.getenv("JAVA_HOME") : System.getProperty("java.home"); 
			final String serverName = optionReader.getServerName();
			final String libSystemDir = jeusHome + fs + "lib" + fs + "system";
			
			cmds.clear();

			//JVM 수행 명령
			add(javaHome + fs + "bin" + fs + "java");
			// A bare -D property named after the server, with no value, placed right after the
			// executable.
			add("-D"+ serverName);

			boolean production = optionReader.isProductionMode();
			boolean agentConfig = JeusLauncherProperties.USE_HOT_SWAP_AGENT;
			// The hot-swap agent is attached only outside production mode and only when the
			// launcher property enables it.
			if (!production && agentConfig) {
				add("-javaagent:" + libSystemDir + fs + "jeus-hotswap.jar");
			}
			List<String> jvmOptionList = optionReader.getJvmOptionList();
			String javaLibPath = "-Djava.library.path";
			// Extends any -Djava.library.path inside a user option. For example, the option
			// "-Xmx1g -Djava.library.path=/a" with the launcher's java.library.path "/b" becomes
			// "-Xmx1g -Djava.library.path=/a:/b" on Unix. When the launcher has no such property,
			// lib/system is appended instead. The rewritten string replaces the entry at the same
			// index.
			for (int i = 0; i < jvmOptionList.size(); i++) {
				// Check whether the jvm option contains java.library.path
				String jvmOption = jvmOptionList.get(i);
				if (jvmOption.contains(javaLibPath)) {
					// Check whether the user set the java.library.path system property
					String value = System.getProperty("java.library.path");
					String newLibPath = null, replaceJvmOption = null;
					StringTokenizer st = new StringTokenizer(jvmOption, " ");
					while (st.hasMoreElements()) {
						String libPath = st.nextElement().toString();
						if (libPath.startsWith(javaLibPath)) {
							if (value != null)
								newLibPath = libPath + clsp + value;
							else
								newLibPath = libPath + clsp + libSystemDir;
							replaceJvmOption = jvmOption.replace(libPath, newLibPath);
						}
					}
					if (replaceJvmOption != null) {
						jvmOptionList.remove(i);
						jvmOptionList.add(i, replaceJvmOption);
					}
				}
			}

			// Each entry may hold several options, so addAll splits it into separate arguments
			// using the quote-aware tokenizer.
			addAll(jvmOptionList);

			if (!isOldJVM) {
				if (isServerJVM) {
					add("-server");
				} else {
					add("-client");
				}
			}

			if (isNativeThread) {
				add("-native");
			}

			if (isNTService) {
				add("-Xrs");
			}

			String is64bits = JeusLauncherProperties.VM_BITS;
			if (is64bits != null && is64bits.equals("64")) {
				add("-d64");
			}

			// Checks the version of the JVM running this builder, not the one under javaHome.
			// -Xbootclasspath/p: is accepted only by Java 8, so newer JVMs append extension.jar
			// instead and also receive --add-opens/--add-exports flags that open JDK internal
			// packages to classpath code.
			if(System.getProperty("java.version").startsWith("1.8")){
				add("-Xbootclasspath/p:" + Paths.get(libSystemDir, "extension.jar"));
			}else {
				add("-Xbootclasspath/a:" + Paths.get(libSystemDir, "extension.jar"));
				add("--add-opens=java.base/java.lang=ALL-UNNAMED");
				add("--add-opens=java.base/java.util=ALL-UNNAMED");
				add("--add-opens=java.base/java.security=ALL-UNNAMED");
				add("--add-opens=java.base/sun.security.util=ALL-UNNAMED");


				// To access class located by JEUS in packages of each module
				add("--add-exports=java.base/sun.net.www.protocol.jar=ALL-UNNAMED");
				add("--add-exports=java.base/sun.nio.cs=ALL-UNNAMED");
				add("--add-exports=java.base/sun.reflect.misc=ALL-UNNAMED");
				add("--add-exports=java.base/sun.security.util=ALL-UNNAMED");
				add("--add-exports=java.rmi/sun.rmi.server=ALL-UNNAMED");
				add("--add-exports=java.xml/com.sun.org.apache.xerces.internal.jaxp=ALL-UNNAMED");
				add("--add-exports=java.xml/com.sun.org.apache.xerces.internal.parsers=ALL-UNNAMED");
				add("--add-exports=java.xml/com.sun.org.apache.xml.internal.serialize=ALL-UNNAMED");
				add("--add-exports=java.xml/com.sun.org.apache.xerces.internal.dom=ALL-UNNAMED");

				add("--add-opens=java.base/java.io=ALL-UNNAMED");
				add("--add-opens=java.base/java.lang.reflect=ALL-UNNAMED");
				add("--add-exports=java.xml/com.sun.org.apache.xerces.internal.util=ALL-UNNAMED");
			}

			// Throws IOException when patch classes overlap and the ignore property is not "true",
			// which ends build before any classpath is added.
			checkBootstrapPatch( jeusHome );

			add("-classpath");
			// The returned string already ends with a path separator, e.g.
			// ".../jbext/jbext_2.jar:.../jbext/jbext_1.jar:", so bootstrap.jar is appended
			// directly and comes after every patch jar.
			String classpath = addJbextJarFilesInJbextLib(jeusHome + fs + "lib" + fs + "jbext");
			classpath += libSystemDir + fs + "bootstrap.jar";

			String bootClassloaderAppendClassPath = optionReader.getBootClassloaderAppendClassPath();
			if (bootClassloaderAppendClassPath != null) {
				classpath = classpath + clsp + bootClassloaderAppendClassPath;
			}
			add(classpath);

			String jeusClassloaderAppendClassPath = optionReader.getJeusClassloaderAppendClassPath();
			if (jeusClassloaderAppendClassPath != null && jeusClassloaderAppendClassPath.length() > 0) {
				addProperty("jeus.classloader.append.class.path", jeusClassloaderAppendClassPath);
			}
			String jeusClassloaderAppendDirs = optionReader.getJeusClassloaderAppendDirs();
			if (jeusClassloaderAppendDirs != null && jeusClassloaderAppendDirs.length() > 0) {
				addProperty("jeus.classloader.append.dirs", jeusClassloaderAppendDirs);
			}

			addProperty("java.security.policy", jeusHome + fs + "domains" + fs + domainName + fs + "config" + fs + "security" + fs + "policy");
			// A prefix match is used, so a user option given either as -Dprop or as -Dprop=value
			// stops the launcher's value from being copied.
			for (int i = 0; i < JeusPropertyValues.propertiesForContainer.length; i++) {
				/*
				This code detects the difference between -Dproperty and -Dproperty=value options.
				when you put only -Dproperty in jeus option file, property does not include value.
				*/
				String property = JeusPropertyValues.propertiesForContainer[i];
				if(!containStartWith("-D" +property)) {
					String value = System.getProperty(property);
					if (value != null) {
						addProperty(property, value);
					}
				}
			}
			// Replicate system properties whose names start with the configured prefixes
			Properties properties = System.getProperties();
			Enumeration e = properties.propertyNames();
			while (e.hasMoreElements()) {
				String property = (String) e.nextElement();
				if (!StringUtil.isStartWith(property, REPLICATE_PROPERTY_PREFIXS)) {
					continue;
				}
				// Only an exact "-Dprop" argument with no value counts here; a launcher property
				// is skipped when that exact argument already exists.
				if (containEquals("-D" +property)) {
					continue;
				}
				
				// Commands built for a node manager never receive the launcher's
				// jeus.security.keypath.
				if (isNodeManager && property.equals("jeus.security.keypath")) {
					continue;
				}
				
				String value = System.getProperty(property);
				if (value != null) {
					addProperty(property, value);
				}
			}
			addProperty("jeus.domain.name", domainName);
			addProperty("java.naming.factory.initial", "jeus.jndi.JNSContextFactory");
			addProperty("java.naming.factory.url.pkgs", "jeus.jndi.jns.url");

			boolean isProtectMode = false;
			// Protect mode is reported as true whenever a password for the secret key can be
			// obtained.
			if (EncryptionUtil.getPasswordForSecretKey() != null) {
				isProtectMode = true;
			}
			addProperty("jeus.server.protectmode", String.valueOf(isProtectMode));

			String jvmType = JeusServerProperties.JVM_VERSION;
			// The JVM output log is configured only for the "hotspot" JVM type, and only when
			// NO_LOGGING_JVM is off.
			if (jvmType.equals("hotspot") && !JeusServerProperties.NO_LOGGING_JVM) {
				addThreadDumpOnFileOption(optionReader);
			}

			String profileClassOptionName = optionReader.getProfileClassOptionName();
			if (profileClassOptionName != null && profileClassOptionName.length() > 0) {
				addAll(profileClassOptionName);
			}

			// Runs after every option has been added, so it can find a GC log option from either
			// the user options or the profile options.
			if(JeusLoggerProperties.ATTACH_TIMESTAMP_ON_GC_LOG) {
				replaceGCLogfileName();
			}

			// The main class must be last: java treats every token after it as a program argument,
			// not a JVM option.
			if(isAdminServer) {
				add("jeus.server.admin.DomainAdminServerBootstrapper");
			}else {
				add("jeus.server.ServerBootstrapper");
			}
		}catch(IOException ie) {
			throw new IOException(ie);
		}catch (Throwable ex) {
			throw new RuntimeException(JeusMessageBundles.getMessage(JeusMessage_Launcher._1), ex);
		}
		return this;
	}

	/* Check the Bootstrap Patch */
	private void checkBootstrapPatch( final String jeusHome ) throws IOException {
		
		// Scans lib/jbext for files whose names start with "jbext" and end with "jar". A missing
		// directory does nothing, and an unreadable one only prints an error. Otherwise it prints
		// each jar's description and then checks for overlapping classes.
		final String bootstrapPatchPath = jeusHome + File.separator + "lib" + File.separator + "jbext";
		
		final File jbextDir = new File(bootstrapPatchPath);
		
		if ( jbextDir.exists() && jbextDir.isDirectory() ) {
			final File[] getJbextInFiles = jbextDir.listFiles();
			
			if (getJbextInFiles == null) {
				System.err.println("[ERROR] Bootstrap Patch: Can't access [" + jbextDir + "].");
				return;
			}				
			
			if(getJbextInFiles.length > 0) {
				final ArrayList<String> filesList = new ArrayList<>();			
				
				for (final File fileInPatchPath : getJbextInFiles) {
					if ( fileInPatchPath.isFile() && fileInPatchPath.getName().startsWith("jbext") && fileInPatchPath.getName().endsWith("jar")) {
						filesList.add(fileInPatchPath.getName());
					}
				}
				// Reverse name order, e.g. jbext_3.jar before jbext_1.jar, matches the classpath
				// order built by addJbextJarFilesInJbextLib, so the first jar printed is the first
				// one searched.
				filesList.sort( Comparator.reverseOrder() );
				System.out.println("\n=================== PATCH INFORMATION ===================");
				System.out.println("BOOTSTRAP PATCH : ");
				
				for (final String patchFileName : filesList) {
					System.out.println("jbext/" + patchFileName);
					try (JarFile patchFile = new JarFile(new File(bootstrapPatchPath,patchFileName).getPath())) {
						ZipEntry patchContentsFile = patchFile.getEntry("META-INF/patch-contents.txt");
						if ( patchContentsFile == null) {
							System.out.println("   - No Description");
							continue;
						}
						InputStream patchContentsStream = patchFile.getInputStream(patchContentsFile);
						BufferedReader patchContentsReader = new BufferedReader(new InputStreamReader(patchContentsStream));
						StringBuffer patchContents = new StringBuffer();
						String buffer;
						// readLine drops line breaks, so the whole description becomes one string
						// and sections are found only by their "#" markers.
						while ( (buffer = patchContentsReader.readLine()) != null ) {
							patchContents.append(buffer);
						}
						String patchContentsString = patchContents.toString();
						// Trace for "# Content#fix A#fix B# Solution x": cutting after the first
						// '#' leaves " Content#fix A#fix B# Solution x". Cutting at "# Solution"
						// gives " Content#fix A#fix B", skipping past the next '#' gives "fix
						// A#fix B", and the split prints "fix A" and "fix B". Without a "#
						// Content" header, only the jar name is printed.
						int contentIndex = patchContentsString.indexOf("# Content");
						if ( contentIndex < 0 ) {
							continue;
						}
						patchContentsString = patchContentsString.substring(contentIndex+1);
						int solutionIndex = patchContentsString.indexOf("# Solution");
						if ( solutionIndex >= 0) {
							patchContentsString = patchContentsString.substring(0, solutionIndex);
						}
						int fileIndex = patchContentsString.indexOf("# File");
						if ( fileIndex >= 0) {
							patchContentsString = patchContentsString.substring(0, fileIndex);
						}
						contentIndex = patchContentsString.indexOf("#");
						if ( contentIndex < 0 ) {
							continue;
						}
						patchContentsString = patchContentsString.substring(contentIndex+1);
						
						for ( String contents : patchContentsString.split("#")) {
							System.out.println("   - " + contents);
						}
					} catch ( IOException e ) {
						System.out.println("[ERROR] Bootstrap patch: Fail to read patch file.");
						// The failure is rethrown as a new IOException, which build wraps again
						// for its caller.
						throw new IOException("Fail to read patch file.");
					}
				}
				
				boolean terminateServerIfPatchOverlap = checkPatchClassOverlap(bootstrapPatchPath, filesList);
				System.out.println("=========================================================");
				if ( terminateServerIfPatchOverlap ) {
					System.out.println("WARNING:");	
					System.out.println(" - Patch contents overlapped. Check the patch files.");	
					System.out.println(" - Use jeus.boot.ignorepatchoverlap system property to proceed boot.");	
					 throw new IOException("Patch contents overlapped. Check the patch files.");	
				}
			}
		}
	}
	
	/* Check the patch class overlap options */
	private boolean checkPatchClassOverlap (
			final String jbextDir, 
			final ArrayList<String> filesList
			) throws IOException {
		
		// Sorted by class entry name so warnings print alphabetically. Each value is the same list
		// object held in classMap, so jars found later still show up under an entry that was added
		// when its second jar appeared.
		final TreeMap <String, LinkedList<String>> overlappedClassMap = new TreeMap<>();
		
		final HashMap <String, LinkedList<String>> classMap = new HashMap<>();
		
		for (final String file : filesList) {	
			try (JarFile patchFile = new JarFile(new File(jbextDir, file))) {
				Enumeration<JarEntry> e = patchFile.entries();
				while (e.hasMoreElements()) {
					final String fileName = e.nextElement().getName();
					if ((!fileName.startsWith("META-INF/")) && (fileName.endsWith(".class"))) {
						LinkedList<String> list = classMap.get(fileName);
						if ( list == null ) {
							list = new LinkedList<>();
							list.add("jbext/" + file);
							classMap.put(fileName, list);
						} else {
							list.add("jbext/" + file);
							if ( !overlappedClassMap.containsKey(fileName) ) {
								overlappedClassMap.put(fileName, list);
							}
						}
					}
				}
			}  catch (IOException e) {
				System.out.println("[ERROR] Bootstrap patch: Failed to read jar file : " + file);
				throw new IOException("Failed to read jar file : " + file);
			}
		}
		
		boolean exist = false;
		if ( !overlappedClassMap.isEmpty()) {
			for ( String classFileName : overlappedClassMap.keySet()) {
				LinkedList<String> patchNames = overlappedClassMap.get(classFileName);
				if ( patchNames.size() > 1 ) {
					if ( !exist ) {
						System.out.println("WARNINGS : ");
						exist = true;
					}
					System.out.println(classFileName + " overlapped, check following files :");
					for ( int i = 0; i < patchNames.size() ; i++ ) {
						String fileInfo = "   - " + patchNames.get(i);
						// The first jar listed is the earliest in filesList, and so the earliest
						// on the classpath; that copy of the class is marked "(loaded)".
						if ( i == 0 ) {
							fileInfo += "(loaded)";
						}
						System.out.println(fileInfo);
					}
				}
			}
		}
		
		/* Check the jeus option : jeus.boot.ignorepatchoverlap */
		String value = System.getProperty("jeus.boot.ignorepatchoverlap");
		boolean ignorePatchOverlap = false;
		if ( (value != null ) && ( value.equals("true") )) {
			ignorePatchOverlap = true;
		}

		// true tells checkBootstrapPatch to stop the build.
		return ( !overlappedClassMap.isEmpty() && !ignorePatchOverlap ); 
	}
	
	
	/* Add jbext*.jar files in $JEUS_HOME/lib/jbext */
	private String addJbextJarFilesInJbextLib ( final String bootstrapPatchPath ) {
		
		// Uses the same name filter and reverse order as checkBootstrapPatch and puts a path
		// separator after each jar. Returns "" when the directory is missing, unreadable or has no
		// matching jars.
		final File jbextDir = new File(bootstrapPatchPath);
		final ArrayList<String> filesList = new ArrayList<>();
		String classpath = "";
		
		if ( jbextDir.exists() && jbextDir.isDirectory() ) {
			final File[] getJbextInFiles = jbextDir.listFiles();
			
			if (getJbextInFiles == null) {
				System.err.println("[ERROR] Can't access [" + jbextDir + "].");
				return classpath;
			}
			
			if(getJbextInFiles.length > 0) {
				
				for (final File fileInPatchPath : getJbextInFiles) {
					if ( fileInPatchPath.isFile() && fileInPatchPath.getName().startsWith("jbext") && fileInPatchPath.getName().endsWith("jar")) {
						filesList.add(fileInPatchPath.getName());
					}
				}
				filesList.sort( Comparator.reverseOrder() );
				
				for (final String file : filesList) {
					classpath += new File(jbextDir, file) + clsp;
				}
			}
		}
		
		return classpath;
	}
	
	/**
	 * Rewrites only the first argument that starts with a known vendor GC log prefix, appending a
	 * timestamp to its file name, and then stops scanning.
	 */
	private void replaceGCLogfileName() {

		ListIterator<String> listIterator = cmds.listIterator();
		Date date = new Date();
		while(listIterator.hasNext()) {
			String cmd = listIterator.next();
			for(JVM_VENDOR vendor : JVM_VENDOR.values()) {
				if(cmd.startsWith(vendor.gcPrefix)){
					listIterator.set(vendor.replace(cmd));
					return;
				}
			}
		}
	}

	/**
	 * A -XX:LogFile= already present in cmds supplies the path. Otherwise the path is <server log
	 * home>/<server>/jvm.log, then <domain log home>/<server>/jvm.log, and last <default log
	 * home>/jvm.log. The parent directory is created, FileRotator is run with size rotation on
	 * that file, and the diagnostic options naming it are appended.
	 */
	private void addThreadDumpOnFileOption(ServerOptionReader optionReader) throws Exception {
		String threadDumpFileName ;
		String userConfigLogFile = getStartWithPrefix(LOG_FILE_PREFIX);
		if(userConfigLogFile != null && !userConfigLogFile.isEmpty()) {
			threadDumpFileName = userConfigLogFile.substring(LOG_FILE_PREFIX.length());
		}else {
			//write to <server log home or domain log home>/$SERVER/jvm.log, otherwise to the default log home
			if(optionReader.getServerLogHome() != null && !optionReader.getServerLogHome().isEmpty()) {
				File f = new File(optionReader.getServerLogHome());
				threadDumpFileName = f.getAbsolutePath() + fs + optionReader.getServerName() + fs + "jvm.log";
			}
			else if(optionReader.getDomainLogHome() != null && !optionReader.getDomainLogHome().isEmpty()) {
				File f = new File(optionReader.getDomainLogHome());
				threadDumpFileName = f.getAbsolutePath() + fs + optionReader.getServerName() + fs + "jvm.log";
			}
			else {
				threadDumpFileName = optionReader.getDefaultLogHome() + fs + "jvm.log";
			}
		}
		File logHome = new File(threadDumpFileName).getAbsoluteFile();
			if(!logHome.getParentFile().exists()) {
				logHome.getParentFile().mkdirs();
			}
			File threadDumpFile = new File(threadDumpFileName);

			String logHomeDir = threadDumpFile.getParent();
			FileRotator.FileRotatorBuilder builder = new FileRotator.FileRotatorBuilder();
			FileRotator fileRotator = builder.fileName(threadDumpFileName)
					.rotationDir(logHomeDir)
					.rotationType(FileRotator.FileRotationType.SIZE)
					.validOption(0)
					.isLogFile(true)
					.build();
			fileRotator.generate(Calendar.getInstance());

			String threadDumpOnFileOption = THREAD_DUMP_ON_FILE_PREFIX + threadDumpFileName;
			addAll(threadDumpOnFileOption);
	}

	/**
	 * Adds the argument as one entry without splitting, unlike the addAll variants that take a
	 * String or a List.
	 */
	public void add(String argument) { cmds.add(argument); }
	public void addAll(List<String> arguments) {
		List<String> tokenizedArguments = new ArrayList<>();
		for(String combinedArgs : arguments) {
			tokenizedArguments.addAll(tokenize(combinedArgs));
		}
		cmds.addAll(tokenizedArguments);
	}

	public void addAll(String arguments) {
		cmds.addAll(tokenize(arguments));
	}
	/**
	 * Array elements are added as given, with no tokenizing.
	 */
	public void addAll(String[] arguments) { for(int i = 0; i < arguments.length; i++) { cmds.add(arguments[i]); } }

	/**
	 * The value is neither quoted nor split; it stays a single argument even when it contains
	 * spaces.
	 */
	public void addProperty(String key, String value) { cmds.add("-D" + key + "=" + value); }

	public boolean containEquals(String s) {
		for(String e : cmds) { if(e.equals(s)) { return true; } }
		return false;
	}

	public boolean containStartWith(String s) {
		for(String e : cmds) { if(e.startsWith(s)) { return true; } }
		return false;
	}

	/**
	 * Returns the first matching argument in insertion order, or null if none has been added yet.
	 */
	public String getStartWithPrefix(String prefix) {
		for(String e : cmds) {
			if(e.startsWith(prefix)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Both accessors return copies, so callers cannot change the builder's list through them.
	 */
	public String[] getCommandArray() { return cmds.toArray(new String[0]); }
	public List<String> getCommandInList() { return new ArrayList<String>(cmds); }

	@Override
	public String toString() {
		// Joins with single spaces and leaves a trailing space; there is no quoting, so the result
		// is meant for display.
		StringBuilder builder = new StringBuilder(255);
		for(String e : cmds) { builder.append(e).append(" "); }
		return builder.toString();
	}

	/**
	 * Splits on whitespace with QuotedStringTokenizer, so quoted text can keep its spaces.
	 */
	private List<String> tokenize(String arguments) {
		List<String> args = new ArrayList<>(50);
		QuotedStringTokenizer tokenizer = new QuotedStringTokenizer(arguments, " \t\n\r\f", false, false);
		while(tokenizer.hasMoreTokens()) {
			args.add(tokenizer.nextToken());
		}
		return args;
	}

	/**
	 * Pairs each vendor's GC log option prefix with how a timestamp is added. ORACLE turns
	 * "-Xloggc:gc.log" into "-Xloggc:gc.log_" plus 14 digits. IBM inserts the stamp before the
	 * first comma, so "-Xverbosegclog:gc.log,5,1000" keeps its ",5,1000" tail after the stamped
	 * name.
	 */
	private enum JVM_VENDOR {
		IBM("-Xverbosegclog:"){
			String replace(String option) {
				int off = option.indexOf(',');
				String head = option;
				String tail = "";
				if(off != -1){
					head = option.substring(0, off);
					tail = option.substring(off);
				}
				Date date = new Date();
				head += "_" + format.format(date);
				return head + tail;
			}
		},
		ORACLE(GC_LOG_FILE_PREFIX){
			String replace(String option) {
				Date date = new Date();
				return option + "_" + format.format(date);
			}
		};
		private final String gcPrefix;
		JVM_VENDOR(String gcPrefix) {
			this.gcPrefix = gcPrefix;
		}
		abstract String replace(String option);
	}
}
