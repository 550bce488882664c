/*
 * Runs the packaged jar in separate JVMs, feeds them input on stdin and checks the merged text
 * they print. Each test starts a child through start, writes product folder paths one per line,
 * closes stdin and then reads all output. The agent test instead starts Idle, attaches the jar
 * with jcmd and sends the path to the target JVM's own stdin. The tests expect the build to have
 * placed the jar, the x64 DLL and target/UiPathV8 under target/.
 */
package UiPath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the packaged bridge in child JVMs, with the native stand-in beside it in target/ */
class UiPathBridgeIT {

    /**
     * Taken from java.home so that the child JVMs and jcmd come from the same JDK that runs the
     * tests.
     */
    private static final Path JDK_BIN = Paths.get(System.getProperty("java.home"), "bin");
    private static final String JAVA = JDK_BIN.resolve("java").toString();
    private static final String JAR = Paths.get("target/UiPathBridge.jar").toAbsolutePath().toString();
    /**
     * The UiPathBridgeImpl constructor prints this text followed by the loader's default toString,
     * which adds an @ and a hash, so the tests match it with contains or startsWith.
     */
    private static final String CREATED = "UiPathV8.UiPathBridgeImpl created by UiPath.ImplementationClassLoader";

    /** A Java application that only idles, for the bridge to be injected into */
    public static class Idle {
        public static void main(String[] args) throws InterruptedException {
            // The test reads this line before it runs jcmd, so the agent is only loaded once the
            // JVM is up.
            System.out.println("ready");
            Thread.sleep(30000);
        }
    }

    private static Process start(String... command) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // Dropping this variable keeps the caller's environment from changing how the child finds
        // its files.
        builder.environment().remove("UIPATH_JB_PATH");
        return builder.start();
    }

    /**
     * Closing stdin gives the child end of input after the last path.
     */
    private static void writeAndClose(Process process, String input) throws IOException {
        try (Writer stdin = new OutputStreamWriter(process.getOutputStream())) {
            stdin.write(input);
        }
    }

    private static String runWithInput(Process process, String input) throws Exception {
        writeAndClose(process, input);
        // Reading all the output before waitFor keeps the child from blocking on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }

    @Test
    void startedByMainLoadsEachProductPathOnceAndShutsDown(@TempDir Path noProduct) throws Exception {
        // The same path is given twice to exercise the cache, and the empty temp folder holds no
        // implementation jar.
        String output = runWithInput(start(JAVA, "-jar", JAR),
                "target/UiPathV8\ntarget/UiPathV8\n" + noProduct + "\n");
        assertTrue(output.contains("UiPath Access Bridge started"), output);
        assertTrue(output.contains(CREATED), output);
        // Because the text occurs, equal first and last indexes mean the product was created
        // exactly once.
        assertEquals(output.indexOf(CREATED), output.lastIndexOf(CREATED), output);
        assertTrue(output.contains("LoadNewBridgeImpl use from CACHE: target/UiPathV8"), output);
        assertTrue(output.contains("Can't find implementation jar at path: " + noProduct), output);
        assertTrue(output.contains("native bridge shut down"), output);
    }

    @Test
    void startedByAgentInjectionLoadsTheProduct() throws Exception {
        Process application = start(JAVA, "-cp", "target/test-classes", Idle.class.getName());
        try {
            BufferedReader output = new BufferedReader(new InputStreamReader(application.getInputStream()));
            assertEquals("ready", output.readLine());
            // jcmd gets empty stdin, and its output is kept only for the failure message.
            String jcmd = runWithInput(start(JDK_BIN.resolve("jcmd").toString(), String.valueOf(application.pid()),
                    "JVMTI.agent_load", JAR), "");
            writeAndClose(application, "target/UiPathV8\n");
            StringBuilder before = new StringBuilder(jcmd);
            String line;
            // The loop collects every line before CREATED, and line is null if the stream ends
            // first.
            while ((line = output.readLine()) != null && !line.startsWith(CREATED)) {
                before.append(line).append('\n');
            }
            assertNotNull(line, before.toString());
            assertTrue(before.toString().contains("UiPathBridge loaded by agent injection"), before.toString());
        } finally {
            // Without this the idle child would keep sleeping for up to 30 seconds.
            application.destroy();
        }
    }

    @Test
    void startedFromAFolderWithEncodedCharactersFindsTheNativeBridgeBesideIt(@TempDir Path temp) throws Exception {
        // A space and brackets in the folder name are percent-encoded in a file URL, yet the
        // bridge is still expected to find the DLL copied next to the jar.
        Path folder = Files.createDirectories(temp.resolve("bridge [8]"));
        Path jar = Files.copy(Paths.get(JAR), folder.resolve("UiPathBridge.jar"));
        Files.copy(Paths.get("target/UiPathJavaBridgeV8_x64.dll"), folder.resolve("UiPathJavaBridgeV8_x64.dll"));
        String output = runWithInput(start(JAVA, "-jar", jar.toString()), "");
        assertTrue(output.contains("UiPath Access Bridge started"), output);
    }

    @Test
    void startedWithoutTheNativeBridgeStopsInMain(@TempDir Path alone) throws Exception {
        Path jar = Files.copy(Paths.get(JAR), alone.resolve("UiPathBridge.jar"));
        String output = runWithInput(start(JAVA, "-jar", jar.toString()), "");
        // With only the jar in the folder, main is expected to report that the native bridge did
        // not load.
        assertTrue(output.contains("main: native bridge not loaded!"), output);
    }
}
