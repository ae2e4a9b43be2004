package solnotra.zpe.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.plugins.ZPEBinaryCallResult;
import solnotra.zpe.core.plugins.ZPEBinaryObjectDescriptor;
import solnotra.zpe.core.plugins.ZPEBinaryPluginDescriptor;
import solnotra.zpe.core.plugins.ZPEBinaryPluginManager;
import solnotra.zpe.core.plugins.ZPEBinaryPluginRuntime;
import solnotra.zpe.core.plugins.ZPEBinaryPropertyDescriptor;
import solnotra.zpe.core.plugins.ZPEBinaryTypeDescriptor;
import solnotra.zpe.core.plugins.ZPEBinaryValueType;
import solnotra.zpe.core.types.ZPEString;

import javax.tools.ToolProvider;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The --plugins jobs and --tools plugin_validator with a plugin jar built here, and the outcomes
 * of vetting.
 */
class ZPEPluginVetterTest {

    private static final String PLUGIN = """
            import solnotra.zpe.core.*;
            import solnotra.zpe.core.interfaces.*;
            import solnotra.zpe.core.types.ZPEString;
            import java.util.*;
            import java.util.function.BiFunction;
            public class Plugin implements ZPELibrary {
                public String getName() { return "greeter"; }
                public String getVersionInfo() { return "1.2"; }
                public boolean supportsWindows() { return true; }
                public boolean supportsMacOs() { return true; }
                public boolean supportsLinux() { return true; }
                public Map<String, ZPECustomFunction> getFunctions() {
                    return Map.of("greet", new ZPECustomFunction() {
                        public ZPEType MainMethod(HashMap<String, Object> v, ZPERuntimeEnvironment e, ZPEFunction f) {
                            return new ZPEString("Hello " + v.get("name"));
                        }
                        public String getManualEntry() { return "Greets."; }
                        public String getManualHeader() { return "greet(name)"; }
                        public int getMinimumParameters() { return 1; }
                        public String[] getParameterNames() { return new String[]{"name"}; }
                        public int getRequiredPermissionLevel() { return 0; }
                        public byte[] getReturnTypes() { return new byte[0]; }
                    });
                }
                public Map<String, BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ZPEObject>> getObjects() {
                    return Map.of("Greeting", (runtime, parent) -> {
                        ZPEStructure greeting = new ZPEStructure(runtime, parent, "Greeting");
                        greeting.addProperty("text", new ZPEString("hi"), 2);
                        return greeting;
                    });
                }
                public Map<String, ZPEModule> getModules() {
                    ZPEModule module = new ZPEModule("Greetings");
                    module.addMethod(module, "shout", new ZPEModule.ZPEModuleMethod() {
                        public ZPEType call(ZPEType[] a, ZPERuntimeEnvironment e) { return new ZPEString(a[0].toString().toUpperCase()); }
                        public String manualEntry() { return "Shouts."; }
                        public String manualHeader() { return "shout(text)"; }
                        public byte[] returnTypes() { return new byte[0]; }
                    });
                    return Map.of("Greetings", module);
                }
            }
            """;

    @TempDir
    Path home;

    /** Builds zpe.lib.greeter.jar: the Plugin given (the one above by default) and a class that starts a process. */
    private Path buildPlugin() throws IOException {
        return buildPlugin(PLUGIN);
    }

    private Path buildPlugin(String plugin) throws IOException {
        Path classes = Files.createDirectories(home.resolve("classes"));
        Files.writeString(home.resolve("Plugin.java"), plugin);
        Files.writeString(home.resolve("Helper.java"), "class Helper { void run() throws Exception { Runtime.getRuntime().exec(\"true\"); } }");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
                "-d", classes.toString(), home.resolve("Plugin.java").toString(), home.resolve("Helper.java").toString()));
        Path jar = home.resolve("zpe.lib.greeter.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.list(classes)) {
            for (Path file : files.toList()) {
                out.putNextEntry(new JarEntry(file.getFileName().toString()));
                out.write(Files.readAllBytes(file));
            }
        }
        return jar;
    }

    @Test
    void pluginsAddListInfoAndUseFromAScript() throws Exception {
        String jar = buildPlugin().toString();
        String added = ZPEChildJvm.run(home, "", "--plugins", "add", jar, "--silent");
        assertTrue(added.startsWith("0\n") && added.contains("Java plugin installed successfully:"), added);
        assertTrue(ZPEChildJvm.run(home, "", "--plugins", "add", jar, "--silent").startsWith("1\nPlugin already installed"));
        assertTrue(ZPEChildJvm.run(home, "", "--plugins", "add", jar, "--force", "--silent").startsWith("0\n"));
        assertTrue(ZPEChildJvm.run(home, "", "--plugins", "--silent").contains("\ngreeter\n\n1 plugins have been imported."));
        String info = ZPEChildJvm.run(home, "", "--plugins", "--info", "--json", "--silent");
        assertTrue(info.contains("\"functions\" : [\"greet\"]") && info.contains("\"objects\" : [\"Greeting\"]") && info.contains("\"version\" : \"1.2\""), info);
        assertTrue(ZPEChildJvm.run(home, "", "--plugins", "--info", "--silent").contains("greeter\nStandard Plugin\nVersion: 1.2\n"));

        Files.writeString(home.resolve("use.yas"), "print(greet(\"Bob\"))\nimport \"Greetings\"\nprint(Greetings::shout(\"hey\"))\n$g = new Greeting()\nprint($g->text)\n");
        assertEquals("0\nHello Bob\nHEY\nhi\n", ZPEChildJvm.run(home, "", "use.yas"));
    }

    @Test
    void vetReportsAnUnsignedJarUntrustedWithItsRiskyCallsAndTheValidatorAgrees() throws Exception {
        String jar = buildPlugin().toString();
        String vet = ZPEChildJvm.run(home, "y\n", "--plugins", jar, "--vet", "--silent");
        assertTrue(vet.contains("Result: Untrusted: the plugin is not signed. 1 risky call(s) found (1 high).\n"), vet);
        assertTrue(vet.contains("[HIGH] java.lang.Runtime.exec in Helper::run - starts an operating system process"), vet);

        String tool = ZPEChildJvm.run(home, jar + "\n", "--tools", "plugin_validator", "--silent");
        assertTrue(tool.contains("loaded correctly but is not a trusted plugin."), tool);
    }

    @Test
    void vetReportsARiskyCallMadeThroughAMethodReference() throws Exception {
        Path jar = buildPlugin(PLUGIN.replace("return \"greeter\";", "java.util.function.IntConsumer quit = System::exit;\nreturn \"greeter\";"));
        String result = new ZPEPluginVetter().vet(jar).getResult();
        assertEquals("Untrusted: the plugin is not signed. 2 risky call(s) found (2 high).", result);
    }

    @Test
    void aPluginTheSandboxRefusesIsNotImported() throws Exception {
        String jar = buildPlugin(PLUGIN.replace("return Map.of(\"greet\"", "new java.io.File(\"x\");\nreturn Map.of(\"greet\"")).toString();
        ZPEChildJvm.run(home, "", "--plugins", "add", jar, "--silent");
        String info = ZPEChildJvm.run(home, "", "--plugins", "--info", "--silent");
        assertTrue(info.startsWith("0\n") && info.endsWith("\n0 plugins have been imported.\n\n"), info);
    }

    @Test
    void manualAndCommandListShowPluginFunctionsAndModuleMethods() throws Exception {
        ZPEChildJvm.run(home, "", "--plugins", "add", buildPlugin().toString(), "--silent");
        assertTrue(ZPEChildJvm.run(home, "", "--man", "greet", "--silent").contains("greet(name)"));
        String method = ZPEChildJvm.run(home, "", "--man", "Greetings::shout", "--silent");
        assertTrue(method.contains("shout(text)") && method.contains("Shouts."), method);
        assertTrue(ZPEChildJvm.run(home, "", "-h", "commands", "--silent").contains("Imported native functions\n\n  greet\n"));
    }

    @Test
    void vetIsRefusedUnderLockdown() throws Exception {
        String jar = buildPlugin().toString();
        ZPEChildJvm.useHome(home);
        ZPEInstance.LOCKDOWN = true;
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream(new byte[0]));
        try {
            assertEquals("ZPE is locked down: plugins cannot be vetted.\n", ZPEChildJvm.main(true, "--plugins", jar, "--vet", "--silent"));
        } finally {
            ZPEInstance.LOCKDOWN = false;
            System.setIn(in);
        }
    }

    @Test
    void binaryPluginObjectPropertiesGoThroughItsRuntime() throws Exception {
        ZPEType[] written = new ZPEType[1];
        ZPEBinaryPluginRuntime bridge = (ZPEBinaryPluginRuntime) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ZPEBinaryPluginRuntime.class}, (proxy, method, a) -> switch (method.getName()) {
                    case "create" -> 1L;
                    case "setProperty" -> written[0] = (ZPEType) a[4];
                    case "getProperty" -> ZPEBinaryCallResult.value(new ZPEString("native " + written[0]));
                    default -> null;
                });
        ZPEBinaryPropertyDescriptor count = new ZPEBinaryPropertyDescriptor("count", new ZPEBinaryTypeDescriptor(ZPEBinaryValueType.MIXED), true, true);
        ZPEBinaryPluginManager.register(home.resolve("libcounter.so"), new ZPEBinaryPluginDescriptor(ZPEBinaryPluginDescriptor.ABI_VERSION, "counter", "1",
                List.of(new ZPEBinaryObjectDescriptor("NativeCounter", List.of(), List.of(count), List.of())), List.of()), bridge);
        ZPEChildJvm.useHome(home);
        Path script = Files.writeString(home.resolve("c.yas"), "$c = new NativeCounter()\n$c->count = 5\nprint($c->count)\n");
        assertEquals("native 5\n", ZPEChildJvm.main(false, "-r", script.toString(), "--silent"));
    }

    @Test
    void vettingRulesAndVerdicts() throws Exception {
        assertEquals("HIGH", ZPEPluginVetter.ruleFor("java/lang/ProcessBuilder", "start")[2]);
        assertEquals("HIGH", ZPEPluginVetter.ruleFor("java/lang/System", "loadLibrary")[2]);
        assertEquals("MEDIUM", ZPEPluginVetter.ruleFor("java/io/FileOutputStream", "<init>")[2]);
        assertEquals("MEDIUM", ZPEPluginVetter.ruleFor("java/lang/ClassLoader", "loadClass")[2]);
        assertNull(ZPEPluginVetter.ruleFor("java/lang/System", "currentTimeMillis"));
        assertNull(ZPEPluginVetter.ruleFor("java/lang/Class", "getName"));

        assertEquals("Untrusted: signed, but not by a trusted signer. No risky calls were found.",
                ZPEPluginVetter.verdict(false, true, List.of()));
        Path empty = home.resolve("zpe.lib.empty.jar");
        try (OutputStream out = new JarOutputStream(Files.newOutputStream(empty))) {
            out.flush();
        }
        ZPEPluginVetter.VetReport report = new ZPEPluginVetter().vet(empty);
        assertEquals("Untrusted: the plugin is not signed. No risky calls were found.", report.getResult());
        assertEquals(64, report.getSha256().length());
    }
}
