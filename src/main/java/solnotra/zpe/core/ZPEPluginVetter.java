package solnotra.zpe.core;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Reads the byte code of a plugin jar (--plugins JAR --vet) and lists the calls that reach outside
 * a plugin's own work: processes, native code, reflection, class loading, files and the network.
 * The verdict says whether the jar is trusted, using the plugin manager's own signature check.
 */
public class ZPEPluginVetter {

    /** What a call is reported as: owner class (internal name prefix), method or null for any, severity, reason. */
    private static final String[][] RULES = {
        {"java/lang/Runtime", "exec", "HIGH", "starts an operating system process"},
        {"java/lang/ProcessBuilder", null, "HIGH", "starts an operating system process"},
        {"java/lang/Runtime", "load", "HIGH", "loads native code"},
        {"java/lang/System", "load", "HIGH", "loads native code"},
        {"java/lang/System", "exit", "HIGH", "ends the whole ZPE process"},
        {"java/lang/Runtime", "halt", "HIGH", "ends the whole ZPE process"},
        {"sun/misc/Unsafe", null, "HIGH", "uses unchecked memory access"},
        {"java/lang/reflect/", null, "HIGH", "uses reflection"},
        {"java/lang/invoke/MethodHandles", null, "HIGH", "uses reflection"},
        {"java/lang/Class", "forName", "MEDIUM", "loads classes by name"},
        {"java/lang/ClassLoader", null, "MEDIUM", "loads classes"},
        {"java/net/URLClassLoader", null, "MEDIUM", "loads classes"},
        {"java/net/", null, "MEDIUM", "uses the network"},
        {"java/io/File", null, "MEDIUM", "uses the file system"},
        {"java/io/RandomAccessFile", null, "MEDIUM", "uses the file system"},
        {"java/nio/file/", null, "MEDIUM", "uses the file system"},
        {"java/lang/System", "getenv", "LOW", "reads environment variables"},
        {"java/lang/System", "setProperty", "LOW", "changes system properties"},
    };

    /**
     * Vets a plugin jar.
     *
     * @param jar the plugin jar
     * @return the report; an unreadable jar raises UncheckedIOException
     */
    public ZPEPluginVetter.VetReport vet(Path jar) {
        VetReport report = new VetReport(jar.toAbsolutePath().normalize().toString());
        try {
            report.sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(jar)));
            boolean signed = false;
            try (JarFile file = new JarFile(jar.toFile(), false)) {
                Enumeration<JarEntry> entries = file.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    String name = entry.getName().toUpperCase(Locale.ROOT);
                    if (name.startsWith("META-INF/") && name.endsWith(".SF")) {
                        signed = true;
                    } else if (name.endsWith(".CLASS")) {
                        try (InputStream in = file.getInputStream(entry)) {
                            new ClassReader(in).accept(new CallScanner(report.findings), ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                        }
                    }
                }
            }
            report.result = verdict(ZPEPluginManager.isTrustedPluginJar(jar.toFile()), signed, report.findings);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
        return report;
    }

    /**
     * Sums up a vetting: the trust first, then how many findings there are of each severity.
     */
    static String verdict(boolean trusted, boolean signed, List<VetFinding> findings) {
        String trust = trusted ? "Trusted: signed by a trusted signer."
                : signed ? "Untrusted: signed, but not by a trusted signer."
                : "Untrusted: the plugin is not signed.";
        if (findings.isEmpty()) {
            return trust + " No risky calls were found.";
        }
        StringBuilder counts = new StringBuilder();
        for (String severity : new String[]{"HIGH", "MEDIUM", "LOW"}) {
            long count = findings.stream().filter(f -> f.severity.equals(severity)).count();
            if (count > 0) {
                counts.append(counts.length() == 0 ? "" : ", ").append(count).append(' ').append(severity.toLowerCase(Locale.ROOT));
            }
        }
        return trust + " " + findings.size() + " risky call(s) found (" + counts + ").";
    }

    /**
     * Finds the rule a call matches, or null.
     */
    static String[] ruleFor(String owner, String method) {
        for (String[] rule : RULES) {
            if (owner.startsWith(rule[0]) && (rule[1] == null || method.startsWith(rule[1]))) {
                return rule;
            }
        }
        return null;
    }

    /** Records a finding for every method call or field use in a class that matches a rule. */
    private static final class CallScanner extends ClassVisitor {
        private final List<VetFinding> findings;
        private String className;

        private CallScanner(List<VetFinding> findings) {
            super(Opcodes.ASM9);
            this.findings = findings;
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            className = name.replace('/', '.');
        }

        @Override
        public MethodVisitor visitMethod(int access, String methodName, String descriptor, String signature, String[] exceptions) {
            return new MethodVisitor(Opcodes.ASM9) {
                @Override
                public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface) {
                    check(owner, name);
                }

                @Override
                public void visitFieldInsn(int opcode, String owner, String name, String desc) {
                    check(owner, name);
                }

                @Override
                public void visitInvokeDynamicInsn(String name, String desc, Handle bootstrap, Object... bootstrapArgs) {
                    for (Object arg : bootstrapArgs) {
                        if (arg instanceof Handle) {
                            Handle handle = (Handle) arg;
                            check(handle.getOwner(), handle.getName());
                        }
                    }
                }

                private void check(String owner, String name) {
                    String[] rule = ruleFor(owner, name);
                    if (rule != null) {
                        findings.add(new VetFinding(rule[2], owner.replace('/', '.') + "." + name, className, methodName, rule[3]));
                    }
                }
            };
        }
    }

    /**
     * One risky call: its severity, what is called (owner), where (class and method) and why it
     * matters.
     */
    public static class VetFinding {
        private final String severity;
        private final String owner;
        private final String className;
        private final String methodName;
        private final String message;

        VetFinding(String severity, String owner, String className, String methodName, String message) {
            this.severity = severity;
            this.owner = owner;
            this.className = className;
            this.methodName = methodName;
            this.message = message;
        }

        /** HIGH, MEDIUM or LOW. */
        public String getSeverity() {
            return severity;
        }

        /** The class and member the plugin calls, e.g. java.lang.Runtime.exec. */
        public String getOwner() {
            return owner;
        }

        public String getClassName() {
            return className;
        }

        public String getMethodName() {
            return methodName;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * The outcome of vetting one jar.
     */
    public static class VetReport {
        private final String jarPath;
        private final List<VetFinding> findings = new ArrayList<>();
        private String sha256;
        private String result;

        VetReport(String jarPath) {
            this.jarPath = jarPath;
        }

        public String getJarPath() {
            return jarPath;
        }

        /** The SHA-256 of the jar file, in lower-case hex. */
        public String getSha256() {
            return sha256;
        }

        /** The verdict: the trust and a count of the findings by severity. */
        public String getResult() {
            return result;
        }

        public List<ZPEPluginVetter.VetFinding> getFindings() {
            return findings;
        }
    }
}
