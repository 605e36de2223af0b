/*
 * Builds classpath strings and application library URLs for the root class loader.
 * getRootClassPaths caches the base classpath in a static field on its first call. Inside the
 * server, that base comes from the RootClassLoader's original URLs and the engine container's
 * classpath is appended on every call. Outside the server, the base is java.class.path.
 * getAppLibPaths collects the domain's lib/application directory together with every .jar and .zip
 * file beneath it, and addDomainApplicationLibsToRootCL adds those URLs to a given loader.
 */
package jeus.server.classloader;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import jeus.ejb.JeusRemoteClassLoader;
import jeus.util.properties.JeusBootstrapProperties;
import jeus.util.properties.JeusBootstrapPropertyValues;

public class RootClassLoaderHelper  {
    /**
     * Set inServer to true only when this field refers to a RootClassLoader, because
     * getRootClassPaths casts it to one when inServer is true.
     */
    public static ClassLoader loader = RootClassLoaderHelper.class.getClassLoader();
    public static boolean inServer = false;

    /**
     * Lazily filled cache of the base classpath, shared by both branches of getRootClassPaths.
     * Once it is set, later changes to inServer or to the loader's URLs are not reflected.
     */
    private static String classpaths = null;
    private static final String clsp = File.pathSeparator;

    public static String getRootClassPaths() {
        String ejbpath = "";
        if(inServer) {
            if(classpaths==null) {
                URL[] urls = ((RootClassLoader)loader).getOriginalURLs();
                String rootClassPaths = getPathFromURLs(urls);
                // An empty URL array yields null, so the cache stays unset and the next call tries
                // again.
                if(rootClassPaths != null) classpaths = rootClassPaths;
            }

            // The EJB path is read on every call rather than cached, so it picks up additions made
            // after the first call.
            ejbpath = ((JeusRemoteClassLoader)((RootClassLoader)loader).getEngineContainerClassLoader()).getClassPath();
            if(ejbpath.equals("")) {
                return classpaths;
            } else {
                // For example, a base of "a.jar:b.jar" and an EJB path of "ejb" on Unix give
                // "a.jar:b.jar:ejb".
                return classpaths + clsp + ejbpath;
            }

        } else {
            if(classpaths==null) {
                classpaths = System.getProperty("java.class.path");
            }

            return classpaths;
        }
    }

    /**
     * urls를 절대경로를 포함한 클래스패스 포맷으로 변환한다.
     * @param urls
     * @return 클래스패스 문자열, urls가 비어 있으면 null
     */
    private static String getPathFromURLs(URL[] urls){
        if(urls.length < 1) return null;
        String pathString = "";
        for (URL url :urls) {
            pathString = pathString + urlToPath(url) + clsp;
        }

        // Every entry is followed by one separator, so a single trailing character is cut. For
        // example, "p1:p2:" becomes "p1:p2".
        return  pathString.substring(0, pathString.length()-1);
    }

    /**
     * java.net.URL을 절대경로형태의 문자열 경로로 변환한다.
     * @param url java.net.URL 클래스
     * @return 문자열 경로
     */
    private static String urlToPath(URL url) {
        try {
            // Going through toURI decodes escapes such as %20 into real characters.
            File file = new File(url.toURI());
            return file.toString();
        } catch (Exception e) {
            // When the URL cannot become a File, the raw path is used. On Windows, "/C:/x" loses
            // its leading slash and becomes "C:/x".
            String path = url.getPath();
            if (File.separator.equals("/"))
                return path;
            else
                return path.substring(1,path.length());
        }
    }

    public static void addDomainApplicationLibsToRootCL(String domainName, RootClassLoader loader) throws Exception {
	ArrayList<URL> urls = getAppLibPaths(domainName);

        URL[] domainAppLibs = new URL[urls.size()];
        domainAppLibs = urls.toArray(domainAppLibs);

        loader.addClassPath(domainAppLibs);
    }

    public static ArrayList<URL> getAppLibPaths(String domainName) throws Exception {
        String fs = File.separator;
        ArrayList<URL> urls = new ArrayList<URL>();
        // The resulting path is JEUS_HOME/domains/<domainName>/lib/application.
        String domainAppLibDirPath = JeusBootstrapProperties.JEUS_HOME + fs + "domains" + fs + domainName + fs + "lib" + fs + "application";

        // jeus.util.properties.JeusBootstrapProperties has JEUS_HOME
        urls.add(JeusBootstrapPropertyValues.makeUrlFromPath(domainAppLibDirPath+fs));
        File f = new File(domainAppLibDirPath);
        if(f.exists()) {
            makeClassPath(f,urls);
        }

        return urls;
    }

    private static void makeClassPath(File f, ArrayList urls) throws Exception{
        File[] files = f.listFiles();
        for (int i = 0; i < files.length; i++) {
            if(files[i].isFile()) {
                // The extension test is case-sensitive, so "lib.jar" and "lib.zip" are included,
                // while "lib.JAR" and files without a dot are skipped.
                if(files[i].getName().lastIndexOf('.') != -1 && ( files[i].getName().substring(files[i].getName().lastIndexOf('.')+1).equals("jar")||files[i].getName().substring(files[i].getName().lastIndexOf('.')+1).equals("zip"))) {
                    urls.add(JeusBootstrapPropertyValues.makeUrlFromPath(files[i].getAbsolutePath()));
                }
            } else {
                if(files[i].isDirectory()) {
                    // The scan recurses into subdirectories, so archives at any depth are added,
                    // in the order listFiles returns them.
                    makeClassPath(files[i],urls);
                }
            }
        }
    }
}
