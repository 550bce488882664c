package UiPath;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads a product's implementation from its own jars first,
 * and asks the parent only for the classes that they lack
 */
public class ImplementationClassLoader extends URLClassLoader {

    public ImplementationClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> clazz = findLoadedClass(name);
            if (clazz == null) {
                try {
                    // Own jars are searched before the parent, so a class present in both comes
                    // from these jars.
                    clazz = findClass(name);
                } catch (ClassNotFoundException e) {
                    // Falls back to the parent only for classes the own jars lack; resolution is
                    // done once below.
                    clazz = super.loadClass(name, false);
                }
            }
            if (resolve) {
                resolveClass(clazz);
            }
            return clazz;
        }
    }
}
