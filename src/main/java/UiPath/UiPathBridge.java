/*
 * Loads a native bridge library when the class is initialised, then starts a thread whose body is
 * the native run method and registers a shutdown hook that calls the native javaShutdown. Startup
 * is through main or through agentmain, which delegates to main, and both do nothing beyond
 * logging unless the static initialiser set nativeBridgeInterfaceLoaded. The native library is
 * searched in an order: next to this class's code source, then a directory named by the
 * UIPATH_JB_PATH environment variable, then the system library path. Separately, LoadNewBridgeImpl
 * builds a class loader over jars found under a given directory, instantiates the implementation
 * class from it and caches the instance by that directory path. It picks the accessibility jar for
 * the running Java version using versionCompare.
 */
package UiPath;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

public class UiPathBridge implements Runnable {

    // true if the access bridge is installed properly
    private static boolean nativeBridgeInterfaceLoaded = false;

    /**
     * Maps a jar directory path to the implementation instance created from it; only successful
     * loads are stored, so a path that failed is tried again on the next call.
     */
    private Hashtable loadedImplementations = new Hashtable();

    static {
        // load the Interface dll
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                    nativeBridgeInterfaceLoaded = loadUiPathBridgeInterfaceDll();
                return null;
            }
        });
    }

    /**
     * Java Agent load hook
     */
    public static void agentmain(String ignore, Instrumentation inst) throws Exception {
        System.err.println("UiPathBridge loaded by agent injection");
        // The agent argument string and the Instrumentation are not used; main ignores its
        // arguments, so passing null is accepted.
        main(null);
    }

    /*
     * Application entry point
     */
    public static void main(String[] args) {
        // Without the native library the run and javaShutdown natives cannot be called, so no
        // instance is created.
        if (!nativeBridgeInterfaceLoaded) {
            System.err.println("main: native bridge not loaded!");
            return;
        }
        new UiPathBridge();
    }

    public UiPathBridge () {
        // Version Information
        String version = System.getProperty("java.version");
        System.err.println("Java Version: " + version);

        // Install a shutdown hook
        Runtime rt = Runtime.getRuntime();
        ShutdownHook theHook = new ShutdownHook();
        // The hook is registered before the bridge thread starts, so javaShutdown is still called
        // if the JVM exits while that thread runs.
        rt.addShutdownHook(new Thread(theHook));

        // Start up the bridge thread if loaded
        if (nativeBridgeInterfaceLoaded) {
            // The new thread runs this object's run method, which is native.
            System.err.println("UiPath Access Bridge started");
            (new Thread(this, "UiPathBridgeThread")).start();

        } else {
            System.err.println("AccessBridge NOT started");
        }
    }

    /**
     * Shutdown hook code
     */
    private class ShutdownHook implements Runnable {
        public void run() {
            System.err.println("***** shutdownHook: shutting down...");

            // Reads the same static flag as the constructor, so javaShutdown is called only when
            // the library was loaded.
            if (nativeBridgeInterfaceLoaded) {
                javaShutdown();
            } else {
                    System.err.println("No javaShutdown: accessBridge was NOT started");
            }

        }
    }

    /**
     * Called when the product version changes
     */
    public void OnProductVersionChanged(String jarPath)
    {
        LoadNewBridgeImpl(jarPath);
    }

    /**
     * private routine that loads the bridge implementation from the jars
     * at the given path, caching it by path
     */
    private void LoadNewBridgeImpl(String jarPath)
    {
        System.err.println("LoadNewBridgeImpl jarpath: " + jarPath);
        if (jarPath == null)
        {
            System.err.println("LoadNewBridgeImpl: Invalid argument");
            throw new IllegalArgumentException();
        }

        // A path seen before returns at once, so a second call with the same path neither rebuilds
        // the class loader nor creates a second instance.
        if (loadedImplementations.containsKey(jarPath)) {
                System.err.println("LoadNewBridgeImpl use from CACHE: " + jarPath);
                return;
        }
        try {
                URL urls [] = createUrlArrayToJars(jarPath);
                // Passing true initialises the loaded class, running its static initialisers, and
                // newInstance then calls its no-argument constructor; any failure, including a
                // missing class when the URL array is empty, lands in the catch below and leaves
                // the cache unchanged.
                Object impl = Class.forName("UiPathV8.UiPathBridgeImpl", true, new ImplementationClassLoader(urls, getClass().getClassLoader())).newInstance();
                loadedImplementations.put(jarPath, impl);

        } catch(Exception e)
        {
            System.err.println("LoadNewBridgeImpl exception: " + e);
        }
    }

    /**
     * Always returns either an empty array, when the implementation jar is absent, or exactly
     * three non-null URLs in the order accessibility jar, xml-apis jar, implementation jar.
     */
    private URL[] createUrlArrayToJars(String rootpath) throws MalformedURLException {
        URL implUrl = null;
        URL xmlApisUrl = null;
        URL jaccessUrl = null;

        File implJarFile = new File(rootpath + "/UiPathV8.jar");
        if (implJarFile.exists()) {
                implUrl = implJarFile.toURL();
        }

        if( implUrl == null) {
            System.err.println("Can't find implementation jar at path: " + rootpath);
            return new URL[0];
        }

        File xmlApisJarFile = null ;
        File jaccessJarFile = null ;

        String javaversion = System.getProperty("java.version");
        // versionCompare returns 0 when one version is a prefix of the other, so "1.4.2_19"
        // matches "1.4" here; "1.8.0" gives positive against "1.5" and picks jaccess.jar.
        if(versionCompare(javaversion ,"1.2") == 0) {
                jaccessJarFile = new File(rootpath + "/jaccess-1_2.jar");
                xmlApisJarFile = new File(rootpath + "/xml-apis.jar");
        } else if(versionCompare(javaversion ,"1.3") == 0) {
                jaccessJarFile = new File(rootpath + "/jaccess-1_3.jar");
                xmlApisJarFile = new File(rootpath + "/xml-apis.jar");
        } else if(versionCompare(javaversion , "1.4") == 0){
                jaccessJarFile = new File(rootpath + "/jaccess-1_4.jar");
        } else if(versionCompare(javaversion , "1.5") >=0){
                jaccessJarFile = new File(rootpath + "/jaccess.jar");
        }

        if(xmlApisJarFile != null) {
                if (xmlApisJarFile.exists()) {
                        xmlApisUrl = xmlApisJarFile.toURL();
                        System.err.println("adding xml-apis.jar url: " + xmlApisUrl);
                } else {
                        System.err.println("Can't find xml-apis.jar in: " + rootpath + ". Will use default xml-apis.jar if found in JRE");
                }
        }

        if(jaccessJarFile != null) {
                if (jaccessJarFile.exists()) {
                        jaccessUrl = jaccessJarFile.toURL();
                        System.err.println("adding jaccess.jar url: " + jaccessUrl);
                } else {
                        System.err.println("Can't find jaccess.jar in: " + rootpath + ". Will use default jaccess.jar if found in JRE");
                }
        }
        // added UiPathV8.jar url if jar files not found
        if(xmlApisUrl == null) {
                xmlApisUrl = implUrl;
        }

        if(jaccessUrl == null) {
                jaccessUrl = implUrl;
        }

        return new URL[] { jaccessUrl, xmlApisUrl, implUrl};
    }

    /**
    * Compares version of Java/OS with given version.
    * @param str1 a version of Java/OS
    * @param str2 the version to compare to
    * @return a negative integer, zero, or a positive integer as the first
    * argument is less than, equal to, or greater than the second.
    */
    public static int versionCompare(String str1, String str2) {
        List<String> vals1 = new ArrayList<String>();
        List<String> vals2 = new ArrayList<String>();

        // The delimiter string holds two characters, backslash and dot, and StringTokenizer splits
        // on either of them.
        StringTokenizer st = new StringTokenizer(str1, "\\.");
        while (st.hasMoreTokens()) {
                vals1.add(st.nextToken());
        }
        st = new StringTokenizer(str2, "\\.");
        while (st.hasMoreTokens()) {
                vals2.add(st.nextToken());
        }

        int diff = 0;
        int i = 0;
        // Skips the leading components that are equal as strings, for example i stops at 1 for
        // "1.8.0" against "1.5".
        while(i < vals1.size() && i < vals2.size() && vals1.get(i).equals(vals2.get(i))) {
            i++;
        }
        // Comparison happens only if both lists still have a component at i; when one runs out
        // first, as with "1.4.2" against "1.4", diff stays 0 so a shorter version counts as equal
        // to a longer one that starts with it.
        if (i < vals1.size() && i < vals2.size())
            diff = Integer.valueOf(vals1.get(i)).compareTo(Integer.valueOf(vals2.get(i)));

        return diff;
    }

    // loads a DLL or so at application startup
    private static boolean loadUiPathBridgeInterfaceDll()
    {
        System.err.println("Loading UiPathBridgeInterface Dll");

        String dllName = "UiPathJavaBridgeV8";

        // for a 64-bit JVM, use 64-bit DLL
        String archModel = System.getProperty("sun.arch.data.model");

        if (archModel != null) {
                if (archModel.equals("64")) {
                        // A 64-bit JVM looks for the library name with the _x64 suffix, for
                        // example UiPathJavaBridgeV8_x64.dll.
                        dllName = dllName + "_x64";
                }
        }

        // Try to find the dll relative to where this class was loaded from
        try {
                // Takes the file path of the jar or directory this class came from, decoded from
                // its URI.
                String sourcePathOfThisClass = UiPathBridge.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
                int indx = sourcePathOfThisClass.lastIndexOf("/");
                if (indx != -1) {
                        // Keeps the path up to and including the last slash, so a jar path becomes
                        // its containing directory.
                        sourcePathOfThisClass = sourcePathOfThisClass.substring(0, indx + 1);
                }

                // try JRE/bin when loaded from an ext directory, then the parent and the same directory
                if(sourcePathOfThisClass.endsWith("/ext/")) {
                        // A class found in an ext directory first looks two levels up, in the
                        // sibling bin directory.
                        if (loadUiPathBridgeDll(dllName, sourcePathOfThisClass, "../../bin/")) {
                                return true;
                        }
                }

                // Then the parent directory is tried, then the class's own directory; the first
                // library that loads ends the search.
                if (loadUiPathBridgeDll(dllName, sourcePathOfThisClass, "../")) {
                                return true;
                }

                if (loadUiPathBridgeDll(dllName, sourcePathOfThisClass, "")) {
                                return true;
                }

        } catch (Exception e) {
                System.err.println(e.getMessage());
                e.printStackTrace();
        }

        try {
            // This is a plain string comparison, not versionCompare; "1.8.0" compares greater than
            // "1.6".
            boolean isJava16OrGreater = System.getProperty("java.version").compareTo("1.6") >= 0;
            if(isJava16OrGreater) {
                    String uiPathJBPath = System.getenv("UIPATH_JB_PATH");

                    if(uiPathJBPath != null && uiPathJBPath.length() > 0) {
                    // A backslash is appended if missing so the library name joins onto the
                    // directory.
                    if(uiPathJBPath.charAt(uiPathJBPath.length() - 1) != '\\') {
                                uiPathJBPath = uiPathJBPath + "\\";
                    }

                    String uiPathJBBridge = uiPathJBPath + dllName + ".dll";
                    try {
                        System.load(uiPathJBBridge);
                        System.err.println("UiPathJavaBridge DLL loaded from: " + uiPathJBBridge);
                        return true;
                    } catch (UnsatisfiedLinkError e) {
                        System.err.println("loadUiPathBridgeDll - " + e);
                    }
                    }
            }

        } catch (Exception e) {
                System.err.println(e.getMessage());
                e.printStackTrace();
        }

        // We could not find the dll in the locations yet. Let's rely on OS/JVM to find it for us
        try {
                // no local file found...relyon system to find it
                System.loadLibrary(dllName);
                System.err.println("UiPathJavaBridge DLL loaded from system search path");
                return true;

            } catch (UnsatisfiedLinkError e) {
                System.err.println("loadUiPathBridgeDll - " + e);
            }

        // Reached only when every location failed; the returned false keeps the bridge from
        // starting.
        System.err.println("Failed to load UiPathJavaBridge.");
        return false;
    }


    private static boolean loadUiPathBridgeDll(String dllName, String parent, String subpart)
    {
        try {
                        // The canonical path resolves the relative parts such as "../", and "%20"
                        // is turned back into spaces, so "C:/Program%20Files/x.dll" becomes
                        // "C:/Program Files/x.dll".
                        String path = ReplaceAll(new File(parent + subpart + dllName + ".dll").getCanonicalPath(), "%20", " ");
                        System.load(path);
                        System.err.println("UiPathJavaBridge Interface DLL loaded from: " + path);
            return true;

        } catch (IOException e)
        {
            System.err.println("loadUiPathBridgeDll - " + e);

        } catch (UnsatisfiedLinkError e)
        {
            System.err.println("loadUiPathBridgeDll - " + e);
        }
        // A failed location is only logged, so the caller can go on to the next one.
        return false;
    }


    private static int IndexOf(StringBuffer pb, String ps)
    {
            // StringBuffer.indexOf returns -1 when the text is absent, which ends the loop in
            // ReplaceAll.
            return pb.indexOf(ps);
    }

    private static String ReplaceAll(String pbase, String pstrReplace, String ptoReplaceWith) {
            // nothing to replace
            if(pstrReplace == null || pstrReplace.equals(""))
                    return pbase;

            StringBuffer osb = new StringBuffer(pbase);
            int olen = pstrReplace.length();

            while(true) {
                    // Each search starts again from the beginning of the buffer after the previous
                    // replacement.
                    int i = IndexOf(osb, pstrReplace);
                    if (i == -1)
                            break;

                    // we can find it...
                    osb.replace(i, i + olen, ptoReplaceWith);

            }
            // substring(0) returns the whole buffer content as a String.
            return osb.substring(0);
    }


    // -------------------------- native methods ---------------------

    // native body of the bridge thread
    public native void run();

    // native called by the shutdown hook when the JVM exits
    public native void javaShutdown();

}
