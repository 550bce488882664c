/*
 * Unit tests run without child JVMs: one checks UiPathBridge.versionCompare, and the other checks
 * that ImplementationClassLoader defines a class itself even when its parent could also load it.
 */
package UiPath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import org.junit.jupiter.api.Test;

class UiPathBridgeTest {

    @Test
    void versionCompareComparesNumberByNumberUpToTheShorterVersion() {
        assertEquals(0, UiPathBridge.versionCompare("1.5.0", "1.5"));
        assertTrue(UiPathBridge.versionCompare("1.4.2", "1.5") < 0);
        // The parts are compared as numbers, not text: 17 against 1 is already greater.
        assertTrue(UiPathBridge.versionCompare("17.0.2", "1.5") > 0);
        // 8 against 5 decides the result before the _292 suffix is reached.
        assertTrue(UiPathBridge.versionCompare("1.8.0_292", "1.5") > 0);
    }

    @Test
    void implementationClassLoaderLoadsFromItsOwnJarsBeforeTheParent() throws Exception {
        URL[] productJar = { new File("target/UiPathV8/UiPathV8.jar").toURI().toURL() };
        // The parent sees the same jar, so the next assertion only passes if the child loader
        // searches its own URLs first.
        try (URLClassLoader parent = new URLClassLoader(productJar);
             ImplementationClassLoader loader = new ImplementationClassLoader(productJar, parent)) {
            Class<?> impl = Class.forName("UiPathV8.UiPathBridgeImpl", true, loader);
            assertSame(loader, impl.getClassLoader());
        }
    }
}
